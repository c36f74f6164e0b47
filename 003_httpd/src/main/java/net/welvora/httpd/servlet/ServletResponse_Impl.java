/*
 * Adapts the response part of an IntermediateServletData to ServletResponse and writes through the
 * ExtendedBufferedOutputStream taken from resHTTP. It also registers itself as that stream's
 * callback. When the stream invokes flushBefore, the header lines from resHTTP are written
 * directly ahead of the buffered body, and the handler is then cleared so this happens only once.
 * The header setters and resetBuffer throw once the stream reports that it is committed, and the
 * body goes out through either getOutputStream or getWriter, not both.
 */
package net.welvora.httpd.servlet;

import de.norvania.io.ExtendedBufferedOutputStream;
import de.norvania.io.ExtendedBufferedOutputStreamCallback;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * Implement the servlet response object. Used to send the result to the output
 * stream.
 */

public class ServletResponse_Impl implements ServletResponse, ExtendedBufferedOutputStreamCallback {

    protected IntermediateServletData reqdat = null;

    /**
     * When false, flushBefore returns at once and this object stays registered as the handler.
     */
    protected boolean blnWriteHeader = false;

    private ExtendedBufferedOutputStream osResponse = null;

    private PrintWriter pwOut = null;

    private ServletOutputStream osOut = null;

    private Locale loc = Locale.getDefault();

    public ServletResponse_Impl(IntermediateServletData reqdat, boolean blnWriteHeader) {
        this.reqdat = reqdat;
        this.blnWriteHeader = blnWriteHeader;
        // The cast requires resHTTP.osResponse to be an ExtendedBufferedOutputStream; any other
        // stream type fails here with ClassCastException.
        this.osResponse = (ExtendedBufferedOutputStream) reqdat.resHTTP.osResponse;
        this.osResponse.setHandler(this);
    }

    /**
     * Shared guard for every call that would change header state or discard buffered data after it
     * has been sent.
     */
    protected void check_committed() {
        if (isCommitted()) {
            throw new IllegalStateException(osResponse.STACKTRACE_CLOSE);
        }
    }

    // ########################################################
    // # ExtendedBufferedOutputStreamCallback              ##
    // ########################################################

    public void flushBefore() {
        if (!blnWriteHeader) {
            return;
        }
        try {
            // Write the header directly, bypassing the buffer
            String[] strHeader = reqdat.resHTTP.getHeader();
            for (int i = 0; i < strHeader.length; i++) {
                osResponse.write_direct(strHeader[i].getBytes());
                reqdat.logContextGlobal.write("H O:" + strHeader[i]);
            }
        } catch (IOException ioex) {
            // What can we do
        }
        osResponse.setHandler(null);
    }

    // ########################################################
    // # ServletResponse                                   ##
    // ########################################################

    public void flushBuffer() throws IOException {
        // The writer and the stream are flushed first so their own buffered content reaches
        // osResponse before it flushes.
        if (pwOut != null) {
            pwOut.flush();
        }
        if (osOut != null) {
            osOut.flush();
        }
        osResponse.flush();
    }

    public int getBufferSize() {
        return osResponse.getBufferSize();
    }

    public String getCharacterEncoding() {
        // An empty encoding falls back to ISO-8859-1; this value also chooses the writer's
        // charset.
        if (reqdat.resHTTP.strContentEncoding.length() == 0) {
            // if nothing is set, we SHOULD use this:
            return "ISO-8859-1";
        }
        return reqdat.resHTTP.strContentEncoding;
    }

    public String getContentType() {
        if (reqdat.resHTTP.strContentType.length() == 0) {
            return null;
        }
        return reqdat.resHTTP.strContentType;
    }

    public Locale getLocale() {
        // TODO:set loc from request
        return loc;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (pwOut != null) {
            throw new IllegalStateException("Stream already grabbed as Writer");
        }
        if (osOut != null) {
            return osOut;
        }
        osOut = new ServletOutputStream_Impl(osResponse);
        return osOut;
    }

    public PrintWriter getWriter() throws IOException {
        if (osOut != null) {
            throw new IllegalStateException("Writer already grabbed as Stream");
        }
        if (pwOut != null) {
            return pwOut;
        }
        // The charset is fixed when the writer is first created, so a later setCharacterEncoding
        // does not change it; autoflush is off, so output stays buffered until flushed.
        pwOut = new PrintWriter(new OutputStreamWriter(osResponse, getCharacterEncoding()), false);
        return pwOut;
    }

    public boolean isCommitted() {
        return osResponse.isCommitted();
    }

    public void reset() {
        // resetBuffer runs first, so a committed response throws before resHTTP.init clears the
        // header state.
        resetBuffer();
        reqdat.resHTTP.init();
    }

    public void resetBuffer() {
        check_committed();
        osResponse.reset();
    }

    public void setBufferSize(int size) {
        // The buffer size may be changed only before any byte has been written; an IOException
        // from the stream is ignored.
        if (osResponse.hasWritten()) {
            throw new IllegalStateException("Data was already written");
        }
        try {
            osResponse.setBufferSize(size);
        } catch (IOException e) {
            // Not critical, we can continue
        }
    }

    public void setCharacterEncoding(String strEncoding) {
        check_committed();
        reqdat.resHTTP.strContentEncoding = strEncoding;
    }

    public void setContentLength(int length) {
        check_committed();
        reqdat.resHTTP.lngContentLength = length;
    }

    public void setContentType(String strType) {
        check_committed();
        reqdat.resHTTP.strContentType = strType;
    }

    public void setLocale(Locale locale) {
        check_committed();
        this.loc = locale;
    }
}
