/*
 * Caps a wrapped ServletInputStream at a fixed byte count: each read method checks how many
 * expected bytes remain, returns -1 once none are left, and otherwise reads at most that many
 * bytes and adds what arrives to the running total.
 */
package net.welvora.httpd.servlet.util;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A ServletInputStream wrapper which stops delivering data once the
 * expected amount of bytes has been read.
 */

public class LimitedServletInputStream extends ServletInputStream
{

	//
	// Private members
	//
	private ServletInputStream in;
	private int totalExpected;
	private int totalRead;

	//
	// Public method
	//
	public LimitedServletInputStream(ServletInputStream in, int totalExpected)
	{
		this.totalRead = 0;
		this.in = in;
		this.totalExpected = totalExpected;
	}

	public int read() throws IOException
	{
		if (totalRead >= totalExpected)
		{
			return -1;
		}
		int result = in.read();
		if (result != -1)
		{
			totalRead++;
		}
		return result;
	}

	public int read(byte b[], int off, int len) throws IOException
	{
		int left = totalExpected - totalRead;

		if (left <= 0)
		{
			return -1;
		}

		// Clamping len to the remaining bytes keeps a bulk read within the limit; with 10
		// expected, 7 read and len 8, only 3 bytes are requested.
		int result = in.read(b, off, Math.min(left, len));

		if (result > 0)
		{
			totalRead += result;
		}

		return result;
	}

	public int readLine(byte b[], int off, int len) throws IOException
	{
		int left = totalExpected - totalRead;

		if (left <= 0)
		{
			return -1;
		}

		int result = in.readLine(b, off, Math.min(left, len));

		if (result > 0)
		{
			totalRead += result;
		}

		return result;
	}

}
