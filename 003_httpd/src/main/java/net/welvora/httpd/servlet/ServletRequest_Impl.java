/*
 * Adapts the parsed HTTP request held in an IntermediateServletData to the ServletRequest
 * interface. Most getters read straight from its reqHTTP and imd parts, and attributes live in its
 * shared hshRequestAttribs table. The constructor builds the parameter table once, from the query
 * string plus a form-encoded POST body when one qualifies, so in that case the body bytes are
 * consumed before any servlet code runs. The body is read either through getInputStream or through
 * getReader: whichever is chosen first is cached, and the other then throws. setCharacterEncoding
 * has an effect only if it is called before the first getReader.
 */
package net.welvora.httpd.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

import net.welvora.httpd.util.Helper;

/**
 * Implements a servlet request object.
 * <pre>
 * Grabs the required values from the global_data instance.
 * Parses all values required to fill the the query param table
 * </pre>
 */

public class ServletRequest_Impl implements ServletRequest {

    protected ServletContext_Impl srvlContext = null;

    /**
     * Per-request data shared with the rest of the server; attribute changes go into its
     * hshRequestAttribs, not into this object.
     */
    protected IntermediateServletData reqdat = null;

    /**
     * Maps each parameter name to a String[] of values; it is filled once by loadQueryData and
     * never changed afterwards.
     */
    private Hashtable hshQueryParams = null;

    /**
     * Only one of brInput and isInput is ever set, because each getter refuses to work once the
     * other is set.
     */
    private BufferedReader brInput = null;

    private ServletInputStream isInput = null;

    /**
     * May be null
     */
    private String strForcedCharset = null;

    /**
     * Parameters are parsed eagerly here, so a qualifying POST body is read from the request
     * stream during construction.
     */
    public ServletRequest_Impl(IntermediateServletData reqdat) {
        this.reqdat = reqdat;
        loadQueryData();
    }

    public Object getAttribute(String strName) {
        return reqdat.hshRequestAttribs.get(strName);
    }

    public Enumeration getAttributeNames() {
        return reqdat.hshRequestAttribs.keys();
    }

    /**
     * Example: "text/html; Charset=\"UTF-8\"; x=1" is searched in lowercase, the text after
     * "charset=" is cut at ';' to "\"UTF-8\"", then trimmed and unquoted to UTF-8. Returns ""
     * rather than null when no charset is present.
     */
    public String getCharacterEncoding() {
        String strType = reqdat.reqHTTP.strContentType;
        int p = strType.toLowerCase().indexOf("charset=");
        if (p != -1) {
            String strEnc = strType.substring(p + 8);
            int e = strEnc.indexOf(';');
            if (e != -1) {
                strEnc = strEnc.substring(0, e);
            }
            strEnc = strEnc.trim();
            // The length check keeps a lone quote character from being stripped into an invalid
            // range.
            if ((strEnc.length() > 1) && strEnc.startsWith("\"") && strEnc.endsWith("\"")) {
                strEnc = strEnc.substring(1, strEnc.length() - 1);
            }
            return strEnc;
        }
        return "";
    }

    public int getContentLength() {
        return (int) reqdat.reqHTTP.lngContentLength;
    }

    public String getContentType() {
        return reqdat.reqHTTP.strContentType;
    }

    public ServletInputStream getInputStream() throws IOException {
        if (brInput != null) {
            throw new IllegalStateException("Stream already got as reader");
        }
        if (isInput != null) {
            return isInput;
        }
        // The stream wraps the same crlfisRequest that getReader and loadQueryData read from.
        isInput = new ServletInputStream_Impl(reqdat.reqHTTP.crlfisRequest);
        return isInput;
    }

    public String getLocalAddr() {
        return reqdat.imd.strLocalServerAddress;
    }

    public Locale getLocale() {
        // Only the first Accept-Language token is used; an empty list gives the JVM default
        // locale.
        if (reqdat.reqHTTP.qrAccept_Language.length == 0) {
            return Locale.getDefault();
        }
        String strLocale = reqdat.reqHTTP.qrAccept_Language[0].strToken;
        // we need de-DE as example
        if (strLocale.length() == 2) {
            // A two-letter tag such as "de" becomes language "de" with country "DE".
            return new Locale(strLocale.toLowerCase(), strLocale.toUpperCase());
        }
        if (strLocale.length() == 5) {
            // A five-character tag such as "de-de" becomes de_DE; the character at index 2 is not
            // checked. Tags of other lengths, such as "*", fall back to the default.
            return new Locale(strLocale.substring(0, 2).toLowerCase(), strLocale.substring(3, 5).toUpperCase());
        }
        return Locale.getDefault();
    }

    public Enumeration getLocales() {
        // Keeps header order, skips tokens that are not 2 or 5 characters long, and adds the
        // default locale only if nothing qualified.
        Vector vec = new Vector(reqdat.reqHTTP.qrAccept_Language.length);
        for (int i = 0; i < reqdat.reqHTTP.qrAccept_Language.length; i++) {
            String strLocale = reqdat.reqHTTP.qrAccept_Language[i].strToken;
            // we need de-DE as example
            if (strLocale.length() == 2) {
                vec.addElement(new Locale(strLocale.toLowerCase(), strLocale.toUpperCase()));
            }
            if (strLocale.length() == 5) {
                vec.addElement(new Locale(strLocale.substring(0, 2).toLowerCase(), strLocale.substring(3, 5)
                        .toUpperCase()));
            }
        }
        if (vec.size() == 0) {
            vec.addElement(Locale.getDefault());
        }
        return vec.elements();
    }

    public String getLocalName() {
        return reqdat.imd.strLocalServerName;
    }

