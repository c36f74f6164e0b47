package de.norvania.randomaccessdb;

import de.mmrodgau.webshop.control.NewsDataDefinition;
import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.HelperPath;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Fixed-size records follow a 64-byte header. Record n starts at HEADER_OFFSET + n*pagesize, and
 * its first byte is the state (66 in use, 70 freed), followed by the record buffer.
 */
public class RandomAccessDatabase extends DataRecord
{
	/** Objekt fuer synchronized-Lock */
	private static Object LOCK = new Object();

	private static final char VERSION='0';

	// the filepointer for the fullfile
	private RandomAccessFile rafFDB=null;

	// the headerrecord of the file
	private HeaderRecord hdrFDB=null;

	// internal set of results
	private int[] internalresult_array=null;

	// position of the next result in internalresult_array
	private int internalresult_pointer=0;

	/** Neue Instanz von RandomAccessDatabase, zusaetzlich: es wird geprueft ob die Datenbank
	 *  Korrekt geoeffnet werden kann.
	 * 	@param	ddf Databasedefinition mit der die Datenbankinhalte spezifiziert werden
	 * 	@throws RuntimeException wenn die Datanbank nicht geoeffnet werden kann und die Defintinion nicht
	 *  mit der vorhandenen Datenbank uebereinstimmt
	 */
	public RandomAccessDatabase(DatabaseDefinition ddf)
	{
		super(ddf);

		// Create Input directory, if it does not exist
		String strDBDir=ddf.getDatabaseFile().getPath();
		strDBDir=HelperPath.splitPath_getPath(strDBDir);
		strDBDir=HelperPath.pathFixup(strDBDir,File.separator);
		strDBDir=HelperPath.removeTrailingSlashes(strDBDir);
		new File(strDBDir).mkdirs();

		try
		{
			dbOpen();
		}
		catch (IOException e)
		{
			throw new RuntimeException("init: "+e.toString());
		}
	}

	/** Schliesst die Datenbank
	 */
	public void dbClose()
	{
		if (this.rafFDB!=null)
		{
			try
			{
				this.rafFDB.close();
			}
			catch (Throwable e)
			{
			}
			this.rafFDB=null;
		}
		this.hdrFDB=null;
	}

	/**
	 * Open a Database for usage.
	 * Create the Database if necessary and open all Files.
	 */
	private void dbOpen() throws IOException
	{
		// "rw" creates a missing file, so a new database starts at length 0 and gets a header
		// below.
		this.rafFDB=new RandomAccessFile(this.ddf.getDatabaseFile(),"rw");
		this.hdrFDB=new HeaderRecord(this.rafFDB);
		this.hdrFDB.read();

		// read() left every header field at 0 here because the file is shorter than a header.
		if (this.rafFDB.length()<HeaderRecord.HEADER_OFFSET)
		{
			// We have a new file
			this.hdrFDB.VERSION=HeaderRecord.CURRENT_VERSION;
			this.hdrFDB.PAGESIZE=this.ddf.getPagesize();
			this.hdrFDB.RECS_NORMAL=0;
			this.hdrFDB.RECS_OVERFLOW=0;
			this.hdrFDB.write();
			dump_header();
		}
		else
		{
			// Existing File
			// A file without a valid header is version -1
			if (this.hdrFDB.VERSION==(byte)-1)
			{
				// Shift the whole file up by HEADER_OFFSET bytes
				System.out.println("Converting "+this.ddf.getDatabaseFile().getPath()+" to version "+HeaderRecord.CURRENT_VERSION);
				// Copying runs from the end backwards, so no byte is overwritten before it has
				// been moved up by HEADER_OFFSET.
				long l=this.rafFDB.length();
				int i;
				while (l>=0)
				{
					this.rafFDB.seek(l);
					i=this.rafFDB.read();
					this.rafFDB.seek(l+HeaderRecord.HEADER_OFFSET);
					this.rafFDB.write(i);
					l--;
				}
				
				// Build Dummy-Content
				this.rafFDB.seek(0);
				// The header area is blanked so that the unwritten tail of the new header consists
				// of blanks.
				for (i=0;i<HeaderRecord.HEADER_OFFSET;i++)
					this.rafFDB.write(32);
				
				// Write resulting Header
				this.hdrFDB.VERSION=HeaderRecord.CURRENT_VERSION;
				this.hdrFDB.PAGESIZE=this.ddf.getPagesize();
				// File length now includes the header, so fdb_records counts the shifted records
				// correctly.
				this.hdrFDB.RECS_NORMAL=fdb_records();
				this.hdrFDB.RECS_OVERFLOW=0;
				this.hdrFDB.write();
				
				System.out.println("Converted to Version "+HeaderRecord.CURRENT_VERSION);
			}
		}

		// Check if the Pagesize in the Header matches the Pagesize of the
		// Record-Definition
			this.dump_header();

		// The file is closed before throwing, so a failed constructor leaves no open handle.
		if (this.hdrFDB.PAGESIZE!=this.ddf.getPagesize())
		{
			RuntimeException e=new RuntimeException(
				"Pagesize does not match. "+
				"File: "+this.hdrFDB.PAGESIZE+
				" Definition: "+this.ddf.getPagesize()
			);
			dbClose();
			throw e;
		}
	}

