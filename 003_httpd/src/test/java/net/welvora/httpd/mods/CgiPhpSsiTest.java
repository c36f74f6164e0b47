/*
 * Tests the CGI, PHP and SSI modules on scripts in a copied run folder through one shared server.
 * The CGI tests check the environment a script sees, header lines it passes through, a multi-line
 * POST body handed over whole, and error statuses for a timeout, a missing program and a script
 * with no output. The PHP test checks query and form decoding and the directory index. The SSI
 * tests check each directive's expansion, a counter that rises per request, escaping of echoed
 * values and a servlet included into a page.
 */
package net.welvora.httpd.mods;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

/** Mod_CGI, Mod_PHP (php-cgi) and Mod_SSI with the shipped working folder. */
class CgiPhpSsiTest {

    static ServerProcess srv;

    @BeforeAll
    static void start() throws Exception {
        java.nio.file.Path dir = ServerProcess.copyRunDir();
        // Written before the server starts: a script that exits without printing anything, which
        // must lead to a 500.
        Files.writeString(dir.resolve("www_root/htdocs/cgi-bin/silent.sh"), "exit 0\n"); // a CGI without output
        srv = new ServerProcess(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    static String post(String url, String type, String body) throws Exception {
        // Content-Length is body.length() in chars, which equals bytes only for single-byte text
        // such as the bodies these tests pass.
        return srv.send("POST " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    @Test
    void cgiGetsEnvironmentAndSendsItsHeaders() throws Exception {
        // Path info after the script name and an escaped ampersand in the query check that the URL
        // is split correctly and the query left undecoded.
        String r = srv.get("/cgi-bin/env.sh/extra/tail?a=1&b=x%26y", "");
        // Script-OK is not a standard reason phrase, so the status line must come from the
        // script's output.
        assertTrue(r.startsWith("HTTP/1.1 200 Script-OK"), r);
        assertTrue(r.contains("Content-Type: text/plain\r\n"), r);
        assertTrue(r.contains("X-Script: env.sh\r\n"), r);
        String b = ServerProcess.body(r);
        assertTrue(b.contains("REQUEST_METHOD=GET\n"), b);
        assertTrue(b.contains("QUERY_STRING=a=1&b=x%26y\n"), b); // raw, as the client sent it
        assertTrue(b.contains("PATH_INFO=/extra/tail\n"), b);
        assertTrue(b.contains("SCRIPT_NAME=/cgi-bin/env.sh\n"), b);
        assertTrue(b.contains("SERVER_PORT=" + srv.port + "\n"), b);
        assertTrue(b.contains("REMOTE_ADDR=127.0.0.1\n"), b);
        // A GET has no body, so the length is reported as 0 rather than left out.
        assertTrue(b.contains("CONTENT_LENGTH=0\n"), b);

        r = srv.get("/cgi-bin/redirect.sh", "");
        assertTrue(r.startsWith("HTTP/1.1 302"), r);
        assertTrue(r.contains("Location: http://127.0.0.1/index.html\r\n"), r);
    }

    @Test
    void cgiReadsMultiLinePostBodyWhole() throws Exception {
        // Mixed CRLF and LF line ends and an empty line inside check that the body is not split or
        // cut at a line end.
        String body = "line one\r\nline two\nline three\r\n\r\nlast";
        String b = ServerProcess.body(post("/cgi-bin/env.sh", "text/plain", body));
        assertTrue(b.contains("CONTENT_LENGTH=" + body.length() + "\n"), b);
        assertTrue(b.endsWith("BODY:\n" + body), b);
    }

    @Test
    void cgiTimeoutAndMissingProgramGiveErrorStatus() throws Exception {
        String r = srv.get("/cgi-bin/sleep.sh", ""); // runs past cgi_timeout=3
        assertTrue(r.startsWith("HTTP/1.1 408 Request Timeout"), r);
        long end = System.currentTimeMillis() + 10000;
        // Polls the server's child processes for up to ten seconds until no command line contains
        // sleep, proving the timed-out script was killed and not just abandoned.
        while (srv.process.descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("sleep"))) {
            assertTrue(System.currentTimeMillis() < end, "CGI process not killed");
            Thread.sleep(50);
        }

        r = srv.get("/missing-cgi/x.sh", "");
        // A path with no program behind it gives 500, as does the silent script below.
        assertTrue(r.startsWith("HTTP/1.1 500 Internal Server Error"), r);
        r = srv.get("/cgi-bin/silent.sh", "");
        assertTrue(r.startsWith("HTTP/1.1 500 Internal Server Error"), r);
    }

    @Test
    void phpRendersGetPostAndDirectoryIndex() throws Exception {
        String r = srv.get("/php/hello.php?name=x&b=x%26y", "");
        assertTrue(r.startsWith("HTTP/1.1 200"), r);
        assertTrue(r.contains("X-Powered-By-Test: php-cgi\r\n"), r);
        assertTrue(r.contains("Content-Type: text/html"), r);
        // The %26 in the query decodes to a literal &, so b arrives as x&y.
        assertEquals("Hello x b=x&y\n", ServerProcess.body(r));

        r = post("/php/hello.php", "application/x-www-form-urlencoded", "name=Jo+Doe&note=a%26b");
        // Form encoding turns + into a space and %26 into &.
        assertEquals("POST name=Jo Doe note=a&b\n", ServerProcess.body(r));

        assertEquals("PHP directory index\n", ServerProcess.body(srv.get("/php/", "")));
        // Without the trailing slash the directory index still runs through php-cgi, so its output
        // comes back.
        assertEquals("PHP directory index\n", ServerProcess.body(srv.get("/php", ""))); // run, not sent as source
    }

    @Test
    void ssiExpandsPage() throws Exception {
        String r = srv.get("/ssi/page.shtml", "");
        assertTrue(r.startsWith("HTTP/1.1 200 OK"), r);
        String b = ServerProcess.body(r);
        // Formats part.html's modification time as the page's flastmod is expected to show it, in
        // the JVM's default time zone.
        String mod = new SimpleDateFormat("dd.MM.yyyy").format(new Date(
                Files.getLastModifiedTime(srv.dir.resolve("www_root/htdocs/ssi/inc/part.html")).toMillis()));
        assertTrue(b.contains("<p>set: Hello SSI </p>"), b);
        assertTrue(b.contains("<p>name: /ssi/page.shtml </p>"), b);
        assertTrue(b.matches("(?s).*<p>date: \\d{4}-\\d\\d-\\d\\d </p>.*"), b);
        assertTrue(b.contains("<p>flastmod: " + mod + " </p>"), b);
        assertTrue(b.contains("<p>fsize: 12 </p>"), b);
        assertTrue(b.contains("<p>fhash: 3c75419adc1faeda6c12a525985a523a</p>"), b); // MD5 of PART-CONTENT
        assertTrue(b.contains("<p>virtual: PART-CONTENT</p>"), b);
        assertTrue(b.contains("<p>file: NESTED[PART-CONTENT]</p>"), b);
        assertTrue(b.contains("<p>cgi: REQUEST_METHOD=GET\n"), b); // no CGI header lines in the page
        assertTrue(b.contains("PATH_INFO=/ssi\n"), b);
        // The counter rises by one per request for the page, so the second fetch below must show
        // 2.
        assertTrue(b.contains("<p>counter: 1</p>"), b);
        // A directive that cannot be resolved puts the error text in its place instead of failing
        // the page.
        assertTrue(b.contains("<p>missing: [SSI directive failed]</p>"), b);
        assertTrue(ServerProcess.body(srv.get("/ssi/page.shtml", "")).contains("<p>counter: 2</p>"));

        // letters of a time format are text; an echoed query is escaped
        Files.writeString(srv.dir.resolve("www_root/htdocs/ssi/fmt.shtml"), "<!--#config timefmt=\"Tag %d, it's %Y\" -->"
                + "<!--#flastmod virtual=\"/ssi/inc/part.html\" -->|<!--#echo var=\"QUERY_STRING\" -->");
        // Quoted letters are literal text in SimpleDateFormat, mirroring Tag and it's in the
        // timefmt, and '' gives one apostrophe.
        mod = new SimpleDateFormat("'Tag' dd', it''s' yyyy").format(new Date(
                Files.getLastModifiedTime(srv.dir.resolve("www_root/htdocs/ssi/inc/part.html")).toMillis()));
        // The query x<y must be echoed HTML-escaped as x&lt;y, and the expected text has a space
        // after each expanded value.
        assertEquals(mod + " |x&lt;y ", ServerProcess.body(srv.get("/ssi/fmt.shtml?x<y", "")));
    }

    @Test
    void ssiExecSrvRunsServlet() throws Exception {
        String b = ServerProcess.body(srv.get("/ssi/servlet.shtml", ""));
        assertTrue(b.contains("<p>servlet: Output of forward/include value from class"), b);
        // The servlet sees its parameter and a request attribute marking the call as coming from
        // SSI.
        assertTrue(b.contains("<li>colour=blue<li>net.welvora.httpd.is_ssi_request=true"), b);
        // The page must continue after the servlet's output, so the include does not cut off the
        // rest.
        assertTrue(b.endsWith("</p>\n</body></html>\n"), b);
    }
}
