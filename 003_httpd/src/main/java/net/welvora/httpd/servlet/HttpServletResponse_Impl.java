/*
 * Servlet response methods that write straight into the shared Http_Response held in
 * IntermediateServletData. Session handling follows a set order: flushBefore adds the session
 * cookie while the response is uncommitted, then flushBuffer returns the session to the
 * SessionManager and drops it. When cookies are off, encodeURL carries the id in the URL instead.
 * The redirect and error helpers reset the buffer first and then set status and headers.
 */
package net.welvora.httpd.servlet;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import de.norvania.util.TimeFactory;

import net.welvora.httpd.util.Helper;

/**
 * Implements the http servlet response. Sets the session cookie before the
 * header is written and hands the session on to the session manager when
 * the response is finished.
 */

public class HttpServletResponse_Impl extends ServletResponse_Impl implements HttpServletResponse {

    public HttpServletResponse_Impl(IntermediateServletData reqdat, boolean blnWriteHeader) {
        super(reqdat, blnWriteHeader);
    }

    public void flushBefore() {
        // Sends the cookie only for a new session and only before commit, because a header added
        // later would never reach the client.
        if (reqdat.blnUseCookies && reqdat.session != null && reqdat.session.isNew() && !isCommitted()) {
            reqdat.resHTTP.addMultipleHeader("Set-Cookie",
                    HttpSession_Impl.SESSION_IDENTIFIER + "=" + reqdat.session.getId() + "; path=/");
        }
        super.flushBefore();
    }

    public void flushBuffer() throws IOException {
        // The session is handed back after the output is flushed and then nulled, so a second
        // flush does not put it again.
        super.flushBuffer();
        if (reqdat.session != null) {
            reqdat.smManager.putHttpSession(reqdat.session);
            reqdat.session = null;
        }
    }

    public void addCookie(Cookie cookie) {
        StringBuffer strb = new StringBuffer();
        strb.append(cookie.getName()).append("=").append(cookie.getValue());
        // A negative max age gives no expires attribute. A max age of 3600, for example, gives an
        // expires date of now plus 3,600,000 ms.
        if (cookie.getMaxAge() >= 0) {
            strb.append("; expires=").append(Helper.toHTTPDate(TimeFactory.getTime() + cookie.getMaxAge() * 1000L));
        }
        if (cookie.getPath() != null) {
            strb.append("; path=").append(cookie.getPath());
        }
        if (cookie.getDomain() != null) {
            strb.append("; domain=").append(cookie.getDomain());
        }
        if (cookie.getSecure()) {
            strb.append("; secure");
        }
        reqdat.resHTTP.addMultipleHeader("Set-Cookie", strb.toString());
    }

    public boolean containsHeader(String strName) {
        return reqdat.resHTTP.containsHeader(strName);
    }

    public String encodeURL(String strURL) {
        // Rewriting happens only when cookies are off and a session exists. For example, "/a?x=1"
        // becomes "/a?x=1&sessid=" followed by the id, and "/a" gets '?' instead of '&'.
        if (reqdat.blnUseCookies || reqdat.session == null) {
            return strURL;
        }
        return new StringBuffer(strURL).append(strURL.indexOf('?') == -1 ? '?' : '&')
                .append(HttpSession_Impl.SESSION_IDENTIFIER).append('=').append(reqdat.session.getId()).toString();
    }

    public String encodeRedirectURL(String strURL) {
        return encodeURL(strURL);
    }

    public String encodeUrl(String strURL) {
        return encodeURL(strURL);
    }

    public String encodeRedirectUrl(String strURL) {
        return encodeURL(strURL);
    }

    public void sendError(int intCode) throws IOException {
        sendError(intCode, "Error " + intCode);
    }

    public void sendError(int intCode, String strMessage) throws IOException {
        // Discards any buffered output so that the error page is the whole body.
        resetBuffer();
        setStatus(intCode, strMessage);
        reqdat.resHTTP.strContentType = "text/html";
        getOutputStream().print("<html><head><title>" + intCode + "</title></head><body><h1>" + intCode + " "
                + strMessage + "</h1></body></html>");
    }

    public void sendRedirect(String strLocation) throws IOException {
        resetBuffer();
        if (strLocation.indexOf("://") == -1) {
            String strBase = reqdat.reqHTTP.getRequestURL(reqdat.imd.intLocalServerPort);
            strLocation = strLocation.startsWith("/")
                    ? strBase.substring(0, strBase.indexOf('/', strBase.indexOf("://") + 3)) + strLocation
                    : strBase.substring(0, strBase.lastIndexOf('/') + 1) + strLocation;
        }
        setStatus(SC_MOVED_TEMPORARILY, "Found");
        reqdat.resHTTP.strLocation = strLocation;
    }

    public void setDateHeader(String strName, long lngDate) {
        // Last-Modified is kept as a number in its own field, not as a header string.
        if (strName.equalsIgnoreCase("Last-Modified")) {
            reqdat.resHTTP.lngLastModified = lngDate;
        } else {
            reqdat.resHTTP.setSingleHeader(strName, Helper.toHTTPDate(lngDate));
        }
    }

    public void addDateHeader(String strName, long lngDate) {
        reqdat.resHTTP.addMultipleHeader(strName, Helper.toHTTPDate(lngDate));
    }

    public void setHeader(String strName, String strValue) {
        reqdat.resHTTP.setSingleHeader(strName, strValue);
    }

    public void addHeader(String strName, String strValue) {
        reqdat.resHTTP.addMultipleHeader(strName, strValue);
    }

    public void setIntHeader(String strName, int intValue) {
        setHeader(strName, String.valueOf(intValue));
    }

    public void addIntHeader(String strName, int intValue) {
        addHeader(strName, String.valueOf(intValue));
    }

    /**
     * Leaves any earlier status message in place.
     */
    public void setStatus(int intCode) {
        reqdat.resHTTP.intStatusCode = intCode;
    }

    public void setStatus(int intCode, String strMessage) {
        reqdat.resHTTP.intStatusCode = intCode;
        reqdat.resHTTP.strStatusCode = strMessage;
    }
}
