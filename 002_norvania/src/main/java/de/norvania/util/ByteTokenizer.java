/*
 * Splits a byte array into String tokens at one delimiter byte, keeping a read index that
 * nextToken moves past each delimiter found by nextDelimiterPosition. For "a,,b" with ',' it
 * yields "a", "", "b", then null; a trailing delimiter adds no final empty token.
 */
package de.norvania.util;

public class ByteTokenizer {

    private byte bytDelimiter	= 0;
    private byte[] bytBuffer	= null;
    private int intIdx			= -1;

    /**
     * Constructor
     *
     */

    public ByteTokenizer(final byte[] bytB, final byte bytDel) {
        this.bytBuffer		= bytB;
        bytDelimiter		= bytDel;
        intIdx					= 0;
    }

    /**
     * Constructor
     *
     */

    public ByteTokenizer(final byte[] bytB, final char chDel) {
        // The cast keeps only the low 8 bits of the char, so delimiters above 255 match a
        // different byte.
        this(bytB, (byte)chDel);
    }

    public boolean hasMoreTokens() {

        if (nextDelimiterPosition() != -1)
            return true;

        return false;

    }

    public int nextDelimiterPosition() {

        if (intIdx >= bytBuffer.length)
            return -1;

        // With no delimiter left, the buffer end marks the last token's end.
        int intFound = bytBuffer.length;
        for (int i = intIdx; i < bytBuffer.length; ++i)

            if (bytBuffer[i] == bytDelimiter) {
                intFound = i;	break;
            }

        return intFound;
    }

    public String nextToken() {

        int intNextIdx = nextDelimiterPosition();

        if (intNextIdx == -1) return null;

        int intDiff = intNextIdx - intIdx - 1;

        // Delim. ist Nachbar, kein Wert
        if (intDiff == -1) {

            intIdx = intNextIdx + 1;

            return "";

        }

        // Decoded with the platform default charset.
        String strSub =
            new String(bytBuffer, intIdx, intDiff + 1);

        intIdx = intNextIdx + 1;

        return strSub;

    }


}
