package net.welvora.httpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts WelvoRa as the README does: a java process with a copy of 003_httpd/run as its
 * working directory and a free port as its only argument. Stops it with the shutdown file.
 */
public class ServerProcess implements AutoCloseable {

    public final Path dir;
    public final int port;
    public final Process process;

    public ServerProcess(Path dir) throws Exception {
        this(dir, freePort());
    }

    public ServerProcess(Path dir, int port) throws Exception {
        this.dir = dir;
        this.port = port;
        // Same JVM and classpath as the tests. stdout and stderr both go to console.out in the
        // working dir.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.welvora.httpd.main.WelvoRa", String.valueOf(port))
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.out").toFile()).start();
        // The constructor returns only once the port accepts connections, or throws after 30 s.
        waitForPort(port);
    }

    /** Copies the shipped working folder into a new temp dir, with a free LRWP port. */
    public static Path copyRunDir() throws IOException {
        // Resolved against the working dir of the test run.
        Path src = Paths.get("run").toAbsolutePath();
        Path dst = Files.createTempDirectory("welvora");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        Path ini = dst.resolve("zt_httpd.ini");
        // Gives each copy its own LRWP port. This only works while the ini has exactly
        // "lrwp_listen_port=8090".
        Files.writeString(ini, Files.readString(ini).replace("lrwp_listen_port=8090", "lrwp_listen_port=" + freePort()));
        return dst;
    }

    public static void append(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardOpenOption.APPEND);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed again before the port is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws Exception {
        // Retries every 100 ms. After 30 s the last connect error is thrown.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends a raw request and reads the whole answer until the server closes the connection. */
    public String send(String request) throws IOException {
        // ISO-8859-1 maps each byte to one char, so raw bytes survive both ways.
        return new String(sendBytes(request.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
    }

    public byte[] sendBytes(byte[] request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream os = s.getOutputStream();
            os.write(request);
            os.flush();
            InputStream is = s.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads until the server closes. A kept-alive connection ends only with the 20 s read
            // timeout.
            is.transferTo(baos);
            return baos.toByteArray();
        }
    }

    /** GET with the given extra header lines (each ending in \r\n). */
    public String get(String url, String headers) throws IOException {
        // The trailing "\r\n" closes the header block.
        return send("GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n");
    }

    public static String body(String response) {
        // Without a blank line, indexOf gives -1 and the result starts at index 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** Touches a watchdog file and waits for the process to exit; returns its exit code. */
    public int watchdog(String file) throws Exception {
        // createFile throws if the file is already there.
        Files.createFile(dir.resolve(file));
        if (!process.waitFor(30, TimeUnit.SECONDS)) throw new IllegalStateException("server did not exit");
        return process.exitValue();
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            // Deleted first so createFile cannot fail on a file left over from an earlier stop.
            Files.deleteIfExists(dir.resolve("shutdown"));
            Files.createFile(dir.resolve("shutdown"));
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
