/*
 * Checks that CRLFInputStream splits header lines at CRLF, a lone LF or a lone CR, and that its
 * byte counter stays exact when line reads and plain reads are mixed. The second test targets a
 * bare CR, where the byte after it must be handed to the next read and counted only once.
 */
package de.norvania.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class CRLFInputStreamTest {

    private static CRLFInputStream in(String s) {
        return new CRLFInputStream(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    void readsHeaderLinesThenBodyAndCountsBytes() throws Exception {
        CRLFInputStream c = in("GET / HTTP/1.0\r\nHost: x\n\r\nbody");
        assertEquals("GET / HTTP/1.0", c.readCRLFLine());
        // "GET / HTTP/1.0" is 14 bytes plus the CRLF, so the count includes the line terminator:
        // 16.
        assertEquals(16, c.getBytesRead());
        assertEquals("Host: x", c.readCRLFLine());
        assertEquals("", c.readCRLFLine());
        // "Host: x\n" adds 8 and the empty CRLF line adds 2, giving 16 + 8 + 2 = 26.
        assertEquals(26, c.getBytesRead());
        byte[] b = new byte[10];
        assertEquals(4, c.read(b, 0, 10));
        assertEquals("body", new String(b, 0, 4));
        assertEquals(30, c.getBytesRead());
        assertEquals(-1, c.read());
        // At end of stream a line read yields an empty string, not null.
        assertEquals("", c.readCRLFLine());
        c.resetBytesRead();
        assertEquals(0, c.getBytesRead());
    }

    @Test
    void bareCrLeavesPushbackThatIsCountedOnceAndNotLost() throws Exception {
        CRLFInputStream c = in("x\r");
        assertEquals('x', c.readCRLF());
        // A CR with nothing after it is returned as '\n', and EOF follows.
        assertEquals('\n', c.readCRLF());
        assertEquals(-1, c.readCRLF());
        assertEquals(2, c.getBytesRead());

        c = in("a\rbc");
        // The CR ends the line; the 'b' read after it is pushed back, so the next plain read
        // returns it and the total stays at 4.
        assertEquals("a", c.readCRLFLine());
        assertEquals('b', c.read());
        assertEquals('c', c.read());
        assertEquals(-1, c.read());
        assertEquals(4, c.getBytesRead());

        c = in("a\rb");
        c.readCRLFLine();
        byte[] buf = new byte[4];
        assertEquals(1, c.read(buf, 0, 4));
        assertEquals('b', buf[0]);
        assertEquals(-1, c.read(buf, 0, 4));
        assertEquals(3, c.getBytesRead());

        c = in("a\rbcd");
        c.readCRLFLine();
        assertEquals(3, c.read(buf));
        assertEquals("bcd", new String(buf, 0, 3));
        assertEquals(5, c.getBytesRead());
    }
}
