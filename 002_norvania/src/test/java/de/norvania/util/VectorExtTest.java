/*
 * Tests VectorExt as a list of KeyData pairs: lookups by key or by data that accept null, a clone
 * that copies each pair, and copyFrom, which rejects elements that are not KeyData.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VectorExtTest {

    @Test
    void keyDataListLooksUpAndClonesDeep() {
        VectorExt v = new VectorExt();
        v.addElement("a", "1");
        v.addElement(null, "2");
        v.insertElementAt(new KeyData("z", null), 0);
        assertEquals(1, v.indexOfKey("a"));
        // Index 2 holds the null key, while index 0 holds the null data of the inserted "z" pair.
        assertEquals(2, v.indexOfKey(null));
        assertEquals(0, v.indexOfData(null));
        assertEquals("1", v.getDataForKey("a"));
        assertNull(v.getDataForKey("missing"));
        assertTrue(v.containsKey("z"));
        assertTrue(v.containsData("2"));
        assertFalse(v.containsData("3"));

        VectorExt c = (VectorExt) v.clone();
        c.keyDataAt(1).objData = "changed";
        // Changing the clone's pair leaves the original's data as it was, so clone copies the
        // pairs as well as the list.
        assertEquals("1", v.dataAt(1));
        assertThrows(IllegalArgumentException.class, () -> c.copyFrom(new Object[] {"x"}));
        c.copyFrom(new Object[] {new KeyData("q", "r")});
        assertEquals("q", c.keyAt(0));
        assertEquals(3, v.size());
    }
}
