/*
 * Unit tests pin the exact output of the quoted-printable, wiki-markup and HTML entity codecs,
 * each case checking one input against one expected string. Where a codec decodes as well, the
 * decoder is fed the encoder's output back.
 */
package de.norvania.codecs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CodecsTest {

    @Test
    void quotedPrintableEncodesAndDecodesAcrossSoftLineBreaks() {
        QuotedPrintableCodec qp = new QuotedPrintableCodec();
        // The equals sign, the non-ASCII letter and the CR LF pair become =XX escapes while tab
        // and space stay literal; the next line decodes this same string back to the input.
        assertEquals("a=3Db\tc =FC=0D=0A", qp.encode("a=b\tc \u00fc\r\n"));
        assertEquals("a=b\tc \u00fc\r\n", qp.decode("a=3Db\tc =FC=0D=0A"));
        // An equals sign followed by CR LF is a soft line break and disappears, so ab and cd are
        // joined.
        assertEquals("abcd=x", qp.decode("ab=\r\ncd=3Dx"));
        // A malformed escape such as =Zq is kept as plain text instead of being rejected.
        assertEquals("ab=Zq", qp.decode("ab=Zq"));
        assertEquals("\u00e4", qp.decode(new byte[] {'=', 'E', '4'}));
        // beyond Latin-1: the UTF-8 bytes of the euro sign and of an emoji
        assertEquals("=E2=82=AC=F0=9F=98=80", qp.encode("\u20ac\ud83d\ude00"));
    }

    @Test
    void wikiFormatBuildsLinksAndListsInOrder() {
        WikiFormatCodec wc = new WikiFormatCodec();
        // Only the http link becomes an anchor; the javascript: link keeps just its label, and the
        // trailing newline turns into a br.
        assertEquals("see <a href=\"http://x.example/\">the site</a> and evil<br>",
                wc.encode("see [http://x.example/ the site] and [javascript:alert(1) evil]\n"));
        // Each colon is one dl/dd nesting level; going from two colons to one closes only the
        // inner list, and plain text closes the rest.
        assertEquals("<dl><dd><dl><dd>test1<br></dd></dl>test2<br>test3<br></dd></dl>test4",
                wc.encode("::test1\n:test2\n:test3\ntest4"));
        // Asterisks nest ul lists the same way, and text after the list is still escaped, so <
        // becomes &lt;.
        assertEquals("<ul><ul><li type=\"square\">a</li>\n</ul><li type=\"square\">b</li>\n</ul>x &lt; y",
                wc.encode("**a\n*b\nx < y"));
    }

    @Test
    void htmlCodecsEncodeAndDecodeEntities() {
        HTMLUmlautCodec uc = new HTMLUmlautCodec();
        assertEquals("&Auml;&copy;&yuml; <b>", uc.encode("\u00c4\u00a9\u00ff <b>"));
        // The unknown entity is dropped and <p> becomes two newlines.
        assertEquals("\u00e4&<x\n\n", uc.decode("&auml;&amp;&lt;x&unknown;<p>"));

        assertEquals("&lt;a href=&quot;x&quot;&gt; &amp; &Ouml;<br>\nz",
                new HTMLFormatCodec().encode("<a href=\"x\"> & \u00d6\nz"));

        HTMLCodec hc = new HTMLCodec();
        // HTMLCodec turns CR LF into <br> plus newline but leaves the <i> tag as markup, unlike
        // HTMLFormatCodec above, which escapes it.
        assertEquals("&Auml;&szlig;<br>\n<i>", hc.encode("\u00c4\u00df\r\n<i>"));
        // On decode, uppercase <P> also yields two newlines, while <i> is removed.
        assertEquals("\u00fc\n\nx", hc.decode("&uuml;<P>x<i>"));
        // a bare ampersand and an entity that is not an umlaut stay text
        assertEquals("Tom & Jerry &copy;", hc.decode("Tom & Jerry &copy;"));
        assertEquals("Tom & Jerry \u00e9", uc.decode("Tom & Jerry &eacute;"));
    }
}
