package net.welvora.httpd.main;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.welvora.httpd.ServerProcess;

/** LRWP peers, CGI timeouts and the restart/fullrestart watchdog files, on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchdogTest {

    static ServerProcess srv;
    static int lrwpPort;

    @BeforeAll
    static void start() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        Files.writeString(ini, Files.readString(ini).replace("semaphorecheck=2", "semaphorecheck=0"));
        // Reads back the port copyRunDir wrote.
        Matcher m = Pattern.compile("lrwp_listen_port=(\\d+)").matcher(Files.readString(ini));
        assertTrue(m.find());
        lrwpPort = Integer.parseInt(m.group(1));
        // a vhost of its own, so the shipped [MOD_CGI] settings don't matter: a CGI that outlives cgi_timeout
        Files.createDirectories(dir.resolve("www_root/cgi"));
        // Maps /slow to a 30 s sleep with cgi_timeout=1 on the vhost cgi.test.
        Files.writeString(dir.resolve("www_root/cgi/vhost.cfg"), "[VHOST]\nserver_name=cgi.test\nextends=@default@\n"
                + "[MOD_CGI]\nenabled=1\ncgi_handler=/slow,/bin/sleep 30\ncgi_timeout=1\n");
        srv = new ServerProcess(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    /** An LRWP/1.0 peer as Mod_LRWP.login reads it: application 0xFF vhost 0xFF filter 0xFF (empty vhost = any). */
    static Socket peer(String app) throws IOException {
        Socket s = new Socket("127.0.0.1", lrwpPort);
        s.setSoTimeout(20000);
        // Three 0xFF-separated fields: application, then empty vhost and filter.
        s.getOutputStream().write((app + "\u00ff\u00ff\u00ff").getBytes(ISO_8859_1));
        // Login is acknowledged by exactly "OK".
        assertEquals("OK", new String(s.getInputStream().readNBytes(2), ISO_8859_1));
        return s;
    }

    /** Reads one request (9-digit length + KEY=VALUE\0 environment, 9-digit length + POST data). */
    static String request(Socket s) throws IOException {
        InputStream is = s.getInputStream();
        // Each length is 9 decimal digits, so "000000012" is followed by 12 bytes.
        String env = new String(is.readNBytes(Integer.parseInt(new String(is.readNBytes(9), ISO_8859_1))), ISO_8859_1);
        String post = new String(is.readNBytes(Integer.parseInt(new String(is.readNBytes(9), ISO_8859_1))), ISO_8859_1);
        return env + "\nPOST:" + post;
    }

    /** Answers with 9-digit length + CGI output. */
    static void answer(Socket s, String body) throws IOException {
        String out = "Content-Type: text/plain\r\n\r\n" + body;
        // %09d zero-pads; 30 gives "000000030". The length is in chars, which equal bytes under
        // ISO-8859-1.
        s.getOutputStream().write((String.format("%09d", out.length()) + out).getBytes(ISO_8859_1));
    }

    static CompletableFuture<String> async(String req) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return srv.send(req);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    static final String GET = "GET /app HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";

    /** The CGI is killed after cgi_timeout (1 s) instead of running its 30 s. */
    static void cgiTimesOut() throws IOException {
        long t = System.nanoTime();
        srv.send("GET /slow HTTP/1.1\r\nHost: cgi.test\r\n\r\n");
        // Ten seconds is well below the 30 s sleep, so a pass means the CGI was cut off.
        assertTrue(System.nanoTime() - t < TimeUnit.SECONDS.toNanos(10), "CGI was not timed out");
    }

    @Test
    @Order(1)
    void peerAnswersAndBusyPeerGets408() throws Exception {
        try (Socket p = peer("/app")) {
            // Sent asynchronously because the server answers only after the peer replies.
            CompletableFuture<String> f = async("POST /app HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 3\r\n\r\na=1");
            String req = request(p);
            assertTrue(req.contains("REQUEST_METHOD=POST\0") && req.contains("REQUEST_URI=/app\0"), req);
            assertTrue(req.endsWith("POST:a=1"), req);
            answer(p, "from peer");
            String r = f.get(20, TimeUnit.SECONDS);
            assertTrue(r.startsWith("HTTP/1.1 200"), r);
            assertEquals("from peer", ServerProcess.body(r));

            // the peer is free again; while it holds the next request, another one gets 408
            f = async(GET);
            request(p);
            // The only peer still holds a request, so this one must get 408 instead of waiting.
            r = srv.send(GET);
            assertTrue(r.startsWith("HTTP/1.1 408"), r);
            answer(p, "late");
            assertEquals("late", ServerProcess.body(f.get(20, TimeUnit.SECONDS)));
        }
        // a peer that has gone after its login: 500 for the request it got, then it is not picked again
        peer("/gone").close();
        // This peer logged in and closed at once: the first request sees the dead socket and gets
        // 500, then the peer is dropped and the next gets 404.
        String r = srv.send("GET /gone HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.1 500"), r);
        r = srv.send("GET /gone HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.1 404"), r);
        cgiTimesOut();
    }

    @Test
    @Order(2)
    void restartBringsBackPeersAndCgiTimeouts() throws Exception {
        Path dump = srv.dir.resolve("status.dump");
        Files.deleteIfExists(dump);
        Files.createFile(srv.dir.resolve("restart"));
        // Waits up to 10 s for the server to take the restart file away.
        for (int i = 0; i < 100 && Files.exists(srv.dir.resolve("restart")); i++) Thread.sleep(100);
        // only the watchdog started by the re-init answers the status file
        Files.createFile(srv.dir.resolve("status"));
        for (int i = 0; i < 200 && !Files.exists(dump); i++) Thread.sleep(100);
        assertTrue(Files.exists(dump), "server did not come back");

        try (Socket p = peer("/app")) {
            CompletableFuture<String> f = async(GET);
            request(p);
            answer(p, "after restart");
            String r = f.get(20, TimeUnit.SECONDS);
            assertTrue(r.startsWith("HTTP/1.1 200"), r);
            assertEquals("after restart", ServerProcess.body(r));
        }
        cgiTimesOut();
    }

    @Test
    @Order(3)
    void fullrestartExits50() throws Exception {
        // 50 is the exit code expected after a fullrestart.
        assertEquals(50, srv.watchdog("fullrestart"));
    }
}
