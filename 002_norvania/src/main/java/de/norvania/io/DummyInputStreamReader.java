package de.norvania.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A dummy input stream reader class that converts an input stream that
 * only contains plain 8-bit ASCII into char's. Note that this Reader
 * is not compatible with the standard java.io.InputStreamReader in that
 * it *will* convert any input stream without checking the encoding encountered
 * and could badly mess up the data if the input stream contains *anything*
 * but valid 8-bit ASCII.
 *
 */
public class DummyInputStreamReader extends Reader {

	private InputStream in = null;
	/**
	 * Grows to the largest len asked for and is reused; close() sets it to null, so the reader
	 * cannot be read again.
	 */
	private byte[] bytBuffer = new byte[0];

	/**
	 * Passed in an input stream, we create this reader class
	 */
	public DummyInputStreamReader(InputStream dummyin) {
		this.in = dummyin;
	}

	public void close () throws IOException {
		if (this.in != null) {
			this.in.close();
			this.in = null;
		}
		bytBuffer = null;
	}

	public void mark (int i) throws IOException {
		this.in.mark(i);
	}

	public boolean markSupported () {
		return this.in.markSupported();
	}

	public int read () throws IOException {
		return this.in.read();
	}

	/**
	 * Read 'len' chars from the underlying stream, one byte per char.
	 */
	public int read (char[] cbuf, int off, int len) throws IOException {
		if (len > bytBuffer.length)
			bytBuffer = new byte[len];
		// Reads at most len bytes, so fewer chars than requested may come back.
		int ii = this.in.read(bytBuffer, 0, len);
		if (ii == -1)
			return -1;
		for (int i = 0; i < ii; i++)
				cbuf[i + off] = (char)(bytBuffer[i] & 0xFF);
		return ii;
	}

	public boolean ready () throws IOException {
		if (this.in.available() > 0)
			return true;
		else
			return false;
	}

	public void reset () throws IOException {
		this.in.reset();
	}

	public long skip (long l) throws IOException {
		return this.in.skip(l);
	}

}