	/**
	 * Dumps the HeaderRecord-Datas to System.out
	 */
	public void dump_header()
	{
		// The header is re-read from disk, so the persisted values are shown. The count stored in
		// the header is printed next to the count derived from file length.
		try
		{
			this.hdrFDB.read();
			System.out.println("File     : "+this.ddf.getDatabaseFile().getPath());
			System.out.println("Charset  : "+this.ddf.getCharset());
			System.out.println("Version  : "+this.hdrFDB.VERSION);
			System.out.println("Pagesize : "+this.hdrFDB.PAGESIZE);
			System.out.println("RecNormal: "+this.hdrFDB.RECS_NORMAL+"/"+fdb_records());
			System.out.println("RecOverfl: "+this.hdrFDB.RECS_OVERFLOW);
		}
		catch (IOException e)
		{
			System.out.println("cannot read header");
		}
	}

	// subroutines for direct read/write to databasefile
	// record state bytes: 66 = in use, 70 = freed

	/** du: Delete an entry, i.e. set state to FREE.
	 *		Kill all files assigned with Blob datafields
	 */
	private void fdb_del(int intRecNb) throws IOException
	{
		// The record is read into a clone, so the current buffer of this object stays untouched.
		DataRecord dr = this.cloneRecord();
		this.fdb_recordseek(intRecNb);
		// Save associated File-UIDs for later deletion
		byte bytState=this.rafFDB.readByte();
		// A record that is already freed (70) is accepted, and its blob files are deleted again.
		if (bytState!=66 && bytState!=70)
		{
			throw new RuntimeException("Record "+intRecNb+" corrupt");
		}

		this.rafFDB.read(dr.buffer);
		Enumeration e = dr.ddf.fieldEnumerator();
		while (e.hasMoreElements())
		{
			Field fld = (Field) e.nextElement();
			if (fld.bytType==FieldTypes.TYPE_BLOB)
			{
				String strUID=dr.getString(fld);
				File fl=ddf.getBlobFile(strUID);
				if (fl!=null) fl.delete();
			}
		}

		// Reading the buffer moved the pointer, so seek back to the state byte before marking it
		// freed.
		this.fdb_recordseek(intRecNb);
		this.rafFDB.writeByte(70);
	}

	/** fg: fetch entry from database into the buffer; returns false for a freed record
	 */
	private boolean fdb_get(int idx) throws IOException
	{
		// Clearing first means a freed record leaves an empty buffer instead of the previous
		// contents.
		this.clear();
		this.fdb_recordseek(idx);

		// check state of rec
		byte bytState=this.rafFDB.readByte();
		if (bytState==70)
		{
			// empty record
			return false;
		}
		else
		{
			if (bytState!=66)
			{
				throw new RuntimeException("Record "+idx+" corrupt");
			}
		}

		this.rafFDB.read(this.buffer);
		return true;
	}

	/** p:  put entry into database */
	private void fdb_put(int intRecNb) throws IOException
	{
		int intWriteRecord=intRecNb;

		// -1 reuses the first freed slot, or appends at RECS_NORMAL. Any state byte other than 66
		// or 70 in the scanned range aborts before anything is written.
		if (intRecNb==-1)
		{
			// creates new entry
			// search for first free Record
			// if no free cell found, the record is appended at RECS_NORMAL
			intWriteRecord=this.hdrFDB.RECS_NORMAL;

			for (int i=0;i<this.hdrFDB.RECS_NORMAL;i++)
			{
				this.fdb_recordseek(i);
				byte bytRecState = this.rafFDB.readByte();

				if (bytRecState!=70 &&
					bytRecState!=66)
				{
					throw new RuntimeException("Record "+i+" corrupt");
				}

				if (bytRecState==70)
				{
					intWriteRecord=i;
					break;
				}
			}
		}

		this.fdb_recordseek(intWriteRecord);
		this.rafFDB.writeByte(66);
		this.rafFDB.write(this.buffer);

		// set the RECS_NORMAL if necessary ...
		this.hdrFDB.read();
		if (intWriteRecord+1>this.hdrFDB.RECS_NORMAL)
		{
			this.hdrFDB.RECS_NORMAL=intWriteRecord+1;
			this.hdrFDB.write();
		}
	}