    public int getLocalPort() {
        return reqdat.imd.intLocalServerPort;
    }

    public String getParameter(String strKey) {
        try {
            // A missing key makes get return null, and indexing that null throws
            // NullPointerException, which is turned into a null result.
            return ((String[]) hshQueryParams.get(strKey))[0];
        } catch (NullPointerException e) {
            return null;
        }
    }

    public java.util.Map getParameterMap() {
        // A read-only view over the live table, not a copy.
        return java.util.Collections.unmodifiableMap(hshQueryParams);
    }

    public Enumeration getParameterNames() {
        return hshQueryParams.keys();
    }

    public String[] getParameterValues(String strKey) {
        return (String[]) hshQueryParams.get(strKey);
    }

    public String getProtocol() {
        return reqdat.reqHTTP.strProtocol;
    }

    public BufferedReader getReader() throws IOException {
        if (isInput != null) {
            throw new IllegalStateException("Reader already got as stream");
        }
        if (brInput != null) {
            return brInput;
        }
        // A charset set through setCharacterEncoding wins over the Content-Type charset; if
        // neither is present, the platform default charset is used.
        String strEnc = strForcedCharset;
        if ((strEnc == null) || (strEnc.length() == 0)) {
            strEnc = getCharacterEncoding();
        }
        if ((strEnc == null) || (strEnc.length() == 0)) {
            brInput = new BufferedReader(new InputStreamReader((reqdat.reqHTTP.crlfisRequest)));
        } else {
            // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException,
            // and brInput stays null.
            brInput = new BufferedReader(new InputStreamReader((reqdat.reqHTTP.crlfisRequest), strEnc));
        }
        return brInput;
    }

    public String getRealPath(String strPath) {
        // Not supported on the request, use the servlet context
        throw new RuntimeException("Deprecated use ServletContext#getRealPath(..) instead");
    }

    public String getRemoteAddr() {
        return reqdat.imd.strRemoteServerAddress;
    }

    public String getRemoteHost() {
        return reqdat.imd.strRemoteServerName;
    }

    public RequestDispatcher getRequestDispatcher(String strPath) {
        // There is no path resolver, so we always return null
        return null;
    }

    public String getScheme() {
        // "HTTP/1.1" yields "http"; a protocol string without a slash also yields "http".
        int pp = reqdat.reqHTTP.strProtocol.indexOf("/");
        if (pp == -1) {
            return "http";
        }
        return (reqdat.reqHTTP.strProtocol.substring(0, pp).toLowerCase());
    }

    public String getServerName() {
        return reqdat.reqHTTP.strVHost;
    }

    public int getServerPort() {
        return reqdat.imd.intLocalServerPort;
    }

    public boolean isSecure() {
        return (reqdat.reqHTTP.strProtocol.toLowerCase().startsWith("https"));
    }

    // ##########################################################
    // # Private                                               ##
    // ##########################################################

    /**
     * Grabs the required values from the global_data instance.
     * <pre>
     * Parses all values required to fill the the query param table
     * </pre>
     */
    private void loadQueryData() {
        // Body parameters are appended to the already unescaped query string, and the combined
        // string is parsed once.
        String strQuery = reqdat.reqHTTP.strQueryUnEscaped;
        // if lngContentLength > 0 AND
        // lngContentLength < max upload size AND
        // strAction = POST AND
        // strContentType = application/x-www-form-urlencoded then
        // use the body as query params too
        boolean blnValid = true;
        blnValid &= (reqdat.reqHTTP.lngContentLength > 0);
        // # Max 256K
        blnValid &= (reqdat.reqHTTP.lngContentLength < (256 * 1024));
        blnValid &= reqdat.reqHTTP.strAction.equals("POST");
        // The whole header value must match, so a type that carries parameters, such as
        // "...urlencoded; charset=UTF-8", leaves the body unread.
        blnValid &= reqdat.reqHTTP.strContentType.equalsIgnoreCase("application/x-www-form-urlencoded");
        if (blnValid) {
            // Read the body
            int intReadLen = (int) reqdat.reqHTTP.lngContentLength;
            byte[] bytBuffer = new byte[intReadLen];
            int i = -1;
            int intCnt = 0;
            try {
                // read may return fewer bytes than asked, so the loop advances intCnt and shrinks
                // intReadLen until the length is reached or the stream ends.
                while (intReadLen > 0) {
                    i = reqdat.reqHTTP.crlfisRequest.read(bytBuffer, intCnt, intReadLen);
                    if (i == -1) {
                        break;
                    }
                    intCnt += i;
                    intReadLen -= i;
                }
            } catch (IOException ex) {
                i = -1;
            }
            // If the stream ended early or threw, i is -1 and the partial body is dropped
            // entirely; after a normal finish i holds the last positive count.
            if (i != -1) {
                // Example: query "x=1" and body "y=2" give "x=1&y=2", while query "x=1&" is not
                // given a second '&'.
                if ((strQuery.length() > 0) && (!strQuery.endsWith("&"))) {
                    strQuery += "&";
                }
                // The bytes are decoded with the platform default charset.
                strQuery += new String(bytBuffer, 0, bytBuffer.length);
            }
        }
        hshQueryParams = Helper.parseQueryString(strQuery);
    }

    public void removeAttribute(String strName) {
        reqdat.hshRequestAttribs.remove(strName);
    }

    public void setAttribute(String strName, Object objValue) {
        reqdat.hshRequestAttribs.put(strName, objValue);
    }

    public void setCharacterEncoding(String strEncoding) throws UnsupportedEncodingException {
        // The value is only stored; getReader reads it when it first creates the reader.
        strForcedCharset = strEncoding;
    }
}
