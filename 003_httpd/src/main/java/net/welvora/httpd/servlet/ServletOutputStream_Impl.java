package net.welvora.httpd.servlet;

import de.norvania.io.ExtendedBufferedOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The servlet's output, written to the buffered response stream. Closing it
 * only flushes; the server closes the response stream itself.
 */

public class ServletOutputStream_Impl extends ServletOutputStream {

    private ExtendedBufferedOutputStream osResponse = null;

    public ServletOutputStream_Impl(ExtendedBufferedOutputStream osResponse) {
        this.osResponse = osResponse;
    }

    public void write(int i) throws IOException {
        osResponse.write(i);
    }

    public void write(byte[] b, int intOff, int intLen) throws IOException {
        osResponse.write(b, intOff, intLen);
    }

    public void flush() throws IOException {
        osResponse.flush();
    }

    public void close() throws IOException {
        flush();
    }
}
