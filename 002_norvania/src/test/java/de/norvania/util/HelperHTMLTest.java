/*
 * Checks the HTML helpers with fixed examples: markup characters and umlauts are escaped and
 * unescaped, padding uses non-breaking spaces, and option tags are appended to a shared buffer in
 * call order.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperHTMLTest {

    @Test
    void escapesPadsAndBuildsOptions() {
        assertEquals("&lt;a &amp; b&gt; &auml;", HelperHTML.toHTML("<a & b> ä"));
        assertEquals("<a & b> ä", HelperHTML.fromHTML("&lt;a &amp; b&gt; &auml;"));
        // Expects the surrounding spaces to be trimmed before padding, so "ab" plus two &nbsp;
        // reaches width 4.
        assertEquals("ab&nbsp;&nbsp;", HelperHTML.lset(" ab ", 4));
        assertEquals("&nbsp;ab", HelperHTML.rset("ab", 3));
        assertEquals("&nbsp;3.5", HelperHTML.rset(3.5, 2, 1));
        StringBuffer strb = new StringBuffer();
        HelperHTML.option(strb, "v", "V", true);
        HelperHTML.option(strb, "w", "W", false);
        assertEquals("<option selected value=\"v\">V</option>\n<option value=\"w\">W</option>\n", strb.toString());
    }
}
