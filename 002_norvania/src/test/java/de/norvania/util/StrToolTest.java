/*
 * Tests the string tools: '*' wildcard matching that ignores case and must cover the whole string,
 * padding, index keys that uppercase text and drop accents and spaces, tab expansion, number
 * cleanup, and conversion between text and line vectors.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class StrToolTest {

    @Test
    void wildcardMatchIsCaseInsensitive() {
        assertTrue(StrTool.matches("www.Example.com", "*.example.*"));
        assertTrue(StrTool.matches("ABC", "abc"));
        assertTrue(StrTool.matches("abcd", "a*d"));
        assertFalse(StrTool.matches("abc", "a*d"));
        // The pattern must reach the end of the string, so "abcx" fails "a*c" because the 'x' is
        // left over.
        assertFalse(StrTool.matches("abcx", "a*c"));
    }

    @Test
    void padsIndexesAndCleansText() {
        assertEquals("Müller..", StrTool.lset("Müller", 8, '.'));
        assertEquals("..Müller", StrTool.rset("Müller", 8, '.'));
        assertEquals("0007", StrTool.rset(7, 4, '0'));
        assertEquals("MULLERECLAIRIDAYVES", StrTool.makeIndex("Müller Éclair Ìda Ýves"));
        assertEquals("MUL", StrTool.makeIndex("Müller", 3));
        assertEquals("a   b\nc   d", StrTool.tab2space("a\tb\nc\td", 4));
        // The decimal comma becomes a point and the currency text is dropped. makeNumberBook moves
        // the sign to the end.
        assertEquals("-1.5", StrTool.makeNumberJava("-1,5 EUR"));
        assertEquals("1.5-", StrTool.makeNumberBook("-1,5"));
        assertEquals("1.2", StrTool.makeNumeric("a1.2b"));
        // Expects the tab and the umlaut each to be replaced by a space.
        assertEquals("a b ", StrTool.makeAlpha("a\tbä"));
        assertEquals("cba", StrTool.reverse("abc"));
        Vector v = StrTool.string2vector("a\r\nb");
        assertEquals(2, v.size());
        assertEquals("a\nb\n", StrTool.vec2string(v));
    }
}
