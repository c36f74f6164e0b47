/*
 * Exercises request modules set up in the shipped run folder through one shared server: basic
 * authentication with the combined access-log format, URL redirects and aliases, rule scripting,
 * language selection by header, cookie and fallback, gzip from memory and through a disk cache,
 * and path clean-up. Expected bodies are read from the files on disk at start-up. accessLine polls
 * the access log for a marker sent as User-Agent so one request's line can be picked out. A test
 * that changes configuration before start-up uses its own copy of the run folder and its own
 * server.
 */
package net.welvora.httpd.mods;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static net.welvora.httpd.ServerProcess.body;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

/** Request modules of the shipped working folder: auth, URL transform, scripting, language, gzip, clean-up. */
class RequestModulesTest {

    static ServerProcess srv;
    static Path htdocs;
    /**
     * Read once at start-up: the default page, its de variant, and a file outside htdocs that is
     * reached only through aliases and rules.
     */
    static String index, de, outside;

    @BeforeAll
    static void start() throws Exception {
        srv = new ServerProcess(ServerProcess.copyRunDir());
        htdocs = srv.dir.resolve("www_root/htdocs");
        index = Files.readString(htdocs.resolve("index.html"));
        de = Files.readString(htdocs.resolve("index.html.de"));
        outside = Files.readString(srv.dir.resolve("www_root/outside/outside.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    /** Waits (bounded) for the access-log line that contains the marker. */
    static String accessLine(String marker) throws Exception {
        Path log = srv.dir.resolve("www_root/logs/access.log");
        // Up to 100 tries 50 ms apart; the first line containing the marker is returned.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(log))
                for (String l : Files.readAllLines(log, ISO_8859_1)) if (l.contains(marker)) return l;
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the generic return type.
        return fail("no access-log line with " + marker);
    }

    static String basic(String userPass) {
        // Credentials are UTF-8 encoded before Base64, so a non-ASCII name is sent as multi-byte
        // sequences.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(UTF_8)) + "\r\n";
    }

    @Test
    void basicAuthAndCombinedAccessLog() throws Exception {
        String r = srv.get("/private/secret.html", "");
        assertTrue(r.startsWith("HTTP/1.1 401 Unauthorized"), r);
        // The realm echoes the requested path, and the header name's case is checked exactly as
        // the server writes it.
        assertTrue(r.contains("WWW-authenticate: Basic realm=\"/private/secret.html\"\r\n"), r);
        assertTrue(srv.get("/private/secret.html", basic("alice:wrong")).startsWith("HTTP/1.1 401"));

        r = srv.get("/private/secret.html", basic("alice:wonderland") + "Referer: http://ref.test/\r\nUser-Agent: auth-ok\r\n");
        assertTrue(r.startsWith("HTTP/1.1 200 OK"), r);
        String line = accessLine("auth-ok");
        // Combined format: client address, identity as -, user, bracketed time with zone offset,
        // request line, status, body bytes, referer and user agent.
        assertTrue(line.matches("127\\.0\\.0\\.1 - alice \\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [-+]\\d{4}\\] "
                + "\"GET /private/secret.html HTTP/1.1\" 200 " + body(r).length() + " \"http://ref.test/\" \"auth-ok\""), line);

        // the include file's user; non-ASCII name and password
        r = srv.get("/members/", basic("jörg:pässwort"));
        assertTrue(r.startsWith("HTTP/1.1 200 OK"), r);
        // a second user for the same prefix gets in too
        Files.writeString(srv.dir.resolve("www_root/auth_include.txt"), "/members/,anna,x\n", StandardOpenOption.APPEND);
        // The line appended while the server runs must take effect without a restart.
        assertTrue(srv.get("/members/", basic("anna:x")).startsWith("HTTP/1.1 200 OK"));
        // a non-ASCII byte in the credentials is refused with 401 (needs the library's base64 fix)
        r = srv.send("GET /members/ HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Basic j\u00f6rg\r\n\r\n");
        // Raw non-Base64 bytes in the header must lead to 401 rather than an error.
        assertTrue(r.startsWith("HTTP/1.1 401"), r);
    }

    @Test
    void urlTransform() throws Exception {
        String r = srv.get("/old/page.html", "");
        assertTrue(r.startsWith("HTTP/1.1 302"), r);
        // The redirect target carries an explicit :8080 from the configuration, not the test
        // server's port.
        assertTrue(r.contains("Location: http://127.0.0.1:8080/index.html\r\n"), r);
        assertEquals(index, body(srv.get("/alias/index.html", "")));
        // The alias maps a URL prefix onto the folder outside htdocs.
        assertEquals(outside, body(srv.get("/outside/outside.txt", "")));
    }

    @Test
    void ruleScripting() throws Exception {
        assertTrue(srv.get("/rules/gone/x.html", "").startsWith("HTTP/1.1 410 Gone"));
        String r = srv.get("/index.html", "X-Rule: on\r\n");
        // The scripted header appears only when the request carries X-Rule: on, and the body stays
        // unchanged.
        assertTrue(r.contains("X-Scripted: 127.0.0.1\r\n") && body(r).equals(index), r);
        assertFalse(srv.get("/index.html", "X-Rule: off\r\n").contains("X-Scripted"));
        r = srv.get("/rules/moved", "");
        assertTrue(r.startsWith("HTTP/1.1 302") && r.contains("Location: http://127.0.0.1/index.html\r\n"), r);
        assertEquals(index, body(srv.get("/rules/virtual", "")));
        assertEquals(outside, body(srv.get("/rules/file", "")));
        assertEquals(outside, body(srv.get("/outside.txt", "")));
        // A rule maps /small.txt onto the file under gzip/.
        assertEquals(Files.readString(htdocs.resolve("gzip/small.txt")), body(srv.get("/small.txt", "")));
    }

    @Test
    void languageCookieAndContentSelection() throws Exception {
        assertEquals(de, body(srv.get("/", "Accept-Language: de\r\n")));
        assertEquals(index, body(srv.get("/", "")));    // priority=en when no Accept-Language
        String r = srv.get("/?setlang=de", "");
        // Choosing the language by query sets a persistent cookie and serves the de body in the
        // same answer.
        assertTrue(r.contains("Set-Cookie: setlang=de; expires=") && r.contains("; path=/\r\n") && body(r).equals(de), r);
        assertEquals(de, body(srv.get("/", "Cookie: setlang=de\r\n")));
        r = srv.get("/?setlang=reset", "Cookie: setlang=de\r\n");
        // reset clears the cookie by giving it an expiry at the epoch, and the default page comes
        // back.
        assertTrue(r.contains("Set-Cookie: setlang=;expires=Thu, 01 Jan 1970 00:00:00 GMT;") && body(r).equals(index), r);

        // fallback: the suffix tried last, in place of the plain file
        Path dir = ServerProcess.copyRunDir();
        Path cfg = dir.resolve("www_root/vhost.cfg");
        // Adds fallback=de after priority=en in a fresh copy, so with no Accept-Language the de
        // file is served.
        Files.writeString(cfg, Files.readString(cfg).replace("priority=en", "priority=en\nfallback=de"));
        try (ServerProcess s = new ServerProcess(dir)) {
            assertEquals(de, body(s.get("/", "")));
        }
    }

    @Test
    void gzipInMemoryAndThroughDiskCache() throws Exception {
        for (String name : new String[] {"small.txt", "big.txt"}) {
            byte[] file = Files.readAllBytes(htdocs.resolve("gzip/" + name));
            // Raw bytes are needed because the body is compressed binary; the marker in User-Agent
            // ties the response to its log line.
            byte[] r = srv.sendBytes(("GET /gzip/" + name + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept-Encoding: gzip\r\nUser-Agent: gz-"
                    + name + "\r\n\r\n").getBytes(ISO_8859_1));
            String head = new String(r, ISO_8859_1);
            // With ISO-8859-1 each byte maps to one char, so the header's char length is its byte
            // offset in r.
            head = head.substring(0, head.indexOf("\r\n\r\n") + 4);
            byte[] gz = Arrays.copyOfRange(r, head.length(), r.length);
            // Content-Length must count the compressed bytes.
            assertTrue(head.contains("Content-Encoding: gzip\r\n") && head.contains("Content-Length: " + gz.length + "\r\n"), head);
            assertArrayEquals(file, new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes());
            String line = accessLine("gz-" + name);
            // The access log must record the compressed size, not the file size.
            assertTrue(line.contains(" 200 " + gz.length + " "), line);
            if (name.equals("big.txt")) {
                byte[] cache = Files.readAllBytes(srv.dir.resolve("www_root/tempfiles/cached/gzip/big.txt"));
                // For big.txt the compressed bytes must match the end of the cached file, so any
                // bytes before them in the cache are allowed.
                assertArrayEquals(gz, Arrays.copyOfRange(cache, cache.length - gz.length, cache.length));
            }
        }
        String r = srv.get("/gzip/big.txt", "");
        // Without Accept-Encoding the same file comes back plain, not from the gzip cache.
        assertFalse(r.contains("Content-Encoding"), r);
        assertEquals(Files.readString(htdocs.resolve("gzip/big.txt")), body(r));
    }

    @Test
    void cleanupReducesTrailingDotDot() throws Exception {
        // needs the library's HelperPath.pathFixup fix for a trailing "/.."
        String r = srv.get("/gzip/..", "");
        // A trailing /.. is reduced to its parent, here the root, and the client is redirected
        // there.
        assertTrue(r.startsWith("HTTP/1.1 302") && r.contains("Location: http://127.0.0.1/\r\n"), r);
    }
}
