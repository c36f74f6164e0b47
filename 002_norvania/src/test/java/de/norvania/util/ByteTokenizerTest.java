/*
 * Checks that ByteTokenizer splits bytes at a delimiter, returns an empty token between two
 * adjacent delimiters, delivers the last token with no trailing delimiter, and then returns null.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteTokenizerTest {

    @Test
    void splitsAtDelimiterKeepingEmptyAndLastToken() {
        ByteTokenizer bytt = new ByteTokenizer("a,b,,c".getBytes(), ',');
        assertEquals("a", bytt.nextToken());
        assertEquals("b", bytt.nextToken());
        // ",," yields an empty string, not a skipped token.
        assertEquals("", bytt.nextToken());
        assertTrue(bytt.hasMoreTokens());
        assertEquals("c", bytt.nextToken());
        assertFalse(bytt.hasMoreTokens());
        assertNull(bytt.nextToken());
    }
}
