/*
 * Tests the quiet I/O helpers and the name locks. flush pushes a writer's buffered char into the
 * byte stream. close returns true for a closeable or for null, and false for any other object. A
 * lock on a name is exclusive until it is released.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class HelperIOTest {

    @Test
    void closesFlushesQuietlyAndLocksFileNames() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(bos);
        w.write('x');
        HelperIO.flush(w);
        assertEquals("x", bos.toString());
        StringReader r = new StringReader("a");
        assertTrue(HelperIO.close(r));
        // A closed StringReader throws on read, which shows that close really closed it.
        assertThrows(IOException.class, r::read);
        assertTrue(HelperIO.close(null));
        assertFalse(HelperIO.close("not closeable"));

        assertTrue(HelperIO.fileLock("HelperIOTest.lock"));
        // A second lock on a name that is already held fails, and so does a second unlock, so each
        // name is held at most once.
        assertFalse(HelperIO.fileLock("HelperIOTest.lock"));
        assertTrue(Collections.list(HelperIO.filesLocked()).contains("HelperIOTest.lock"));
        assertTrue(HelperIO.fileUnlock("HelperIOTest.lock"));
        assertFalse(HelperIO.fileUnlock("HelperIOTest.lock"));
    }
}
