/*
 * Exercises the package's small stream classes. The first test covers
 * ExtendedBufferedOutputStream: reset before commit, the handler that runs on the first flush,
 * write-through of large blocks, and failure after close. The second test covers byte-range
 * reading, Base64 decoding from a line reader, copying to a file, an empty stream, a
 * fixed-capacity byte buffer and a byte-per-char reader.
 */
package de.norvania.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

    @TempDir
    Path dir;

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    @Test
    void bufferedOutputCommitsOnFlushAfterCallback() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        ExtendedBufferedOutputStream out = new ExtendedBufferedOutputStream(target, 8);
        StringBuilder calls = new StringBuilder();
        // The handler logs the target's size at the moment it runs; "[hdr:0]" proves it runs
        // before any buffered byte reaches the target.
        out.setHandler(() -> calls.append("[hdr:" + target.size() + "]"));

        out.write("abc".getBytes());
        assertTrue(out.hasWritten());
        assertFalse(out.isCommitted());
        // Before commit, reset drops the buffered "abc", so it never appears in the target.
        out.reset();
        assertFalse(out.hasWritten());

        // "head!" is 5 bytes and fits the 8-byte buffer, so only the flush commits it.
        out.write("head".getBytes());
        out.write('!');
        out.flush();
        assertTrue(out.isCommitted());
        assertEquals("[hdr:0]", calls.toString());
        out.write("0123456789".getBytes()); // larger than the buffer: written through
        out.write_direct('#');
        assertEquals("head!0123456789#", target.toString());
        assertEquals(8, out.getBufferSize());

        out.close();
        IOException e = assertThrows(IOException.class, () -> out.write('x'));
        assertTrue(e.getMessage().startsWith("Stream closed"));
    }

    @Test
    void smallStreamsDeliverTheirBytes() throws Exception {
        byte[] digits = "0123456789".getBytes();
        // Both bounds are inclusive: range 2..5 yields the four bytes "2345", and 8..9 yields '8'
        // and '9'.
        PartialInputStream p = new PartialInputStream(new ByteArrayInputStream(digits), 2, 5);
        byte[] b = new byte[10];
        assertEquals(4, p.read(b));
        assertEquals("2345", new String(b, 0, 4));
        assertEquals(-1, p.read(b));
        p = new PartialInputStream(new ByteArrayInputStream(digits), 8, 9);
        assertEquals('8', p.read());
        assertEquals('9', p.read());
        assertEquals(-1, p.read());

        // Only "hello" comes out, so decoding ends at the blank line and the text after it is not
        // delivered.
        Base64InputStream b64 = new Base64InputStream(new BufferedReader(new StringReader("aGVsbG8=\n\nbm8=\n")));
        assertEquals("hello", readAll(b64));

        Path tee = dir.resolve("tee.bin");
        // Every byte handed out is also written to the file, whether by single reads, array reads
        // or readAllBytes, so after close the file holds all ten digits.
        TeeInputStream t = new TeeInputStream(new ByteArrayInputStream(digits), tee.toString());
        assertEquals('0', t.read());
        assertEquals(3, t.read(b, 0, 3));
        assertEquals("456789", readAll(t));
        t.close();
        assertEquals("0123456789", Files.readString(tee));

        assertEquals(-1, new EmptyInputStream().read());

        // toByteArray returns the whole 16-byte backing array, while size reports only the 3 bytes
        // written.
        DumbByteArrayOutputStream d = new DumbByteArrayOutputStream(16);
        d.write(digits, 0, 3);
        assertEquals(3, d.size());
        assertEquals(16, d.toByteArray().length);
        assertEquals('2', d.toByteArray()[2]);

        // Each byte becomes the char of the same value, so 0xE4 reads as 'ä'; chars go in from
        // offset 1, and the count returned is 2 although 3 were allowed.
        DummyInputStreamReader r = new DummyInputStreamReader(new ByteArrayInputStream(new byte[] {'A', (byte) 0xE4}));
        char[] c = new char[4];
        assertEquals(2, r.read(c, 1, 3));
        assertEquals("A\u00e4", new String(c, 1, 2));
        assertEquals(-1, r.read(c, 0, 4));
    }
}
