/*
 * Checks that FastSearch.find returns the index of the first match at or after the start offset,
 * -1 when there is none, and 0 for an empty pattern, for both String and char[] input. One
 * instance is reused across patterns and offsets, so state left by one search must not affect the
 * next. The preemptive timeout turns an endless loop into a failure.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class FastSearchTest {

    @Test
    void findsPatternFromOffset() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            FastSearch fs = new FastSearch();
            assertEquals(6, fs.find("hello world", "world", 0));
            assertEquals(-1, fs.find("hello world", "xyz", 0));
            assertEquals(0, fs.find("abc", "", 0));
            // from an offset, after a search for another pattern
            assertEquals(6, fs.find("hello world", "world", 0));
            assertEquals(2, fs.find("xxabab", "ab", 1));
            assertEquals(6, fs.find("hello world".toCharArray(), "world".toCharArray(), 0));
            assertEquals(2, fs.find("xxabab".toCharArray(), "ab".toCharArray(), 1));
            assertEquals(3, new FastSearch().find("abcabc", "abc", 1));
            assertEquals(-1, new FastSearch().find("abcdef".toCharArray(), "zz".toCharArray(), 2));
            // Starting at 3 passes the ab at 2, so the next one, at 4, is found.
            assertEquals(4, new FastSearch().find("xxabab".toCharArray(), "ab".toCharArray(), 3));
            // chars beyond the table's 256
            assertEquals(3, new FastSearch().find("a\u20ac b\u0100\u20ac", "b\u0100", 0));
            assertEquals(2, new FastSearch().find("\u0100b\u20ac\u0100".toCharArray(), "\u20ac".toCharArray(), 0));
        });
    }
}
