/*
 * Holds the field values that RandomAccessDatabase's searches compare each in-use record against
 * with equals, through recordFind, recordFindFirst, recordFindLast and recordDelete. Every setter
 * follows the same three steps. It resolves a Field from the DatabaseDefinition by index or by
 * name, then calls sanitycheck with the type code that the setter expects, then passes the Field
 * to the Field-based overload of the same name.
 */
package de.norvania.randomaccessdb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SearchRecord extends DatabaseRecord
{
	/** The buffer of a SearchRecord always spans a full page
	 */
	public SearchRecord(DatabaseDefinition ddf)
	{
		super(ddf);
		// The buffer is assigned after super(ddf), so the setters work on an array of the
		// definition's full page size.
		this.buffer=new byte[ddf.getPagesize()];
	}

	// The setXxxx routines
	public void setBlob(int idx, InputStream val) throws IOException
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		// The type check comes before the stream is handed on to the Field-based overload.
		this.sanitycheck(fld,FieldTypes.TYPE_BLOB);
		this.setBlob(fld,val);
	}


	public void setBlob(String idx, InputStream val) throws IOException
	{
		// In the String overloads, idx is a field name looked up with getFieldByName, not a
		// position.
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_BLOB);
		this.setBlob(fld,val);
	}

	public void setByte(int idx, byte val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_BYTE);
		this.setByte(fld,val);
	}

	public void setByte(String idx, byte val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_BYTE);
		this.setByte(fld,val);
	}

	public void setChar(int idx, char val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_CHAR);
		this.setChar(fld,val);
	}

	public void setChar(String idx, char val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_CHAR);
		this.setChar(fld,val);
	}

	public void setDate(int idx, Date val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		// Dates go through the same lookup and check, with TYPE_DATE as the expected code.
		this.sanitycheck(fld,FieldTypes.TYPE_DATE);
		this.setDate(fld,val);
	}

	public void setDate(String idx, Date val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_DATE);
		this.setDate(fld,val);
	}

	public void setDouble(int idx, double val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_DOUBLE);
		this.setDouble(fld,val);
	}

	public void setDouble(String idx, double val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_DOUBLE);
		this.setDouble(fld,val);
	}

	public void setFloat(int idx, float val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_FLOAT);
		this.setFloat(fld,val);
	}

	public void setFloat(String idx, float val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_FLOAT);
		this.setFloat(fld,val);
	}

	public void setInt(int idx, int val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_INT);
		this.setInt(fld,val);
	}

	public void setInt(String idx, int val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_INT);
		this.setInt(fld,val);
	}


	public void setLong(int idx, long val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_LONG);
		this.setLong(fld,val);
	}

	public void setLong(String idx, long val)
	{
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_LONG);
		this.setLong(fld,val);
	}


	public void setString(int idx, String val)
	{
		Field fld=this.ddf.getFieldByIdx(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_STRING);
		this.setString(fld,val);
	}

	public void setString(String idx, String val)
	{
		// String values are checked against TYPE_STRING, not TYPE_CHAR or TYPE_BLOB, so each
		// text-like field type needs its own setter.
		Field fld=this.ddf.getFieldByName(idx);
		this.sanitycheck(fld,FieldTypes.TYPE_STRING);
		this.setString(fld,val);
	}

}
