/*
 * Checks that HelperSort's quick, shell and bubble sorts order both Object arrays and Vectors with
 * a pluggable Comparator, and that a comparator built with -1 reverses the order. It also tests a
 * comparator that compares strings from their end and one that compares objects by their text.
 */
package de.norvania.sort;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class HelperSortTest {

    /**
     * Starts unsorted, so isSorted must first report false.
     */
    private static final String[] HOSTS = {"b.org", "a.com", "c.net", "a.org", "b.com"};

    @Test
    void quickShellAndBubbleSortArraysAndVectors() {
        String[] up = {"a.com", "a.org", "b.com", "b.org", "c.net"};
        Vector down = new Vector(Arrays.asList("c.net", "b.org", "b.com", "a.org", "a.com"));
        // Each algorithm sorts a fresh copy: the array ascending, the Vector descending through
        // ComparatorString(-1).
        for (int alg = 0; alg < 3; alg++) {
            Object[] o = HOSTS.clone();
            Vector v = new Vector(Arrays.asList(HOSTS));
            Comparator desc = new ComparatorString(-1);
            assertFalse(HelperSort.isSorted(o, new ComparatorString()));
            switch (alg) {
                case 0: HelperSort.quick(o, new ComparatorString()); HelperSort.quick(v, desc); break;
                case 1: HelperSort.shell(o, new ComparatorString()); HelperSort.shell(v, desc); break;
                default: HelperSort.bubble(o, new ComparatorString()); HelperSort.bubble(v, desc); break;
            }
            assertArrayEquals(up, o, "algorithm " + alg);
            assertEquals(down, v, "algorithm " + alg);
            assertTrue(HelperSort.isSorted(v, desc));
        }
    }

    @Test
    void comparatorsBySuffixAndByText() {
        Object[] o = HOSTS.clone();
        // Compared from the end, "gro.a" < "gro.b" < "moc.a" < "moc.b" < "ten.c", so hosts group
        // by suffix.
        HelperSort.quick(o, new ComparatorStringReverse());
        assertArrayEquals(new Object[] {"a.org", "b.org", "a.com", "b.com", "c.net"}, o);
        Object[] n = {10, 9, 100};
        // Numbers compare as text: "10" < "100" < "9"; -1 reverses that to 9, 100, 10.
        HelperSort.quick(n, new ComparatorObject());
        assertArrayEquals(new Object[] {10, 100, 9}, n);
        HelperSort.quick(n, new ComparatorObject(-1));
        assertArrayEquals(new Object[] {9, 100, 10}, n);
    }
}
