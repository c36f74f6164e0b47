/*
 * Checks HelperExtract's string helpers: splitting around a separator, parsing numbers with a
 * fallback, trimming one side, and splitting "host:port" and "user@domain" into parts.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperExtractTest {

    @Test
    void splitsAroundSeparatorsAndParsesNumbers() {
        assertEquals("a", HelperExtract.getLeft("a::b", "::"));
        assertEquals("b", HelperExtract.getRight("a::b", "::"));
        // Without the separator, the right part is empty.
        assertEquals("", HelperExtract.getRight("ab", "::"));
        assertEquals(12, HelperExtract.getNumeric("12", 0));
        // Text that is not a number gives the default.
        assertEquals(7, HelperExtract.getNumeric("x", 7));
        assertEquals(1.5, HelperExtract.getNumeric("1.5", 0.0));
        assertEquals("a ", HelperExtract.ltrim("  a "));
        assertEquals(" a", HelperExtract.rtrim(" a  "));
        assertEquals("host", HelperExtract.splitIP_getHost("host:81"));
        assertEquals(81, HelperExtract.splitIP_getPort("host:81", 80));
        // With no ':' the given default port is returned.
        assertEquals(80, HelperExtract.splitIP_getPort("host", 80));
        assertEquals("me", HelperExtract.splitUserName_getUser("me@x.org"));
        assertEquals("x.org", HelperExtract.splitUserName_getDomain("me@x.org"));
    }
}
