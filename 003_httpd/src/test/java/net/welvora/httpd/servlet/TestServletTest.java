/*
 * Drives a running server process over raw HTTP and checks the pages the test servlet writes for
 * each action. One shared server is started before all tests from a copied run directory, with an
 * added servlet entry for a class that does not exist and an SSI page that runs the servlet; it is
 * closed after all tests. Helpers send GET or POST requests as raw text, and find pulls a value
 * such as a session ID out of one response so it can be sent back in the next. Tests that need
 * another configuration start their own server on a fresh copy.
 */
package net.welvora.httpd.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.httpd.ServerProcess;

/** TestServlet's actions through the real server with the shipped [SERVLET_test] / [SERVLET_testurl]. */
class TestServletTest {

    /**
     * Shared by every test method; set in start and closed in stop.
     */
    static ServerProcess srv;

    @BeforeAll
    static void start() throws Exception {
        // Both edits are made before the ServerProcess is built on this directory, so the server
        // is created with them already in place.
        Path dir = ServerProcess.copyRunDir();
        // Maps /missing to a class that is not on the classpath; missingServletClassIsNotMapped
        // expects a 404 there.
        ServerProcess.append(dir.resolve("www_root/vhost.cfg"),
                "\n[SERVLET_missing]\nclass=net.welvora.NoSuchServlet\nurlpart=/missing\n");
        // The exec directive sits between two text lines so the SSI test can see exactly where the
        // servlet output lands.
        Files.writeString(dir.resolve("www_root/htdocs/srv.shtml"),
                "before\n<!--#exec srv=\"net.welvora.httpd.servlet.TestServlet\" action=\"list_servlet_ini\"-->\nafter\n");
        srv = new ServerProcess(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    static String get(ServerProcess s, String url, String headers) throws IOException {
        return s.get(url, headers);
    }

    static String post(ServerProcess s, String url, String headers, String type, String body) throws IOException {
        // Content-Length is the body's char count, which equals its byte count only for
        // single-byte text; the upload test therefore builds its request as bytes.
        return s.send("POST " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "Content-Type: " + type
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The response is the failure message, so a miss shows the whole page; group 1 is
        // returned, so every regex passed in needs one capture group.
        assertTrue(m.find(), text);
        return m.group(1);
    }

    @Test
    void listActionsShowRealValues() throws Exception {
        // %26, %25 and + decode to &, % and a space; the value is then HTML-escaped, so & shows as
        // &amp;, and parameters come out in name order (a, action, b), not in request order.
        String r = get(srv, "/test?action=list_parameters&a=x%26y%25z+w&b=1", "");
        assertTrue(r.startsWith("HTTP/1.1 200 OK"), r);
        assertTrue(r.contains("<li>a=x&amp;y%z w<li>action=list_parameters<li>b=1</pre>"), r);
        // UTF-8 escapes make one char; a Latin-1 escape stays one char too
        r = get(srv, "/test?action=list_parameters&c=caf%C3%A9&d=caf%E9", "");
        // Both values end as the same é, shown as &eacute;.
        assertTrue(r.contains("<li>c=caf&eacute;<li>d=caf&eacute;</pre>"), r);
        // Header names are listed in lower case.
        assertTrue(get(srv, "/test?action=list_headers", "X-Probe: p1\r\n").contains("<li>x-probe=p1"));
        r = get(srv, "/test?action=list_request_methods&q=1", "");
        assertTrue(r.contains("getQueryString() = action=list_request_methods&q=1<li>"), r);
        // The request URL is rebuilt from host and the server's port, without the query string.
        assertTrue(r.contains("getRequestURL() = http://127.0.0.1:" + srv.port + "/test<li>"), r);
        r = get(srv, "/test?action=list_context_methods", "");
        assertTrue(r.contains("getServerInfo() = WelvoRa::HTTPD 1.63"), r);
        assertTrue(get(srv, "/test?action=list_context_ini", "").contains("<li>context_greeting=hello context"));
        assertTrue(get(srv, "/test?action=list_servlet_ini", "").contains("<li>servlet_greeting=hello servlet"));
        r = get(srv, "/test?action=list_srv_attributes", "");
        // toRealPath resolves links in the temporary path, so the comparison holds however the
        // copy's path was given.
        assertTrue(r.contains("<li>zt_root=" + srv.dir.toRealPath() + "</pre>"), r);
    }

    /** test_sessions, store_sessiondata (POST), list_sessiondata; id by cookie on /test, in the URL on /testurl. */
    static String sessionFlow(ServerProcess s, boolean blnCookie) throws Exception {
        // The ID parsed from the creation page is the only link between the three requests: in
        // cookie mode it goes back as a Cookie header, otherwise it rides in the query string
        // before action. It is returned so callers can look for the session's file.
        String r = get(s, blnCookie ? "/test?action=test_sessions" : "/testurl?action=test_sessions", "");
        String id = find("A new session with ID '([^']+)' was created", r);
        String url, cookie = "";
        if (blnCookie) {
            assertTrue(r.contains("Set-Cookie: sessid=" + id + "; path=/\r\n"), r);
            url = "/test?action=";
            cookie = "Cookie: sessid=" + id + "\r\n";
        } else {
            // In URL mode no cookie may be set, and the page's own links must carry the ID
            // instead.
            assertFalse(r.contains("Set-Cookie: sessid="), r);
            assertTrue(r.contains("/testurl?action=store_sessiondata&sessid=" + id + "\""), r);
            url = "/testurl?sessid=" + id + "&action=";
        }
        r = post(s, url + "store_sessiondata", cookie, "application/x-www-form-urlencoded",
                "session_param=k1&session_value=v%261");
        assertTrue(r.contains("<li>k1 = v&1"), r);
        r = get(s, url + "list_sessiondata", cookie);
        assertTrue(r.contains("ID           : " + id), r);
        assertTrue(r.contains("<li>k1 = v&1"), r);
        assertTrue(r.contains(blnCookie ? "stored in Cookie" : "stored in URL"), r);
        return id;
    }

    @Test
    void sessionsKeepValuesByCookieAndByUrl() throws Exception {
        sessionFlow(srv, true);
        sessionFlow(srv, false);
        // a session the request itself created is the one getSession(false) returns later in that request
        String r = post(srv, "/test?action=store_sessiondata", "", "application/x-www-form-urlencoded",
                "session_param=k2&session_value=v2");
        // No session ID is sent, so the ID comes from this response; the cookie it sets and the
        // stored value must both belong to that one session.
        String id = find("ID           : (\\S+)", r);
        assertTrue(r.contains("Set-Cookie: sessid=" + id + "; path=/\r\n") && r.contains("<li>k2 = v2"), r);
        assertTrue(get(srv, "/test?action=list_sessiondata", "Cookie: sessid=" + id + "\r\n").contains("<li>k2 = v2"));
    }

    @Test
    void sessionsKeepValuesWithFileSessionManager() throws Exception {
        Path dir = ServerProcess.copyRunDir();
        Path ini = dir.resolve("zt_httpd.ini");
        // The two settings are inserted right after use_servlets=1, so this only takes effect if
        // that exact line is in the shipped ini.
        Files.writeString(ini, Files.readString(ini).replace("use_servlets=1", "use_servlets=1\n"
                + "sessionmanager=net.welvora.httpd.servlet.FileSessionManager\nsessiondirectory=sessions"));
        try (ServerProcess s = new ServerProcess(dir)) {
            String id1 = sessionFlow(s, true);
            String id2 = sessionFlow(s, false);
            // Each session, whether tracked by cookie or by URL, leaves a regular file named by
            // its ID in the sessions directory.
            assertTrue(Files.isRegularFile(dir.resolve("sessions").resolve(id1)));
            assertTrue(Files.isRegularFile(dir.resolve("sessions").resolve(id2)));
        }
    }

    @Test
    void cookieStoredAndListed() throws Exception {
        String r = post(srv, "/test?action=store_cookie", "", "application/x-www-form-urlencoded",
                "cookie_name=flavour&cookie_value=choc&cookie_age=&cookie_version=&cookie_comment=&cookie_domain="
                        + "&cookie_path=/");
        assertTrue(r.contains("Set-Cookie: flavour=choc; path=/\r\n"), r);
        // The name=value pair from Set-Cookie is sent back as the Cookie header.
        r = get(srv, "/test?action=list_cookies", "Cookie: " + find("Set-Cookie: (flavour=choc);", r) + "\r\n");
        assertTrue(r.contains("Name   : flavour\r\nValue  : choc"), r);
    }

    @Test
    void formPostAndChoice() throws Exception {
        assertTrue(get(srv, "/test?action=test_formpost", "").contains("<form action=\"/test?action=list_parameters\""));
        String r = post(srv, "/test?action=list_parameters", "", "application/x-www-form-urlencoded",
                "form_field_1=a%26b%25c&form_field_2=x+y");
        assertTrue(r.contains("<li>form_field_1=a&amp;b%c<li>form_field_2=x y</pre>"), r);
        assertTrue(get(srv, "/test?action=test_choice", "").contains("<option value=\"04\">Beer</option>"));
        // A repeated field name yields both values, in request order.
        r = post(srv, "/test?action=exec_choice", "", "application/x-www-form-urlencoded", "choice=02&choice=04");
        assertTrue(r.contains("You selected the following entries:\r\n<li>02<li>04</pre>"), r);
    }

    @Test
    void uploadStoresFileUnderBareNameAndReadsTextField() throws Exception {
        assertTrue(get(srv, "/test?action=test_formupload", "").contains("enctype=\"multipart/form-data\""));
        byte[] data = new byte[20000];
        // Every seventh byte is CR and every other eleventh byte LF, e.g. i=7 gives CR, i=11 LF
        // and i=77 CR, scattering line breaks through the file so any split on them would show up
        // as changed bytes; other bytes are the low byte of i.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? '\r' : i % 11 == 0 ? '\n' : i);
        // The filename carries backslashes and .. segments; only the last name, up.bin, is kept,
        // so the file lands directly in htdocs.
        String head = "--BB\r\nContent-Disposition: form-data; name=\"upload_file\"; filename=\"..\\\\x/../up.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--BB\r\nContent-Disposition: form-data; name=\"upload_text\"\r\n\r\nhi there\r\n--BB--\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // ISO-8859-1 maps each char to one byte, so body.size() counts the body's bytes exactly
        // for Content-Length.
        body.write(head.getBytes(StandardCharsets.ISO_8859_1));
        body.write(data);
        body.write(tail.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(("POST /test?action=exec_upload HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; "
                + "boundary=BB\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.writeTo(req);
        // Decoding the reply as ISO-8859-1 keeps every byte as exactly one char.
        String r = new String(srv.sendBytes(req.toByteArray()), StandardCharsets.ISO_8859_1);
        Path htdocs = srv.dir.resolve("www_root/htdocs");
        assertTrue(r.contains("Stored to HTDOCS (" + htdocs.toRealPath().resolve("up.bin") + ")"), r);
        assertTrue(r.contains("Param, Fieldname=upload_text, Value=hi there"), r);
        assertArrayEquals(data, Files.readAllBytes(htdocs.resolve("up.bin")));

        // truncated: the file part has no closing boundary; the parser's error ends the page, no hang
        String trunc = "--BB\r\nContent-Disposition: form-data; name=\"upload_file\"; filename=\"t.txt\"\r\n\r\nabc";
        r = post(srv, "/test?action=exec_upload", "", "multipart/form-data; boundary=BB", trunc);
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.contains("File=t.txt"), r);
        // Neither the store message nor the closing </pre> may appear, since the page stops at the
        // parse error.
        assertFalse(r.contains("Stored to HTDOCS") || r.contains("</pre>"), r);
    }

    @Test
    void redirectGives302WithLocation() throws Exception {
        assertTrue(get(srv, "/test?action=test_redirect", "").contains("<form action=\"/test?action=exec_redirect\""));
        String r = post(srv, "/test?action=exec_redirect", "", "application/x-www-form-urlencoded",
                "redirect_url=http%3A%2F%2Fexample.invalid%2Fx%3Fy%3D1");
        assertTrue(r.startsWith("HTTP/1.1 302 Found\r\n"), r);
        assertTrue(r.contains("Location: http://example.invalid/x?y=1\r\n"), r);
        // A path-only target is made absolute with the server's host and port.
        r = post(srv, "/test?action=exec_redirect", "", "application/x-www-form-urlencoded", "redirect_url=/index.html");
        assertTrue(r.contains("Location: http://127.0.0.1:" + srv.port + "/index.html\r\n"), r);
    }

    @Test
    void binaryImageBytesAndBigData() throws Exception {
        assertTrue(get(srv, "/test?action=test_binary", "").contains("<img src=\"/test?action=getimage\""));
        String r = get(srv, "/test?action=getimage", "");
        assertTrue(r.contains("Content-Type: image/jpeg\r\n"), r);
        assertArrayEquals(Files.readAllBytes(srv.dir.resolve("www_root/htdocs/testpic.jpg")),
                ServerProcess.body(r).getBytes(StandardCharsets.ISO_8859_1));
        // size=54321 yields exactly that many zero bytes.
        assertEquals(new String(new byte[54321], StandardCharsets.ISO_8859_1),
                ServerProcess.body(get(srv, "/test?action=send_bytes&size=54321", "")));
        r = ServerProcess.body(get(srv, "/test?action=test_bigdata", ""));
        // Only the first 300 chars are shown on failure, since the page runs past one million
        // chars.
        assertTrue(r.contains("\r\n1024 " + "A".repeat(1024) + "\r\n</pre>"), r.substring(0, 300));
        assertTrue(r.length() > 1024 * 1024, "" + r.length());
    }

    @Test
    void ssiServletOutputIsIncludedWithOneSessionCookie() throws Exception {
        String r = get(srv, "/srv.shtml", "");
        // The servlet output replaces the directive right after the before line, and the blank
        // line ending the response header comes just ahead of it.
        assertTrue(r.contains("\r\n\r\nbefore\nRequested Action=\"list_servlet_ini\""), r);
        assertTrue(r.contains("</table>\r\n\nafter"), r);
        // Splitting gives one more piece than there are matches, so length - 1 counts the session
        // cookie headers; exactly one is expected although the servlet runs inside the page.
        assertEquals(1, r.split("Set-Cookie: sessid=").length - 1, r);
    }

    @Test
    void missingServletClassIsNotMapped() throws Exception {
        // The unknown class yields 404, while /test still answers 200, so one bad servlet entry
        // leaves the others working.
        assertTrue(get(srv, "/missing", "").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(get(srv, "/test", "").startsWith("HTTP/1.1 200 OK"));
    }
}
