/*
 * Decodes base64 text, one line at a time from a BufferedReader, into a byte stream. Whenever the
 * 80-byte buffer is used up, read() decodes the next line into it. A terminating line closes the
 * reader and latches end of stream.
 */
package de.norvania.io;

import de.norvania.util.Encoding;
import de.norvania.util.HelperIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream
{

	private BufferedReader brIn = null;
	private Encoding enc = null;
	private byte buffer[] = new byte[80];
	private int intBufferPos = -1;
	private int intBufferSize = -1;

	private boolean blnEOF = false;


	public Base64InputStream(BufferedReader brIn)
	{
		super();

		this.brIn=brIn;

		enc = Encoding.createEncodingInstance("base64");
		// Position equal to size marks the buffer as used up, so the first read() loads a line.
		intBufferPos = buffer.length;
		intBufferSize = buffer.length;

		enc.startDecode(true);
	}


	public void close()
	{
		HelperIO.close(brIn);
	}

	public int read() throws IOException
	{
		String s;

		if (blnEOF)	return -1;

		if (intBufferPos == intBufferSize)
		{
			// read line
			s = brIn.readLine();

			// end of data: no more lines, an empty line or a "[...],^" marker line
			if (s == null || s.length()==0 || (s.startsWith("[") && s.indexOf("],^")!=-1) )
			{
				HelperIO.close(brIn);
				blnEOF=true;	
				return -1;
			}


			enc.setInput(s.getBytes(),0,s.length());
			intBufferSize = enc.convert(buffer,0,buffer.length);
			intBufferPos = 0;
		}

		return buffer[intBufferPos++] & 0xff;
	}

}
