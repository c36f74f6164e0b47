/*
 * Checks HelperFilter's replace that ignores case, the handling of backspaces, and the removal of
 * quotes and spaces.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class HelperFilterTest {

    @Test
    void replacesAndStrips() {
        // Matching ignores case, so both "ABC" and "abc" are replaced.
        assertEquals("x-Q-Q", HelperFilter.replaceMore("x-ABC-abc", "abc", "Q"));
        assertEquals("", HelperFilter.replaceMore("abc", "ABC", ""));
        // An empty search string leaves the input unchanged; the timeout makes an endless loop
        // fail.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals("abc", HelperFilter.replaceMore("abc", "", "x")));
        // Each '\b' removes the character before it.
        assertEquals("abc", HelperFilter.filterBackspace("abx\bc"));
        assertEquals("a", HelperFilter.removeHK("\" a \""));
        assertEquals("abc", HelperFilter.removeSpaces(" a b  c "));
    }
}
