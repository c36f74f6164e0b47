/*
 * Describes one column of a record layout: a type code from FieldTypes, a key flag, a name, a
 * length and two position values, all -1 or empty until set. The copy constructor copies each
 * value, and toString uses type2string to show them.
 */
package de.norvania.randomaccessdb;

public class Field implements FieldTypes
{
	public byte bytType=-1;
	public boolean blnKeyField=false;
	public String strName="";
	public int intLength=-1;
	public int intPosStart=-1;
	public int intPosEnd=-1;

	public Field()
	{
	}

	public Field(Field fld)
	{
		this.bytType=fld.bytType;
		this.blnKeyField=fld.blnKeyField;
		this.strName=fld.strName;
		this.intLength=fld.intLength;
		this.intPosStart=fld.intPosStart;
		this.intPosEnd=fld.intPosEnd;
	}

	public String toString()
	{
		return (
				((this.blnKeyField) ? "Key," : "")+
				"Type: "+type2string(this.bytType)+
				",Name: "+this.strName+
				",Length: "+this.intLength
			   );
	}

	/**
	 * Any code not listed, including the default -1 of bytType, yields "unknown".
	 */
	public final static String type2string(byte type)
	{
		switch (type)
		{
			case TYPE_BLOB:
				return "BLOB";
			case TYPE_STRING:
				return "STRING";
			case TYPE_LONG:
				return "LONG";
			case TYPE_INT:
				return "INT";
			case TYPE_CHAR:
				return "CHAR";
			case TYPE_BYTE:
				return "BYTE";
			case TYPE_DOUBLE:
				return "DOUBLE";
			case TYPE_FLOAT:
				return "FLOAT";
			case TYPE_DATE:
				return "DATE";
			default:
				return "unknown";
		}
	}
}
