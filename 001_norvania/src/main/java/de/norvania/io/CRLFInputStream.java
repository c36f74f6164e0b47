package de.norvania.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filtering input stream whose readCRLF() and readCRLFLine() methods convert
 * CRLF, CR and LF to a single end-of-line character (LF by default). Note that
 * the stream is one character lookahead.
 * <p>
 * This class will NOT reset the number of bytes read by itself.
 * Use resetBytesRead() to reset the internal byte counter manually.
 *
 */
public class CRLFInputStream extends InputStream {

	private InputStream in = null;
	/**
	 * Holds the byte read past a lone CR by readCRLF(), or -1 when there is none; every read
	 * method returns it before touching the underlying stream.
	 */
	private int intPushback = -1;
	private long lngBytesRead = 0;

	private char chEOL;

	private StringBuffer strbLine = null;

	private int intExpectedLineLength = -1;

	public CRLFInputStream (InputStream in) {
		this(in, '\n', 255);
	}

	/**
	 * Constructor for CRLF input stream that allows to specify a line terminator
	 * other than newline and an expected line length to initialize the internal
	 * buffer that is used by readCRLFLine()
	 */
	public CRLFInputStream (InputStream in, char ch, int intExpectedLineLength) {
		this.in = in;
		this.chEOL = ch;
		this.intExpectedLineLength = intExpectedLineLength;
	}

	public void close() throws IOException {
		in.close();
	}

	/**
	 * Return the number of bytes read since the object was created or the
	 * counter was last set.
	 */
	public long getBytesRead() {
		return lngBytesRead;
	}

	public static void main (String[] args) throws Throwable {
		File in = new File("\\request.$$$");
		File out = new File("\\xx");
		CRLFInputStream crlfin = new CRLFInputStream(new FileInputStream(in));
		FileOutputStream flout = new FileOutputStream(out);
		int i;
		byte[] bs = new byte[256];

		while ((i = crlfin.readCRLF()) != -1)
			flout.write(i);

		crlfin.close();
		flout.close();

		System.out.println(crlfin.getBytesRead());
	}

	/**
	 * Read a single byte from the stream without CRLF conversion.
	 */
	public int read () throws IOException {
		int i = intPushback;

		if (i == -1)
			i = in.read();
		else
			intPushback = -1;

		if (i != -1)
			lngBytesRead++;

		return i;
	}

	/**
	 * Read a buffer of characters from the stream.
	 */
	public int read (byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Read a single buffer of characters from the stream.
	 */
	public int read (byte[] buf, int ofs, int len) throws IOException {
		int i = intPushback;

		if (i == -1)
			i = in.read(buf, ofs, len);
		else {
			buf[ofs] = (byte)(intPushback & 0xFF);
			intPushback = -1;
			i = in.read(buf, ofs + 1, len - 1);
			if (i != -1)
				i++;
		}
		if (i != -1)
			lngBytesRead += i;
		return i;
	}

	/**
	 * Read a single character from the stream, converting CR, LF and CRLF
	 * to the end-of-line character.
	 */
	public int readCRLF () throws IOException {
		int i = intPushback;

		// A pushed-back byte was already counted when it was read ahead, so it is not counted
		// again here.
		if (i != -1)
			intPushback = -1;
		else {
			i = in.read();
			if (i != -1)
				lngBytesRead++;
		}

		// A CR needs one byte of lookahead. An LF right after it is swallowed, so CRLF yields a
		// single end-of-line. Any other byte is kept for the next read. E.g. "a\r\nb" gives 'a',
		// EOL, 'b' and counts 4 bytes.
		if (i == 0x0D) {
			intPushback = in.read();
			if (intPushback != -1)
				lngBytesRead++;
			if (intPushback == 0x0A)
				intPushback = -1;
		}
		if (i == 0x0D || i == 0x0A)
			i = (int)chEOL;

		return i;
	}

	/**
	 * Read a CRLF input stream terminated single java.lang.String object from the stream.
	 */
	public String readCRLFLine () throws IOException {
		// The buffer is reused across calls; its initial capacity is intExpectedLineLength.
		if (strbLine == null)
			strbLine = new StringBuffer(intExpectedLineLength);
		else
			strbLine.setLength(0);

		int intChar = 0;

		while (true) {
			intChar = readCRLF();
			// An empty string comes back both for an empty line and at end of stream. A literal
			// chEOL byte in the data also ends the line.
			if (intChar == -1 || intChar == chEOL)
				break;
			strbLine.append((char)intChar);
		}

		return strbLine.toString();
	}

	/**
	 * Reset the number of bytes read to zero.
	 */
	public void resetBytesRead () {
		setBytesRead(0);
	}

	/**
	 * Set a new number of bytes read manually. This method should only be used if it
	 * is certain that a previous stream position has been reset manually.
	 */
	public void setBytesRead (long l) {
		lngBytesRead = l;
	}

	/**
	 * Skip bytes in the stream.
	 */
	public long skip (long n) throws IOException {
		return in.skip(n);
	}

}
