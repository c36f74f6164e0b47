/*
 * Starts a server process and checks connection handling from outside. Two requests on one
 * kept-alive socket must each get a full 200 answer and one access-log line, with no extra line
 * after the client closes, and a Connection: close request must end the exchange. A second test
 * edits the ini file so the server simulates overload and the main log keeps only the configured
 * types, then checks the 503 page and that no debug or warning lines appear. readOne frames
 * responses on an open socket by Content-Length, and linesAfter polls the access log, since a line
 * may be written after the response has been read.
 */
package net.welvora.httpd.main;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

/** Keep-alive, overload and the main log filter. */
class ConnectionTest {

    /**
     * Captures the decimal body length from the header, so readOne knows when an answer is
     * complete without waiting for the socket to close.
     */
    static final Pattern LENGTH = Pattern.compile("Content-Length: (\\d+)\r\n");

    /** Reads one response (header and Content-Length bytes) from a connection that stays open. */
    static String readOne(InputStream in) throws Exception {
        // Reads one byte at a time so it never takes bytes of a following response on the same
        // connection.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            String s = b.toString(ISO_8859_1);
            int h = s.indexOf("\r\n\r\n");
            Matcher m = LENGTH.matcher(s);
            // Complete once the blank line ending the header is found and the text holds at least
            // header end + 4 + length chars; e.g. a header ending at 100 with Content-Length 50
            // needs 154. ISO-8859-1 maps each byte to one char, so chars equal bytes.
            if (h >= 0 && m.find() && s.length() >= h + 4 + Integer.parseInt(m.group(1))) return s;
            int c = in.read();
            // On end of stream the partial text is returned unchanged, and the caller's assertion
            // then shows it.
            if (c < 0) return s;
            b.write(c);
        }
    }

    /** Waits (bounded) until a line of the access log contains the marker; returns all lines. */
    static List<String> linesAfter(Path log, String marker) throws Exception {
        // At most 100 tries 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            // A missing log counts as empty, since the server may not have created it yet.
            List<String> l = Files.exists(log) ? Files.readAllLines(log, ISO_8859_1) : List.of();
            if (l.stream().anyMatch(x -> x.contains(marker))) return l;
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the generic return type.
        return fail("no access-log line with " + marker);
    }

    @Test
    void keepAliveAnswersEachRequestAndLogsNoPhantom() throws Exception {
        try (ServerProcess s = new ServerProcess(ServerProcess.copyRunDir())) {
            String index = Files.readString(s.dir.resolve("www_root/htdocs/index.html"));
            Path log = s.dir.resolve("www_root/logs/access.log");
            s.get("/index.html", "User-Agent: before\r\n");
            linesAfter(log, "\"TEST ");    // the start-up self check
            // n is the line count once the warm-up request is logged; the three requests below
            // must add exactly three lines to it.
            int n = linesAfter(log, "before").size();

            try (Socket k = new Socket("127.0.0.1", s.port)) {
                k.setSoTimeout(20000);
                for (int i = 0; i < 2; i++) {
                    k.getOutputStream().write(("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: ka" + i + "\r\nConnection: keep-alive\r\n\r\n").getBytes(ISO_8859_1));
                    String r = readOne(k.getInputStream());
                    assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.contains("Connection: keep-alive\r\n") && r.endsWith(index), r);
                }
            }   // the client closes the kept-alive connection

            // Connection: close -> the server closes (send reads until the end of the stream)
            String r = s.get("/index.html", "Connection: close\r\nUser-Agent: after\r\n");
            assertTrue(r.contains("Connection: close\r\n") && r.endsWith(index), r);
            linesAfter(log, "after");
            // The pause gives any stray line from the closed keep-alive connection time to be
            // written before counting.
            Thread.sleep(300);
            List<String> lines = Files.readAllLines(log, ISO_8859_1);
            // Exactly n + 3: one line per keep-alive request and one for the close request, so no
            // phantom line for the closed connection.
            assertEquals(n + 3, lines.size(), String.join("\n", lines));
            for (int i = 0; i < 2; i++)     // each line logs its own request
                assertTrue(lines.get(n + i).endsWith("\"GET /index.html HTTP/1.1\" 200 " + index.length() + " - \"ka" + i + "\""), lines.get(n + i));
        }
    }

    @Test
    void overloadGets503AndMainLogKeepsConfiguredTypes() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        Files.writeString(ini, Files.readString(ini).replace("resolve_names=0", "resolve_names=0\nsimulate_overload=1\ninstance_maxwait=200")
                + "\n[LOGGING]\nlogfile_options=#H\nlogscrn_options=#H\n");
        try (ServerProcess s = new ServerProcess(dir)) {
            String r = s.get("/index.html", "User-Agent: overload\r\n");
            assertTrue(r.startsWith("HTTP/1.1 503 Service Unavailable"), r);
            assertTrue(ServerProcess.body(r).contains("<h1>503 Service Unavailable</h1>"), r);
        }
        String main = "";
        try (Stream<Path> files = Files.walk(dir.resolve("logfiles"))) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) main += Files.readString(p, ISO_8859_1);
        }
        assertTrue(main.contains(" # 'ZT-HTTP' WelvoRa::HTTPD 1.63"), main);
        assertTrue(main.contains(" H 'Httpd_Container' I:User-Agent: overload"), main);
        // "D" (debug) and "!" (the "System still busy ... sending 503" warning) are filtered out
        assertFalse(Pattern.compile("^\\S+ \\S+ [D!] ", Pattern.MULTILINE).matcher(main).find(), main);
    }
}
