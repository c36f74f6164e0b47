package de.norvania.util;

/**
 * A char buffer that hands out its live char array.
 */

public class StringBufferExtended {

    private char[] chData	= null;
    private int intLength	= 0;

    public StringBufferExtended(String str) {
        chData		= str.toCharArray();
        intLength	= chData.length;
    }

    public int getLength() {
        return intLength;
    }

    /**
     * The internal array itself, no copy: changes show in toString().
     */

    public char[] getCharArray() {
        return chData;
    }

    public StringBufferExtended stripSpaces() {
        int j = 0;
        for (int i = 0; i < intLength; i++) {
            if (chData[i] != ' ') chData[j++] = chData[i];
        }
        intLength = j;
        return this;
    }

    public String toString() {
        return new String(chData, 0, intLength);
    }

} // class

//eof: StringBufferExtended.java
