/*
 * An input stream with no data: every read reports end of stream.
 */
package de.norvania.io;

import java.io.IOException;
import java.io.InputStream;

public class EmptyInputStream extends InputStream
{

	public int read() throws IOException
	{
		return -1;
	}


}
