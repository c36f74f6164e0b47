/*
 * Checks that HelperDebug.getCallStack starts at the frame that called it, and that writeLog
 * appends messages and exceptions to debug.log in the working directory.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HelperDebugTest {

    @Test
    void callStackStartsAtCallerAndLogGoesToDebugLog() throws Exception {
        // The text starts with this test method's frame, not with HelperDebug's own.
        assertTrue(HelperDebug.getCallStack().startsWith("at de.norvania.util.HelperDebugTest.callStack"));
        Path log = Path.of("debug.log");
        // Remembers whether debug.log was already there, so finally deletes only a file this test
        // created.
        boolean existed = Files.exists(log);
        try {
            HelperDebug.writeLog("first");
            HelperDebug.writeLog(new IllegalStateException("boom"));
            String s = Files.readString(log);
            // An exception is written as its toString on the line after the earlier message.
            assertTrue(s.contains("first" + System.lineSeparator() + "java.lang.IllegalStateException: boom"), s);
        } finally {
            if (!existed) {
                Files.deleteIfExists(log);
            }
        }
    }
}
