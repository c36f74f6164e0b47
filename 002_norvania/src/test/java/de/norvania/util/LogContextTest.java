/*
 * Tests LogContext, whose entries start with a level letter. The file filter picks which letters
 * reach the daily log file, while the buffer also holds the others. Exceptions add trace lines
 * marked with '::'. dispose drains what is still queued, and a null message is logged as '?'
 * without stopping later writes.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogContextTest {

    @TempDir
    Path dir;

    @Test
    void writesFilteredEntriesWithTracesToDailyFile() throws Exception {
        LogContext log = new LogContext(dir.toString(), "httpd", "log");
        log.setFilter_Screen("");
        // Only the levels I, E and ! go to the file, so the D entry stays out of it.
        log.setFilter_File("IE!");
        log.setDateFormat("yyyy-MM-dd");
        log.write("I started");
        log.write("D debug only in the buffer");
        log.write("E failed", new IllegalStateException("boom"));
        // A bare exception is logged at level '!', with its message as the text.
        log.write(new RuntimeException("oops"));
        log.flush();
        String file = log.getCurrentLogFile();
        log.dispose();

        assertEquals(dir, Path.of(file).getParent());
        // The file name is the prefix, eight digits for the day, and the extension.
        assertTrue(Path.of(file).getFileName().toString().matches("httpd\\d{8}\\.log"), file);
        String text = Files.readString(Path.of(file));
        String thread = Thread.currentThread().getName();
        assertTrue(text.matches("(?s)\\d{4}-\\d{2}-\\d{2} \\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3} I '" + thread + "' started\\R.*"), text);
        assertTrue(text.contains("E '" + thread + "' failed"), text);
        assertTrue(text.contains("::java.lang.IllegalStateException: boom"), text);
        assertTrue(text.contains("! '" + thread + "' oops"), text);
        assertFalse(text.contains("debug only"), text);
        // Exactly three lines without '::' means the trace lines are the only extra lines.
        assertEquals(3, text.lines().filter(s -> !s.contains("::")).count(), text);
        assertTrue(String.join("\n", log.getLogBuffer()).contains("debug only in the buffer"));
    }

    @Test
    void disposeWritesWhatIsStillQueued() throws Exception {
        LogContext log = new LogContext(dir.toString(), "queue", "log");
        log.setFilter_Screen("");
        log.setFilter_File("I");
        // Writes 300 entries with no flush, so dispose alone must get every one of them into the
        // file, the last one included.
        for (int i = 0; i < 300; i++) log.write("I line " + i);
        log.dispose();
        java.util.List<String> lines = Files.readAllLines(Path.of(log.getCurrentLogFile()));
        assertEquals(300, lines.size());
        assertTrue(lines.get(299).endsWith("' line 299"), lines.get(299));
    }

    @Test
    void nullMessageDoesNotStopTheLogger() {
        LogContext log = new LogContext();
        log.setFilter_Screen("");
        // The preemptive timeout fails the test instead of hanging if the null write blocks the
        // logger.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            log.write((String) null);
            log.flush();
            log.write("I still logging");
            log.flush();
        });
        String[] lines = log.getLogBuffer();
        assertEquals(2, lines.length);
        // A null message becomes level '?' with empty text after the quoted thread name.
        assertTrue(lines[0].matches(".* \\? '[^']*' "), lines[0]);
        assertTrue(lines[1].endsWith("' still logging"), lines[1]);
        log.dispose();
    }
}
