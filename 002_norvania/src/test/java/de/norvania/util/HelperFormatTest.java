/*
 * Checks HelperFormat's padding, number, size and hex formatting, line rewrapping, index keys with
 * accents folded, and tab expansion.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperFormatTest {

    @Test
    void padsAndFormatsFields() {
        assertEquals("[03/12]", HelperFormat.buildID(3, 12));
        // 1536 / 1024 = 1.50 KB; below 1024 the unit is "Bt".
        assertEquals("1.50 KB", HelperFormat.formatMemoryString(1536));
        assertEquals("512 Bt", HelperFormat.formatMemoryString(512));
        assertEquals("0042", HelperFormat.rset(42, 4, '0'));
        assertEquals("Müller..", HelperFormat.lset("Müller", 8, '.'));
        assertEquals("..Müller", HelperFormat.rset("Müller", 8, '.'));
        // A value longer than the width becomes all '%', as wide as the field.
        assertEquals("%%%", HelperFormat.rset("12345", 3, ' '));
        assertEquals("%".repeat(18), HelperFormat.rset("1234567890123456789", 18, ' '));
        // 3 integer digits and 2 decimals give a 6-character field: "  3.14".
        assertEquals("  3.14", HelperFormat.number_rset(3.14159, 3, 2));
        // The sign goes after the number.
        assertEquals(" 2.0-", HelperFormat.number_rset_signum(-2, 2, 1));
        // Lines break at spaces before width 7 and end in CRLF.
        assertEquals("aaa bbb\r\nccc\r\nddd", HelperFormat.rewrap("aaa bbb ccc ddd", 7));
        assertEquals("abc", HelperFormat.toLowerCase("AbC"));
    }

    @Test
    void hexDigitsOfWholeArrayAndRange() {
        byte[] b = {0x01, (byte) 0xab, 0x7f, (byte) 0xff};
        assertEquals("01ab7fff", HelperFormat.hexDigit(b));
        // The end index is exclusive: bytes 1 and 2 give "ab7f".
        assertEquals("ab7f", HelperFormat.hexDigit(b, 1, 3));
    }

    @Test
    void makeIndexFoldsAccentsAndTabsKeepColumns() {
        // Accents are folded to base letters, the text is upper-cased and outer spaces are
        // trimmed.
        assertEquals("MULLER ECLAIR IDA YVES", HelperFormat.makeIndex(" Müller Éclair Ìda Ýves ", true));
        assertEquals("A_1%", HelperFormat.makeIndex("a_1% !", false));
        // Tabs pad to the next multiple of 4, and the column count restarts after '\n'.
        assertEquals("a   b\nc   d", HelperFormat.tab2space("a\tb\nc\td", 4));
    }
}
