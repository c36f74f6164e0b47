package de.norvania.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that behaves a little bit like the UNIX tee command
 * in that it copies all read data into a separate file for later
 * analysis. It performs no data conversion, i.e. if the complete byte
 * stream is required to pass through a LF filter then the
 * TeeInputStream is not the right choice.
 *
 */
public class TeeInputStream extends InputStream {

	InputStream in = null;
	FileOutputStream fos = null;

	public TeeInputStream (InputStream src, String strFile) {
		this.in = src;

		// If the copy file cannot be opened, fos stays null and reads still work, just without
		// copying.
		try {
			this.fos = new FileOutputStream(strFile);
		} catch (IOException e) {
			System.out.println("Cannot create tee-file " + strFile + ": " + e.toString());
		}
	}

	public void close () throws IOException {
		this.in.close();
		if (this.fos != null)
			this.fos.close();
	}

	public int read () throws IOException {
		int i = this.in.read();
		if (i != -1 && this.fos != null) this.fos.write(i);
		return i;
	}

	public int read (byte[] b) throws IOException {
		int i = this.in.read(b);
		if (i != -1 && this.fos != null) this.fos.write(b, 0, i);
		return i;
	}

	public int read (byte[] b, int o1, int o2) throws IOException {
		int i = this.in.read(b, o1, o2);
		// Only bytes actually returned are copied, starting at offset o1.
		if (i != -1 && this.fos != null) this.fos.write(b, o1, i);
		return i;
	}

	/**
	 * Bytes passed over by skip() are not copied to the file.
	 */
	public long skip (long l) throws IOException {
		return this.in.skip(l);
	}

}
