/*
 * Starts one shared server from a fresh copy of the run folder for the class and checks static
 * serving: full bodies, byte ranges, a conditional 304, the directory index, 404 and 403 pages,
 * the redirect after path clean-up, the TEST method, the access and main logs, and a 400 when the
 * file module is not loaded. Expected bodies are compared with index.html read from disk, so the
 * checks don't depend on its content. The last test starts a server of its own because it edits
 * the ini file.
 */
package net.welvora.httpd.main;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

class StaticServingTest {

    /**
     * Shared by every test, opened in start and closed in stop, so a test must not change the
     * folder in ways the others would see.
     */
    static ServerProcess srv;
    static String index;

    @BeforeAll
    static void start() throws Exception {
        srv = new ServerProcess(ServerProcess.copyRunDir());
        index = Files.readString(srv.dir.resolve("www_root/htdocs/index.html"));
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    @Test
    void servesFileRangeAndNotModified() throws Exception {
        String r = srv.get("/index.html", "");
        assertTrue(r.startsWith("HTTP/1.1 200 OK"), r);
        assertTrue(r.contains("Content-Type: text/html\r\n"), r);
        // Char count equals byte count only while index.html is single-byte text.
        assertTrue(r.contains("Content-Length: " + index.length() + "\r\n"), r);
        assertEquals(index, ServerProcess.body(r));

        r = srv.get("/index.html", "Range: bytes=0-9\r\n");
        assertTrue(r.startsWith("HTTP/1.1 206"), r);
        // The range is inclusive, so ten bytes: for a 120-byte file the header reads bytes 0-9/120
        // and the body is substring(0, 10).
        assertTrue(r.contains("Content-Range: bytes 0-9/" + index.length() + "\r\n"), r);
        assertEquals(index.substring(0, 10), ServerProcess.body(r));
        // the last 5 bytes, and the first byte alone
        r = srv.get("/index.html", "Range: bytes=-5\r\n");
        // A suffix range of -5 means the last five bytes; for 120 bytes that is 115-119.
        assertTrue(r.contains("Content-Range: bytes " + (index.length() - 5) + "-" + (index.length() - 1) + "/"), r);
        assertEquals(index.substring(index.length() - 5), ServerProcess.body(r));
        assertEquals(index.substring(0, 1), ServerProcess.body(srv.get("/index.html", "Range: bytes=0-0\r\n")));

        // The date lies far after the file's modification time, so the server must answer 304 with
        // an empty body.
        r = srv.get("/index.html", "If-Modified-Since: Fri, 01 Jan 2100 00:00:00 GMT\r\n");
        assertTrue(r.startsWith("HTTP/1.1 304"), r);
        assertEquals("", ServerProcess.body(r));
    }

    @Test
    void directoryIndexAndNotFound() throws Exception {
        assertEquals(index, ServerProcess.body(srv.get("/", "")));
        String r = srv.get("/missing.html", "");
        assertTrue(r.startsWith("HTTP/1.1 404 Not Found"), r);
        assertTrue(ServerProcess.body(r).contains("<h1>404 Not Found</h1>"), r);
        r = srv.get("/gzip/", ""); // a directory without an index file: one 403, nothing else
        assertTrue(r.startsWith("HTTP/1.1 403 Forbidden"), r);
        // Skipping the first char, any further status line would mean a second response followed
        // the 403.
        assertFalse(r.substring(1).contains("HTTP/1.1"), r);
    }

    @Test
    void cleanupRedirectsToCleanURL() throws Exception {
        String r = srv.get("/a/../index.html", "");
        assertTrue(r.startsWith("HTTP/1.1 302"), r);
        // The /a/.. segment collapses to /index.html, and the server redirects to the clean path
        // instead of serving the file.
        assertTrue(r.contains("Location: http://127.0.0.1/index.html\r\n"), r);
        assertEquals(index, ServerProcess.body(srv.get("/index.html", "")));
    }

    @Test
    void testMethodAndLogs() throws Exception {
        assertEquals("OK\r\n", srv.send("TEST / HTTP/1.0\r\n\r\n"));
        srv.get("/index.html", "User-Agent: logcheck\r\n");
        Path access = srv.dir.resolve("www_root/logs/access.log");
        String log = "";
        // Polls up to 50 times, 100 ms apart, since the access-log line may be written after the
        // response.
        for (int i = 0; i < 50 && !log.contains("logcheck"); i++) {
            Thread.sleep(100);
            log = Files.exists(access) ? Files.readString(access) : "";
        }
        assertTrue(log.contains("\"GET /index.html HTTP/1.1\" 200 " + index.length()), log);
        try (var files = Files.walk(srv.dir.resolve("logfiles"))) {
            String main = files.filter(Files::isRegularFile).map(p -> {
                // An unreadable file adds an empty string, so one bad file does not stop the
                // search.
                try { return Files.readString(p); } catch (Exception e) { return ""; }
            }).reduce("", String::concat);
            assertTrue(main.contains("Starting Sessionmanager net.welvora.httpd.servlet.MemorySessionManager"), main);
        }
    }

    @Test
    void requestNoModuleAnswersGets400() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        // Removes each load_mod line for the file response module, so no module answers the
        // request and the server replies 400.
        Files.writeString(ini, Files.readString(ini).replaceAll("load_mod=net.welvora.httpd.mods.Mod_File_Response.*\n", ""));
        try (ServerProcess s = new ServerProcess(dir)) {
            String r = s.get("/index.html", "");
            assertTrue(r.startsWith("HTTP/1.1 400 Bad Request"), r);
            assertTrue(ServerProcess.body(r).contains("<h1>400 Bad Request</h1>"), r);
        }
    }
}
