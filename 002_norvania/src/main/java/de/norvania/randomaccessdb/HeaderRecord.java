package de.norvania.randomaccessdb;

import de.norvania.util.HelperFormat;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The first HEADER_OFFSET bytes of the database file. They hold the version, page size and record
 * counts as blank-padded decimal text.
 */
public class HeaderRecord
{
	/** The current Version of this RandomAccessDatabase Set. */
	public static final byte CURRENT_VERSION=0;

	/** The Size of the Header-Record in bytes */
	public static final byte HEADER_OFFSET=64;

	/** The RandomAccessfile to read header-datas from */
	private RandomAccessFile raf=null;

	/** Version of the Database-Conglomerate this File is */
	public byte VERSION=0;

	/** Size of a Record */
	public int PAGESIZE=0;

	/** numbers of normal Records (*.fdb) */
	public int RECS_NORMAL=0;

	/** numbers of overflow Records (*.ofl) */
	public int RECS_OVERFLOW=0;

	/** Constructs the HeaderRecord and assigns it with a RandomAccessFile
	 */
	public HeaderRecord(RandomAccessFile raf)
	{
		this.raf=raf;
	}

	/** Read the Header from the Databasefile. If there is no headerrecord in
	 *  the file all values are set to 0.
	 *  Values that cannot be parsed are set to -1.
	 */
	public void read() throws IOException
	{

		this.VERSION=0;
		this.PAGESIZE=0;
		this.RECS_NORMAL=0;
		this.RECS_OVERFLOW=0;

		// Seek and read must not interleave with other users of the same RandomAccessFile.
		synchronized(this.raf)
		{
			// only read, if there is data to read
			if (this.raf.length()>=HEADER_OFFSET)
			{
				// The caller's file position is saved and restored, so reading the header does not
				// move it.
				long l=this.raf.getFilePointer();
				this.raf.seek(0);

				// Layout: 1 byte of version, then 6-byte fields. A version byte that is not a
				// digit parses to -1, which dbOpen treats as a file without a header.
				this.VERSION=(byte) readFromByte(1);
				this.PAGESIZE=(int) readFromByte(6);
				this.RECS_NORMAL=(int) readFromByte(6);
				this.RECS_OVERFLOW=(int) readFromByte(6);

				this.raf.seek(l);
			}
		}
	}

	/** Reads intLength Chars from the File into a string, trims the String and returns it as long */
	private long readFromByte(int intLength) throws IOException
	{
		byte[] b = new byte[intLength];
		this.raf.readFully(b);
		char[] ch = new char[intLength];
		// Each byte becomes one char, so only single-byte ASCII digits parse.
		for (int i=0;i<intLength;i++)
			ch[i]=(char)b[i];
		String s = new String(ch).trim();
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			// cannot convert to long		
			return -1;
		}
	}

	/**
	 * Write the Data to HeaderRecord
	 */
	public void write() throws IOException
	{
		synchronized (this.raf)
		{	
			// Position speichern
			long l = this.raf.getFilePointer();
			
			// zum Header gehen
			this.raf.seek(0);
			
			// Daten Schreiben
			writeToByte(this.VERSION,1);
			writeToByte(this.PAGESIZE,6);
			writeToByte(this.RECS_NORMAL,6);
			writeToByte(this.RECS_OVERFLOW,6);
			// 1+6*4 = 25 bytes are written. The fifth field is always 0 and is never read. The
			// remainder up to 64 bytes is filled with blanks.
			writeToByte(0,6);
			while (this.raf.getFilePointer()<HEADER_OFFSET) this.raf.write(32);
			
			// Position wieder herstellen
			this.raf.seek(l);
		}
	}

	/** Writes the value right-justified, padded with blanks, as intDigits bytes
	 */
	private void writeToByte(int intValue, int intDigits) throws IOException
	{
		// For example, 128 with 6 digits is written as the bytes of "   128".
		String s = HelperFormat.rset(intValue,intDigits,' ');
		char[] ch = new char[s.length()];
		s.getChars(0,ch.length,ch,0);
		// convert to byte
		byte[] b=new byte[ch.length];
		for (int i=0;i<b.length;i++)
			b[i]=(byte)ch[i];
		this.raf.write(b);
	}
}