	/** Returns the current number of records of the .fdb-file */
	private int fdb_records()
	{
		int i=0;
		try
		{
			// For example, length 64+3*128 with page size 128 gives 3. A partial trailing page is
			// not counted.
			i=(int) ((this.rafFDB.length()-HeaderRecord.HEADER_OFFSET)/this.ddf.getPagesize());
		}
		catch (IOException e)
		{
			i=0;
		}
		return i;
	}

	/** rs: position .fdb-file pointer to given record */
	private void fdb_recordseek(int intRecord)
	{
		try
		{
			// The offset is computed in int, so HEADER_OFFSET + intRecord*pagesize must stay below
			// Integer.MAX_VALUE.
			this.rafFDB.seek(
					HeaderRecord.HEADER_OFFSET+
					intRecord*this.ddf.getPagesize());
		}
		catch (IOException e)
		{
		}
	}

	/**
	 *  Searches the database serially for all records in use that equal sr.
	 *
	 *	@param  sr	Searchrecord, a Record with some Fields not empty
	 *	@param  intSortOrder	-1=descending; 0=unsorted; 1=ascending
	 *	@return the numbers of the matching records
	 */
	private int[] fdb_search(SearchRecord sr, int intSortOrder) throws IOException
	{
		Vector vecResult=new Vector();
		DataRecord recCompare=this.cloneRecord();
		for (int i=0;i<this.hdrFDB.RECS_NORMAL;i++)
		{
			this.fdb_recordseek(i);
			if (this.rafFDB.readByte()!=70)
			{
				this.rafFDB.read(recCompare.buffer);
				if (recCompare.equals(sr))
				{
					// A match is stored as sortString, "#", then the record index padded to 16
					// characters, so the last 16 characters hold only the index.
					if (intSortOrder!=0)
						vecResult.addElement(
							recCompare.sortString()+"#"+
							rset(Integer.toString(i),16)
							);
					else // Use Vector to keep size small
						vecResult.addElement(Integer.toString(i));
				}
			}
		}

		// Any other nonzero order leaves the entries unsorted, but still in compound form.
		switch (intSortOrder)
		{
			case -1:
			case 1:
				// Sort the Compound vector
				HelperSort.quick(vecResult,new ComparatorString(intSortOrder));
				break;
			case 0:
				// Nothing to sort
				break;
		}

		// convert to int[]
		int[] res=new int[vecResult.size()];
		String s;
		for (int i=0;i<vecResult.size();i++)
		{
			// cut away the compound
			s=(String)vecResult.elementAt(i);
			if (intSortOrder!=0)
			{
				// Strip the compound: the last 16 characters, trimmed, are the record index.
				s=s.substring(s.length()-16).trim();
			}
			res[i]=Integer.parseInt(s);
		}
		return res;
	}

	/** Closes database before the garbage collector disposes this object */
	public void finalize()
	{
		dbClose();
	}

	/** Just for debug
	 *
	 */
	public static void main(String[] args) throws Throwable
	{
		DatabaseDefinition ddf=null;
		RandomAccessDatabase rad=null;

		ddf = new NewsDataDefinition("C:\\4\\");
		rad = new RandomAccessDatabase(ddf);
		rad.recordGet(0);

		System.out.println("-------------------------------");
		System.out.println(rad);
		System.out.println("-------------------------------");
		
		rad.recordGet(rad.hdrFDB.RECS_NORMAL-1);
		System.out.println(rad);

		System.out.println("-------------------------------");
		
		rad.dbClose();
	}

	/** Recordabhaengige Funktionen */

	/** del: Delete one entry, i.e. set state to FREE
	 */
	public void recordDelete(int intRecNb)
	{
		synchronized (LOCK)
		{
			if (intRecNb<0 || intRecNb>=this.hdrFDB.RECS_NORMAL)
				throw new RuntimeException("recordDel: Recordnumber out of range");
			try
			{
				this.fdb_del(intRecNb);
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordDel: "+e.toString());
			}
		}
	}

