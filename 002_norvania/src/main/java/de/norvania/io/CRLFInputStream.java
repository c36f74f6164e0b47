/*
 * Wraps an input stream and counts the bytes taken from it. readCRLF maps CR, LF and CRLF each to
 * one chosen end-of-line char, and readCRLFLine splits lines on that char. Telling a lone CR from
 * CRLF takes one byte of look-ahead, held in intPushback and handed out first by the next read of
 * any kind.
 */
package de.norvania.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CRLFInputStream extends InputStream
{
	private InputStream in = null;
	/**
	 * -1 means nothing is pending; a pending byte was already counted when it was read ahead.
	 */
	private int intPushback = -1;	

	private long lngBytesRead = 0;

	private char chEOL;
	private StringBuffer strbLine = null;
	private int intExpectedLineLength = -1;


	public CRLFInputStream(InputStream in)
	{
		this(in, '\n', 255);
	}

	public CRLFInputStream(InputStream in, char ch, int intExpectedLineLength)
	{
		super();

		this.in=in;
		this.chEOL = ch;
		this.intExpectedLineLength = intExpectedLineLength;
	}


	// InputStream
	public int available() throws IOException
	{
		return in.available();
	}

	// InputStream
	public void close() throws IOException
	{
		in.close();
	}

	public long getBytesRead()
	{
		return lngBytesRead;
	}

	public char getEOLChar()
	{
		return chEOL;
	}

	/**
	 * Copies a fixed file with every line ending mapped to LF, then prints the byte count.
	 */
	public static void main(String [] argv) throws Throwable
	{
		int i;

		File in = new File("\\request.$$$");
		File out = new File("\\xx");


		CRLFInputStream crlfin = new CRLFInputStream( new FileInputStream(in) );	
		FileOutputStream flout = new FileOutputStream(out);

		byte [] bs = new byte[256];

		while (true)
		{
			i=crlfin.readCRLF();
			if (i==-1) break;
			flout.write(i);	
		}

		crlfin.close();
		flout.close();

		System.out.println( crlfin.getBytesRead() );
	}

	// InputStream
	public void mark(int i)
	{
		in.mark(i);
	}

	// InputStream
	public boolean markSupported()
	{
		return in.markSupported();
	}

	// InputStream
	public int read() throws IOException
	{
		int i;

		// A pending byte is returned without being counted again.
		i = intPushback;
		if (i==-1)	i = in.read();
		else		{ intPushback = -1; return i; }

		if (i!=-1)		this.lngBytesRead++;

		return i;
	}

	// InputStream
	public int read(byte[] buf) throws IOException
	{
		return read(buf,0,buf.length);
	}

	// InputStream
	public int read(byte[] buf, int ofs, int len) throws IOException
	{
		int i;

		i = intPushback;	

		if (i==-1)
		{
			i = in.read(buf, ofs, len);
		}	
		else
		{
			// The pending byte fills buf[ofs] and the rest is read after it, so the result is at
			// least 1 even at end of stream.
			buf[ofs] = (byte)(intPushback&0xff);
			intPushback = -1;
			i = in.read(buf, ofs+1, len-1);
			if (i!=-1)	lngBytesRead+=i;
			return Math.max(i, 0)+1;
		}

		if (i!=-1)	lngBytesRead+=i;

		return i;
	}

	// basically the same as read() but converts CR, LF and CRLF to chEOL
	public int readCRLF() throws IOException
	{
		int i;


		i = intPushback;	

		if (i==-1)
		{
			i = in.read();
			if (i!=-1)	lngBytesRead++;
		}	
		else
		{
			intPushback=-1;
		}


		// If the byte after a CR is LF the pair collapses into one end-of-line; otherwise that
		// byte waits in intPushback. Example: 'a', CR, LF, 'b' yields 'a', chEOL, 'b', and CR, CR
		// yields two chEOL.
		if (i == 13)	// \r
		{
			intPushback = in.read();
			if (intPushback!=-1)	lngBytesRead++;

			if (intPushback == 10)	// \n
			{
				// swallow
				intPushback=-1;
			}
		}

		if (i==13 || i==10)
		{
			i=chEOL;
		}

		return i;
	}

	// returns a line according to CRLF mapping
	public String readCRLFLine() throws IOException
	{
		int intChar=0;

		// The builder is reused, and end of stream and an empty line both give an empty string.
		if (strbLine == null)
			strbLine=new StringBuffer(intExpectedLineLength);
		else
			strbLine.setLength(0);


		while (true)
		{
			intChar = readCRLF();
			if (intChar==-1 || intChar==chEOL)	break;

			strbLine.append( (char) intChar);	
		}

		return strbLine.toString();	
	}

	// InputStream
	public void reset() throws IOException
	{
		in.reset();
	}

	public void resetBytesRead()
	{
		setBytesRead(0);
	}

	public void setBytesRead(long l)
	{
		this.lngBytesRead = l;
	}

	// InputStream
	public long skip(long n) throws IOException
	{
		return in.skip(n);
	}

}
