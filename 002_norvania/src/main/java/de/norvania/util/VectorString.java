package de.norvania.util;

import java.util.Vector;

/**
 * A Vector of Strings: elementAt returns String.
 */

public class VectorString extends Vector<String> {

    public VectorString() {
        super();
    }

    public VectorString(int initialCapacity) {
        super(initialCapacity);
    }

    public VectorString(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

} // class

//eof: VectorString.java
