package net.welvora.httpd.servlet;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.welvora.httpd.util.Helper;

import sun.security.acl.PrincipalImpl;

/**
 * <A name="overview">Class HttpServletRequest_Impl extends the standard servlet request into http-mode</A>
 */
public class HttpServletRequest_Impl extends ServletRequest_Impl implements HttpServletRequest
    {
    private Cookie[] cookies = null;

    //-------------------------------------------------------------------
    public HttpServletRequest_Impl (IntermediateServletData reqdat)
        {
        super(reqdat);

        //Sets the current server-data
        reqdat.srvlReqHTTP = this;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the name of the authentication scheme used to protect the servlet, for example, "BASIC" or "SSL," or null if the servlet was not protected.
     *
     * Same as the value of the CGI variable AUTH_TYPE.
     */
    public String getAuthType()
        {
        return super.reqdat.reqHTTP.strAuthorization_Type;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the portion of the request URI that indicates the context of the request.
     *
     * The context path always comes first in a request URI. The path starts with a "/" character but does not end with a "/" character.
     * For servlets in the default (root) context, this method returns "".
     *
     * The container does not decode this string.
     * Request URI: /catalog/products/index.html ContextPath: /catalog
     *  ContextPath is used to select the correct context for the request.
     */
    public String getContextPath()
        {
        return "";
        }

    //-------------------------------------------------------------------
    /**
     * Returns an array containing all of the Cookie objects the client sent with this request.
     *
     * This method returns null if no cookies were sent.
     */
    public Cookie[] getCookies()
        {
        // A "$Version" applies to every cookie parsed after it.
        int intCookieVersion = 0;

        // strCookies must be non-null. An empty header means no cookies.
        if (super.reqdat.reqHTTP.strCookies.length() == 0) {
            return null;
            }

        if (this.cookies != null) {
            return this.cookies;
            }

        // There are cookies, reads them all
        int length;
        int start;
        int end;
        int nextCookieSep;
        int nextAttSep;
        String name;
        String value;

        String strCookieList = super.reqdat.reqHTTP.strCookies;
        Vector vecCookies = new Vector();
        Cookie last = null;

        length = strCookieList.length();
        start = 0;
        end = 0;

        // "$Version=1; a=\"x\"; $Path=/p; b=2" yields cookie a (value x, path /p, version 1) and
        // cookie b (value 2, version 1).
        while ( start < length ) {
            end = strCookieList.indexOf ( '=', start );
            // Text after the last "=" is ignored, for example a trailing "; flag".
            if ( end == -1 ) {
                break;
                }

            name = strCookieList.substring ( start, end );

            start = end + 1;

            // a cookie can have a list of NAME=VALUE attribute pairs
            // separated by semicolons, such as :
            nextAttSep = strCookieList.indexOf ( ';', start );

            // cookies may also be separated by commas
            nextCookieSep = strCookieList.indexOf ( ',', start );

            // A comma ends the value only when it comes before the next ";". A comma directly at
            // start is not taken as a separator.
            if ( nextCookieSep > start && nextCookieSep < nextAttSep ) {
                end = nextCookieSep;
                }
            else {
                end = nextAttSep;
                }
            // With no separator left, the value runs to the end of the header.
            if ( end < 0 ) end = length;

            value = strCookieList.substring( start, end );
            start = end + 1;

            // Throws away spaces
            name = name.trim();
            value = value.trim();

            if (value.endsWith (";") == true || value.endsWith (",") == true) {
                value = value.substring (0, value.length() - 1);
               }

            if (value.startsWith ("\"") == true && value.endsWith ("\"") == true) {
                value = value.substring (1, value.length() - 1);
               }

            // "$" names never become cookies. $Path and $Domain apply to the cookie just before
            // them and are dropped if there is none.
            if ( name.startsWith( "$" )) {
                // Attributes after RFC-2109 -> check version
                if (name.equalsIgnoreCase("$Version") == true) {
                    // Sets the version if all values are there
                    try {
                       // A non-numeric version keeps the previous version number.
                       Integer i = new Integer (value);
                       intCookieVersion = i.intValue();
                       }
                    catch (NumberFormatException ex) {
                       // we do nothing here
                       }
                    }
                // Sets value
                else if (name.equalsIgnoreCase("$Path") == true) {
                    last = vecCookies.isEmpty() ? null : (Cookie) vecCookies.lastElement();
                    if (last != null) last.setPath(value);
                    }
                else if (name.equalsIgnoreCase("$Domain") == true) {
                    last = vecCookies.isEmpty() ? null : (Cookie) vecCookies.lastElement();
                    if (last != null) last.setDomain(value);
                    }
                // Ignore
                continue;
                }

            // Adds it
            Cookie cookie = new Cookie ( name, value );
            // Version 0 is the Cookie default, so it is not set explicitly.
            if (intCookieVersion > 0) cookie.setVersion(intCookieVersion);
            vecCookies.addElement(cookie);
            }

        // A header holding only "$" attributes is treated like no cookies at all.
        if ( vecCookies.size() == 0 ) {
            return null;
            }
        Cookie[] c = new Cookie[vecCookies.size()];
        vecCookies.copyInto ( c );

        return c;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the value of the specified request header as a long value that represents a Date object.
     *
     * Use this method with headers that contain dates, such as If-Modified-Since. The date is returned as the number of milliseconds since January 1, 1970 GMT.
     * The header name is case insensitive.
     * If the request did not have a header of the specified name, this method returns -1.
     */
    public long getDateHeader(String strHeaderName)
        {
        String strTmp = this.getHeader(strHeaderName);
        if (strTmp == null) {
            return -1;
            }
        return Helper.fromHTTPDate (strTmp);
        }

    //-------------------------------------------------------------------
    /**
     * Returns the value of the specified request header as a String.
     *
     * If the request did not include a header of the specified name, this method returns null.
     * If there are multiple headers with the same name, this method returns the first head in the request.
     * You can use this method with any request header.
     */
    public String getHeader(String strHeaderName)
        {
        String[] s = (String[]) (super.reqdat.reqHTTP.getHeaderElement (strHeaderName));
        if (s == null) {
            return null;
            }

        // Of several values for the same name, the first one is returned.
        return s[0];
        }

    //-------------------------------------------------------------------
    /**
     * Returns an enumeration of all the header names this request contains.
     */
    public Enumeration getHeaderNames()
        {
        return super.reqdat.reqHTTP.getHeaderAsHashtable().keys();
        }

    //-------------------------------------------------------------------
    /**
     * Returns all the values of the specified request header as an Enumeration of String objects.
     *
     * Some headers, such as Accept-Language can be sent by clients as several headers each with a different value rather than sending the header as a comma separated list.
     * If the request did not include any headers of the specified name, this method returns an empty Enumeration.
     * You can use this method with any request header.
     */
    public Enumeration getHeaders(String strHeaderName)
        {
        String[] s = (String[]) (super.reqdat.reqHTTP.getHeaderElement (strHeaderName));
        Vector v = new Vector();

        if (s != null) {
            for (int i = 0; i < s.length; i++) {
                v.addElement (s[i]);
            }
          }

        return v.elements();
        }

    //-------------------------------------------------------------------
    /**
     * Returns the value of the specified request header as an int.
     * If the request does not have a header of the specified name, the method returns -1. If the header cannot be converted to an integer, the method throws a NumberFormatException.
     */
    public int getIntHeader(String strKey)
        {
        String s = (String) this.getHeader (strKey);

        // A non-numeric value throws NumberFormatException, as the servlet API requires.
        return (s == null) ? -1 : Integer.parseInt(s);
        }

    //-------------------------------------------------------------------
    /**
     * Returns the name of the HTTP method with which this request was made, for example, GET, POST, or PUT.
     * Same as the value of the CGI variable REQUEST_METHOD.
     */
    public String getMethod()
        {
        return super.reqdat.reqHTTP.strAction;
        }

    //-------------------------------------------------------------------
    /**
     * Returns any extra path information associated with the URL the client sent when it made this request.
     *
     * The extra path information follows the servlet path but precedes the query string.
     * Same as the value of the CGI variable PATH_INFO.
     */
    public String getPathInfo()
        {
        return super.reqdat.imd.strCgiExtraPath;
        }

    //-------------------------------------------------------------------
    /**
     * Returns any extra path information after the servlet name but before the query string, and translates it to a real path.
     * Always returns null here.
     */
    public String getPathTranslated()
        {
        return null;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the query string that is contained in the request URL after the path.
     * This method returns null if the URL does not have a query string. Same as the value of the CGI variable QUERY_STRING.
     */
    public String getQueryString()
        {
        // An empty query is reported as null, not as "".
        return (super.reqdat.reqHTTP.strQuery.length() == 0) ? null : super.reqdat.reqHTTP.strQuery;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the login of the user making this request, if the user has been authenticated, or null if the user has not been authenticated.
     * Same as the value of the CGI variable REMOTE_USER
     */
    public String getRemoteUser()
        {
        return (super.reqdat.reqHTTP.strAuthorization_User.length() == 0) ? null : super.reqdat.reqHTTP.strAuthorization_User;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the session ID specified by the client.
     */
    public String getRequestedSessionId()
        {
        // blnUseCookies picks exactly one source for the ID: the cookie or the URL parameter,
        // never both.
        if (super.reqdat.blnUseCookies == true) {
            return getSessionIDFromCookie();
        }

        return getSessionIDFromURL();
        }

    //-------------------------------------------------------------------
    /**
     * Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP request.
     */
    public String getRequestURI()
        {
        return super.reqdat.reqHTTP.strURL;
        }

    //-------------------------------------------------------------------
    /**
     * Reconstructs the URL the client used to make the request.
     */
    public StringBuffer getRequestURL()
        {
        return new StringBuffer (super.reqdat.reqHTTP.getRequestURL(super.reqdat.imd.intLocalServerPort));
        }

    //-------------------------------------------------------------------
    /**
     * Returns the part of this request's URL that calls the servlet.
     *
     * Same as the value of the CGI variable SCRIPT_NAME.
     */
    public String getServletPath()
        {
        return super.reqdat.imd.strCgiScript;
        }

    //-------------------------------------------------------------------
    /**
     * Returns the current session associated with this request, or if the request does not have a session, creates one.
     */
    public HttpSession getSession()
        {
        return this.getSession(true);
        }

    //-------------------------------------------------------------------
    /**
     * Returns the current session associated with this request, or if there is no current session and create is true, returns a new session.
     *
     * If create is false and the request has no valid session, this method returns null.
     */
    public HttpSession getSession(boolean blnCreate)
        {
        // An invalid cached session is skipped here and falls through to the ID lookup below.
        if (super.reqdat.session != null && super.reqdat.session._getSessionData().isValidSession()) {
            // Is cached, also when this request created it (the manager knows it only at the end)
            return super.reqdat.session;
            }

        boolean blnValidSession = this.isRequestedSessionIdValid();
        if (blnValidSession == false && blnCreate == false) {
            return null;
            }

        if (blnValidSession == true) {
            // Uses valid session
            if (super.reqdat.session != null) {
                // Is cached
                return super.reqdat.session;
                }

            // Gets current session-data
            String strID = getRequestedSessionId();
            // The manager loads the session by the ID checked just above.
            super.reqdat.session = super.reqdat.smManager.getHttpSession(strID);

            return super.reqdat.session;
            }

        if (blnCreate == true) {
            // Sets current session-data
            super.reqdat.session = super.reqdat.smManager.createHttpSession (this);
            return super.reqdat.session;
            }

        return null;
        }

    //-------------------------------------------------------------------
    private String getSessionIDFromCookie ()
        {
        if (super.reqdat.blnUseCookies == false) {
            return null;
           }

        String strID = null;
        Cookie[] cookies = this.getCookies();
        if (cookies != null) {
            for (int i=0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(HttpSession_Impl.SESSION_IDENTIFIER)) {
                    strID = cookies[i].getValue();
                    break;
                  }
              }
         }
        // Falls back to the session attached to this request, so a session created during the
        // request reports its own ID.
        if (strID == null && super.reqdat.session != null) {
            strID = super.reqdat.session.getId();
          }

        return (strID);
        }

    //-------------------------------------------------------------------
    private String getSessionIDFromURL ()
        {
        if (super.reqdat.blnUseCookies == true) {
            return null;
          }

        String strID = this.getParameter (HttpSession_Impl.SESSION_IDENTIFIER);
        if (strID == null && super.reqdat.session != null) {
            strID = super.reqdat.session.getId();
          }

        return (strID);
        }

    //-------------------------------------------------------------------
    /**
     * Returns a java.security.Principal object containing the name of the current authenticated user. If the user has not been authenticated, the method returns null.
     */
    public Principal getUserPrincipal()
        {
        // A user counts as authenticated only when both the auth type and the user name are
        // non-empty.
        if((getAuthType() == null) || (getAuthType().equals("")))
            {
            return null;
            }

        final String strRemoteName = getRemoteUser();
        if((strRemoteName == null) || (strRemoteName.equals("")))
            {
            return null;
            }

        PrincipalImpl pi = new PrincipalImpl(strRemoteName);
        return pi;
        }

    //-------------------------------------------------------------------
    /**
     * Checks whether the requested session ID came in as a cookie.
     */
    public boolean isRequestedSessionIdFromCookie()
        {
        // Because of the fallback in getSessionIDFromCookie(), this is true in cookie mode
        // whenever a session is attached, even without a cookie.
        if (this.getSessionIDFromCookie() != null) {
            return true;
            }
        return false;
        }

    //-------------------------------------------------------------------
    /**
     * Checks whether the requested session ID came in as part of the request URL.
     *
     * @deprecated
     */
    public boolean isRequestedSessionIdFromUrl()
        {
        return this.isRequestedSessionIdFromURL();
        }


    //-------------------------------------------------------------------
    /**
     * Checks whether the requested session ID came in as part of the request URL.
     */
    public boolean isRequestedSessionIdFromURL()
        {
        // Same fallback as in getSessionIDFromURL(): true in URL mode whenever a session is
        // attached.
        if (this.getSessionIDFromURL() != null) {
            return true;
            }
        return false;
        }


    //-------------------------------------------------------------------
    /**
     * Checks whether the requested session ID is still valid.
     */
    public boolean isRequestedSessionIdValid()
        {
        // Queries the ID
        String strID = getRequestedSessionId();
        if (strID == null) {
            // Fast exit
            return false;
        }

        // Whether the ID is still valid is left to the session manager.
        return super.reqdat.smManager.isValid (strID);
        }

    //-------------------------------------------------------------------
    /**
     * Returns a boolean indicating whether the authenticated user is included in the specified logical "role."
     *
     * If the user has not been authenticated, the method returns false.
     */
    public boolean isUserInRole(String strRole)
        {
        // We test the role-name
        Principal pp = getUserPrincipal();
        // A role matches only the user's own name, ignoring case. User "admin" is in role "ADMIN"
        // and in no other role.
        return pp != null && pp.getName().equalsIgnoreCase(strRole);
        }

    //-------------------------------------------------------------------
    /**
     * @return A string containing the values of all properties, containing one of each property per line
     */
    public String toString()
        {
        StringBuffer strb = new StringBuffer();
        strb.append (super.reqdat.reqHTTP.toString());

        // The empty line separates the request dump from the session line.
        strb.append ("\r\n");
        if (super.reqdat.session != null) {
            strb.append (new StringBuffer ("Session: ").append (super.reqdat.session.toString()).append ("\r\n").toString());
            }
        return strb.toString();
        }

    } // class
