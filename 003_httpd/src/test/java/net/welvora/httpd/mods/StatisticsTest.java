/*
 * Checks the statistics module end to end on one server: two requests, one for a second virtual
 * host, are counted, the statistics page renders, a status file makes the server write
 * status.dump, and a shutdown through the watchdog writes global and per-vhost checkpoint and text
 * files. Those files are read only after the server has stopped.
 */
package net.welvora.httpd.mods;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

class StatisticsTest {

    /** The one checkpoint file of the day (YYYYMMDD + ext) in dir. */
    static String checkpoint(Path dir, String ext) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // Takes the first file named with eight digits and the extension; orElseThrow fails
            // the test if there is none.
            Path p = s.filter(f -> f.getFileName().toString().matches("\\d{8}\\." + ext)).findFirst().orElseThrow();
            return Files.readString(p);
        }
    }

    @Test
    void statusDumpAndCheckpointsAtShutdown() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        Files.writeString(ini, Files.readString(ini).replace("semaphorecheck=2", "semaphorecheck=0"));
        try (ServerProcess s = new ServerProcess(dir)) {
            assertTrue(s.get("/index.html", "").startsWith("HTTP/1.1 200"));
            assertTrue(s.send("GET / HTTP/1.1\r\nHost: www.a.test\r\n\r\n").startsWith("HTTP/1.1 200"));
            String r = s.get("/statistics/", "");
            assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("<title>Usage statistics</title>"), r);

            Path dump = dir.resolve("status.dump");
            // Creating the status file asks the server to write status.dump; the loop waits up to
            // ten seconds for its closing [END] marker so a partly written dump is not checked.
            Files.createFile(dir.resolve("status"));
            String st = "";
            for (int i = 0; i < 100 && !st.contains("[END]"); i++) {
                Thread.sleep(100);
                st = Files.exists(dump) ? Files.readString(dump) : "";
            }
            assertTrue(st.startsWith("[01/") && st.contains(" idle Used "), st);
            assertTrue(st.contains("\nMax instances used: "), st);
            assertTrue(st.contains("\nNumber of virtual hosts: 2\n"), st);
            assertTrue(st.contains("\nGlobal statistics\n"), st);
            assertTrue(st.contains("\nVHosts covered: www.a.test \n"), st);
            assertTrue(st.contains("\nwww.a.test 1 "), st);

            // The shutdown must exit with code 0 before the checkpoint files are read.
            assertEquals(0, s.watchdog("shutdown"));
        }
        assertTrue(checkpoint(dir.resolve("statistics"), "chk").startsWith("cp100\n"));
        assertTrue(checkpoint(dir.resolve("statistics"), "txt").contains("Requests served   : "));
        assertTrue(checkpoint(dir.resolve("www_root/statistics"), "chk").startsWith("cp101\n"));
        // In the checkpoint the host name and its request count are separated by NUL characters.
        assertTrue(checkpoint(dir.resolve("www_root/a/statistics"), "chk").contains("\nwww.a.test\0" + "1\0"));
        assertTrue(checkpoint(dir.resolve("www_root/a/statistics"), "txt").contains("\nwww.a.test 1 "));
    }
}
