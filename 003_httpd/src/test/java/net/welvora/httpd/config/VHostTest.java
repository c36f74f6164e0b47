/*
 * Runs the server as a separate process on a copy of the run folder. It checks that the Host
 * header selects the virtual host regardless of case and port, and that unknown names fall back to
 * the default pages. It also checks that a reload file makes a changed vhost.cfg take effect.
 */
package net.welvora.httpd.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

class VHostTest {

    /**
     * Fetches / for the given host name, asserts status 200 and returns only the body.
     */
    static String get(ServerProcess s, String host) throws Exception {
        String r = s.send("GET / HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.1 200"), r);
        return ServerProcess.body(r);
    }

    @Test
    void hostSelectsVhostAndReloadPicksUpChangedFile() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        Files.writeString(ini, Files.readString(ini).replace("semaphorecheck=2", "semaphorecheck=0"));
        String def = Files.readString(dir.resolve("www_root/htdocs/index.html"));
        String a = Files.readString(dir.resolve("www_root/a/htdocs/index.html"));
        assertNotEquals(def, a);
        try (ServerProcess s = new ServerProcess(dir)) {
            assertEquals(a, get(s, "WWW.A.test:" + s.port));
            assertEquals(def, get(s, "unknown.test"));
            assertEquals(def, get(s, "www.b.test"));

            ServerProcess.append(dir.resolve("www_root/a/vhost.cfg"), "\n[VHOST]\nserver_name=www.b.test\n");
            Files.createFile(dir.resolve("reload"));
            String b = def;
            for (int i = 0; i < 100 && b.equals(def); i++) {
                Thread.sleep(100);
                b = get(s, "www.b.test");
            }
            assertEquals(a, b);
            assertEquals(a, get(s, "www.a.test"));
        }
    }
}
