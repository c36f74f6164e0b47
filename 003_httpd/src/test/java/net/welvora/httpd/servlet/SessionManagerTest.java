/*
 * Runs one expiry scenario against a memory session manager and a file session manager built from
 * the same configuration. Each manager creates a session, stores an attribute and puts the
 * session. The test then polls the manager's statistics until its cleanup reports no entries, and
 * checks that the session and any file written for it are gone.
 */
package net.welvora.httpd.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.norvania.util.LogContext;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.Constants;

/** An expired session is gone after the cleanup cycle (the ini gives minutes; here milliseconds). */
class SessionManagerTest {

    @Test
    void expiredSessionGoneAfterCleanup(@TempDir Path tmp) throws Exception {
        Configuration cnf = Configuration.getConfig(Constants.AMODE_NORMAL, tmp + File.separator);
        // Timeout 300 and cleanup cycle 100, read as milliseconds here, should expire the session
        // within a few hundred milliseconds.
        cnf.lngSrvlSessionTimeout = 300;
        cnf.lngSrvlSessionCleanupCycle = 100;
        // Keeping the directory under the temp dir lets the test check the session file itself.
        cnf.strSrvlSessionDirectory = tmp.resolve("sessions").toString();
        SessionManager[] sms = { new MemorySessionManager(new LogContext(), cnf),
                new FileSessionManager(new LogContext(), cnf) };
        for (SessionManager sm : sms) {
            try {
                HttpSession_Impl hs = sm.createHttpSession(null);
                String id = hs.getId();
                hs.setAttribute("k", "v");
                sm.putHttpSession(hs);
                assertEquals("v", sm.getHttpSession(id).getAttribute("k"), sm.getClass().getName());
                File f = tmp.resolve("sessions").resolve(id).toFile();
                // True only for the file manager: it must write the session file, and the memory
                // manager must not.
                assertEquals(sm instanceof FileSessionManager, f.exists());
                // The 10 s deadline is only slack over the 300 ms timeout. If cleanup never runs,
                // the assertion on the next check fails and shows the statistics.
                long end = System.currentTimeMillis() + 10000;
                while (!sm.getStatistics().startsWith("Entries total: 0") && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                assertTrue(sm.getStatistics().startsWith("Entries total: 0"), sm.getStatistics());
                assertFalse(sm.isValid(id));
                assertNull(sm.getHttpSession(id));
                assertFalse(f.exists());
            } finally {
                // Sits in finally so a manager is disposed even when an assertion fails; the loop
                // still stops at that first failure.
                sm.dispose();
            }
        }
    }
}
