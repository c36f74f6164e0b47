/*
 * Forwards reads to the connection's CRLFInputStream. Because close is not overridden, it keeps
 * the inherited no-op close, and the connection stays open.
 */
package net.welvora.httpd.servlet;

import de.norvania.io.CRLFInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * The request body, read from the connection's stream. Closing it leaves
 * the connection open.
 */

public class ServletInputStream_Impl extends ServletInputStream {

    private CRLFInputStream isRequest = null;

    public ServletInputStream_Impl(CRLFInputStream isRequest) {
        this.isRequest = isRequest;
    }

    public int read() throws IOException {
        return isRequest.read();
    }

    public int read(byte[] b, int intOff, int intLen) throws IOException {
        return isRequest.read(b, intOff, intLen);
    }

    public int available() throws IOException {
        return isRequest.available();
    }
}
