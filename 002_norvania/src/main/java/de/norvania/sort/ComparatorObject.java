/*
 * Orders any two objects by comparing their toString() text, ascending when the direction is 1.
 */
package de.norvania.sort;

public class ComparatorObject implements Comparator {

    int intDirection = 1;

    public ComparatorObject(){this(1);}

    public ComparatorObject(int dir){intDirection = dir;}

    @Override
    public int compare(Object a, Object b) {

        // Any other direction value, such as -1 or 0, swaps the operands and so reverses the
        // order.
        if (intDirection == 1)
            return a.toString().compareTo(b.toString());
        else
            return b.toString().compareTo(a.toString());

    }
}
