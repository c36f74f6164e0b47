/*
 * A growable int list that doubles its array whenever it is full, starting at 16.
 */
package de.norvania.util;

/**
 * A growable list of int.
 */

public class VectorInt {

    private int[] intData	= new int[16];
    private int intCount	= 0;

    public void addElement(int intValue) {
        if (intCount == intData.length) {
            // Doubling from 16 means 16, 32, 64 and so on.
            int[] intNew = new int[intCount * 2];
            System.arraycopy(intData, 0, intNew, 0, intCount);
            intData = intNew;
        }
        intData[intCount++] = intValue;
    }

    public int elementAt(int intIdx) {
        // Guards the upper end only, since the array may hold slots beyond intCount.
        if (intIdx >= intCount) throw new ArrayIndexOutOfBoundsException(intIdx);
        return intData[intIdx];
    }

    public int size() {
        return intCount;
    }

} // class

//eof: VectorInt.java