	/** Delete all DataRecords in the database matching sr
	 *
	 */
	public void recordDelete(SearchRecord sr)
	{
		synchronized (LOCK)
		{
			try
			{
				// All matches are collected first and then freed, so marking records does not
				// disturb the scan.
				int[] result = this.fdb_search(sr,0);
				
				for (int i=0;i<result.length;i++)
				{
					this.fdb_del(result[i]);
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordDelete: "+e.toString());
			}
		}
	}

	/** Find a DataRecord Matching sr
	 */
	public boolean recordFind(SearchRecord sr)
	{
		synchronized (LOCK)
		{
			try
			{
				this.clear();
				int[] result = this.fdb_search(sr,0);
				if (result.length != 0)
				{
					// The search skips freed records, so the first hit is in use.
					this.fdb_get(result[0]);
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordFind: "+e.toString());
			}
		}
	}

	/** Search all records matching sr in the given order and fetch the first one */
	
	private boolean recordFindCursor(SearchRecord sr, int intSortOrder)
	{
		synchronized (LOCK)
		{
			try
			{
				this.clear();
				// The cursor belongs to this instance. A new search discards any previous cursor.
				this.internalresult_array=this.fdb_search(sr,intSortOrder);
				this.internalresult_pointer=0;
				if (this.internalresult_pointer<this.internalresult_array.length)
				{
					this.fdb_get(this.internalresult_array[this.internalresult_pointer++]);
					return true;
				}
				else
				{
					// The array is reset to null when exhausted, so a later recordFindNext throws.
					this.internalresult_array=null;
					this.internalresult_pointer=0;
					return false;
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordFindCursor: "+e.toString());
			}
		}
	}

	
	/**
	 * Results are ascending by sortString. recordFindLast uses the same search in descending
	 * order.
	 */
	public boolean recordFindFirst(SearchRecord sr)
	{
		return recordFindCursor(sr,1);
	}
	
	public boolean recordFindLast(SearchRecord sr)
	{
		return this.recordFindCursor(sr,-1);
	}

	/** Fetches the next Record matched with recordFindFirst or recordFindLast.
	 *  If there is no more Record sets resultarray to null and returns false.
	 */
	public boolean recordFindNext()
	{
		synchronized (LOCK)
		{
			if (this.internalresult_array==null)
				throw new RuntimeException("recordFindNext without recordFindFirst!");

			try
			{
				this.clear();
				if (internalresult_pointer<this.internalresult_array.length)
				{
					this.fdb_get(this.internalresult_array[this.internalresult_pointer++]);
					return true;
				}
				else
				{
					this.internalresult_array=null;
					this.internalresult_pointer=0;
					return false;
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordFindNext: "+e.toString());
			}
		}
	}

	/** Fetch one DataRecord by its index.
	 *
	 */
	public void recordGet(int intRecNb)
	{
		synchronized (LOCK)
		{
			if (intRecNb<0 || intRecNb>=this.hdrFDB.RECS_NORMAL)
			{
				throw new RuntimeException("recordGet: Recordnumber out of range");
			}
			try
			{
				this.clear();
				this.fdb_get(intRecNb);
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordGet: "+e.toString());
			}
		}
	}

	/** Write the current DataRecord at the given index. An index of RECS_NORMAL appends a record
	 */
	public void recordPut(int intRecNb)
	{
		synchronized (LOCK)
		{
			// Valid indices are 0 to RECS_NORMAL inclusive. Unlike recordUpdate, this never reuses
			// a freed slot.
			if (intRecNb<0 || intRecNb>this.hdrFDB.RECS_NORMAL)
				throw new RuntimeException("recordPut: Recordnumber out of range");

			try
			{
				this.fdb_put(intRecNb);
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordPut: "+e.toString());
			}
		}
	}

	/** Conditional Record Put
	 *  Put, if it does not exists, Update, if existing in db, error if duplicate in db
	 */
	public void recordUpdate()
	{
		synchronized (LOCK)
		{
			try
			{
				// The current record is its own search pattern. No match inserts it into the first
				// free slot, one match is overwritten, and several matches throw without writing
				// anything.
				int[] result = this.fdb_search(this,0);
				if (result.length==0)
					this.fdb_put(-1);
				else
					if (result.length==1)
						this.fdb_put(result[0]);
					else
					{
						// Found duplicates. This is an database error
						throw new RuntimeException("recordUpdate: duplicate results");
					}
			}
			catch (IOException e)
			{
				throw new RuntimeException("recordUpdate: "+e.toString());
			}
		}
	}
}
