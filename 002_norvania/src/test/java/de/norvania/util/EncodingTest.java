package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncodingTest {

    @Test
    void base64EncodesAndDecodesStrings() {
        Encoding enc = Encoding.createEncodingInstance("base64");
        // The expected value comes from the JDK encoder over UTF-8 bytes, so umlauts must be
        // encoded as UTF-8.
        String b64 = Base64.getEncoder().encodeToString("müller:päss".getBytes(StandardCharsets.UTF_8));
        assertEquals(b64, enc.encodeString("müller:päss"));
        assertEquals("müller:päss", enc.decodeString(b64));
        // a stray non-ASCII character is skipped like any other non-alphabet byte
        assertEquals("müller:päss", enc.decodeString("bcO8bGxl\u00e9cjpww6Rzcw=="));
        // 2000 characters span many output lines, which tests the line breaking in both
        // directions.
        String s = "x".repeat(2000);
        assertEquals(s, enc.decodeString(enc.encodeString(s)));
        // lines of 76 characters end in CRLF, as MIME wants them
        assertEquals(Base64.getMimeEncoder().encodeToString(s.getBytes()), enc.encodeString(s));
        // An unknown codec name gives null, not an exception.
        assertNull(Encoding.createEncodingInstance("nosuchcodec"));
    }
}
