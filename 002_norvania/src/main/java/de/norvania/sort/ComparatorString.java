/*
 * Orders two String arguments by String.compareTo, ascending when the direction is 1; arguments of
 * another type fail the cast.
 */
package de.norvania.sort;

public class ComparatorString implements Comparator {

    int intDirection = 1;

    public ComparatorString(){this(1);}

    public ComparatorString(int dir){intDirection = dir;}

    @Override
    public int compare(Object a, Object b) {

        // Any other direction value swaps the operands to sort descending.
        if (intDirection == 1)
            return ((String) a).compareTo((String) b);
        else
            return ((String) b).compareTo((String) a);
    }

}
