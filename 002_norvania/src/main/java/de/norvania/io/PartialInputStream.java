/*
 * Exposes only the inclusive byte range from lngLwbByte to lngUpbByte of the wrapped stream. The
 * first read skips to the lower bound and sets the remaining count. Every later read lowers that
 * count and is capped against it.
 */
package de.norvania.io;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PartialInputStream extends FilterInputStream
{
	private long lngLwbByte=0;
	private long lngUpbByte=0;
	private long lngRemaining=0;


	private boolean blnHadSeeked=false;


	public PartialInputStream(InputStream in, long lngLwbByte, long lngUpbByte)
	{
		super(in);

		this.lngLwbByte=lngLwbByte;
		this.lngUpbByte=lngUpbByte;
	}

	/**
	 * Before the first read lngRemaining is still 0, so this reports 0.
	 */
	public int available() throws IOException
	{
		int i;

		i = this.in.available();	
		if (i>lngRemaining)		return (int)lngRemaining;
		return i;
	}

	private void firstSkip() throws IOException
	{
		if (blnHadSeeked)	return;

		this.in.skip(lngLwbByte);
		// Inclusive bounds: 11 to 20 gives 10 bytes.
		lngRemaining=(lngUpbByte-lngLwbByte)+1;

		blnHadSeeked=true;
	}

	public static void main(String [] argv) throws IOException
	{
		FileInputStream fis = new FileInputStream("data");
		PartialInputStream pis = new PartialInputStream(fis, 11, 10);

		byte [] b = new byte [255];
		int i;

		i=pis.read(b);
		fis.close();

		System.out.println("Read  : "+i);
		System.out.println("Buffer: "+new String(b,0,i));	
	}

	public int read() throws IOException
	{
		int i;

		firstSkip();

		// Counting down before the check lets the last allowed byte through: with 1 remaining the
		// count drops to 0 and the read goes ahead.
		--lngRemaining;

		if (lngRemaining<0)	{return -1;}

		i = this.in.read();
		if (i==-1) return -1;

		return i;
	}

	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int off, int len) throws IOException
	{
		int i;	

		firstSkip();

		if (lngRemaining == 0)
			return -1;
		else if(lngRemaining-len<0)
			len=(int) lngRemaining;	

		i = this.in.read(buffer, off, len);	

		lngRemaining-=i;

		return i;	
	}

}
