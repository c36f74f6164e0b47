/*
 * A growable byte buffer that text enters and leaves as ISO-8859-1, one byte per char. Every
 * append goes through ensureCapacity before it copies, so bytes below intLength are always the
 * content and anything beyond it is spare room. getInternalByteArray hands out that live array,
 * while toByteArray and getSubstring make copies.
 */
package de.norvania.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer, the byte counterpart of StringBuffer.
 * Strings are read and written as ISO-8859-1, one byte per char.
 */

public class ByteString {

    /**
     * Backing array, which can be longer than the content; only the first intLength bytes are
     * meaningful.
     */
    private byte[] bytData	= null;
    private int intLength	= 0;

    public ByteString() {
        this(64);
    }

    public ByteString(int intCapacity) {
        bytData = new byte[Math.max(intCapacity, 1)];
    }

    public ByteString(String str) {
        this(str.length() + 16);
        append(str);
    }

    /**
     * Grows to the larger of the need and double the size. For example, 64 bytes needing 65
     * becomes 128, and needing 200 becomes 200.
     */
    private void ensureCapacity(int intNeeded) {
        if (intNeeded > bytData.length) {
            byte[] bytNew = new byte[Math.max(intNeeded, bytData.length * 2)];
            System.arraycopy(bytData, 0, bytNew, 0, intLength);
            bytData = bytNew;
        }
    }

    public void append(byte b) {
        ensureCapacity(intLength + 1);
        bytData[intLength++] = b;
    }

    /**
     * The cast keeps only the low 8 bits of the char.
     */
    public void append(char c) {
        append((byte) c);
    }

    public void append(int i) {
        append(Integer.toString(i));
    }

    public void append(String str) {
        // String.valueOf turns null into the text "null". Chars above 255 are written as '?'.
        append(String.valueOf(str).getBytes(StandardCharsets.ISO_8859_1));
    }

    public void append(String str, String strCharset) throws UnsupportedEncodingException {
        append(str.getBytes(strCharset));
    }

    public void append(byte[] b) {
        append(b, 0, b.length);
    }

    public void append(byte[] b, int intOff, int intLen) {
        ensureCapacity(intLength + intLen);
        System.arraycopy(b, intOff, bytData, intLength, intLen);
        intLength += intLen;
    }

    public void append(ByteString bs) {
        append(bs.bytData, 0, bs.intLength);
    }

    public void insert(int intOffset, String str) {
        byte[] b = str.getBytes(StandardCharsets.ISO_8859_1);
        ensureCapacity(intLength + b.length);
        // Moves the tail right to open a gap before copying in; intOffset must lie between 0 and
        // intLength.
        System.arraycopy(bytData, intOffset, bytData, intOffset + b.length, intLength - intOffset);
        System.arraycopy(b, 0, bytData, intOffset, b.length);
        intLength += b.length;
    }

    public int getLength() {
        return intLength;
    }

    public void setLength(int intNewLength) {
        ensureCapacity(intNewLength);
        // Growth is zero-filled because the freed room may hold old bytes from an earlier shrink.
        if (intNewLength > intLength) java.util.Arrays.fill(bytData, intLength, intNewLength, (byte) 0);
        intLength = intNewLength;
    }

    /**
     * The internal array itself, no copy; it may be longer than getLength().
     */

    public byte[] getInternalByteArray() {
        return bytData;
    }

    public byte[] toByteArray() {
        byte[] b = new byte[intLength];
        System.arraycopy(bytData, 0, b, 0, intLength);
        return b;
    }

    public int getIndexOf(String str, int intFrom) {
        byte[] b = str.getBytes(StandardCharsets.ISO_8859_1);
        // A plain scan from intFrom, with negatives treated as 0. An empty search string matches
        // at that start if it is within the length.
        outer:
        for (int i = Math.max(intFrom, 0); i <= intLength - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (bytData[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public ByteString getSubstring(int intBegin) {
        return getSubstring(intBegin, intLength);
    }

    public ByteString getSubstring(int intBegin, int intEnd) {
        // The constructor raises a zero capacity to 1, so an empty range still works.
        ByteString bs = new ByteString(intEnd - intBegin);
        bs.append(bytData, intBegin, intEnd - intBegin);
        return bs;
    }

    public String toString() {
        return new String(bytData, 0, intLength, StandardCharsets.ISO_8859_1);
    }

} // class

//eof: ByteString.java
