/*
 * Byte array output stream whose toByteArray hands back its own internal buffer, not a copy.
 */
package de.norvania.io;

import java.io.ByteArrayOutputStream;

public class DumbByteArrayOutputStream extends ByteArrayOutputStream {
	public DumbByteArrayOutputStream () {
		super();
	}
	public DumbByteArrayOutputStream (int size) {
		super(size);
	}
	/**
	 * Array length is buffer capacity; only the first size() bytes were written.
	 */
	public byte[] toByteArray () {
		return buf;
	}
}
