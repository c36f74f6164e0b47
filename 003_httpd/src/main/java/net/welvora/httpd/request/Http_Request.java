/*
 * Holds one parsed HTTP request and fills it from a CRLF line stream. loadHeader reads lines from
 * crlfisRequest until a blank line and hands each one to parseHeaderLine. The first line supplies
 * the method, URL and protocol, and parseQuery then splits the query off the URL. Later lines are
 * stored by lowercased name in hshHeader, and the headers it knows also fill typed fields through
 * parseCookie, parseAuth and parseQR. init resets every field so one instance can be reused;
 * crlfisRequest must be set before loadHeader is called.
 */
package net.welvora.httpd.request;

import de.norvania.io.CRLFInputStream;
import de.norvania.sort.HelperSort;
import de.norvania.util.Encoding;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.httpd.util.Helper;

public class Http_Request
	implements Cloneable {
    public long lngRequestStarted = 0;
    /**
     * Counts the lines passed to parseHeaderLine since init; the value 1 marks the request line.
     */
    private int intLines;
    /**
     * Maps each lowercased header name to a String array holding all of its values in the order
     * they arrived.
     */
    private Hashtable hshHeader;
    public CRLFInputStream crlfisRequest;
    public String strURLAbsolute;
    public String strAction; // e.g. GET, HEAD, POST
    public String strURL; // requested URL without query; e.g. /super/page.html
    public String strQuery; // string after first ? in URL; already decoded
    /**
     * Raw text after the first '?', before Helper.fromHexURL decodes it into strQuery.
     */
    public String strQueryUnEscaped;
    public String strProtocol; // e.g. HTTP/1.0, FTP/1.0
    public String strHost; // Host header value, may include the port
    public String strVHost; // Host header value without the port
    /**
     * Set to 80 by init; header parsing never changes it.
     */
    public int intPost; // e.g. 80
    public String strUserAgent;
    public String strReferer;
    public String strConnection;
    public String strRange;
    /**
     * Stays -1 when no If-Modified-Since header was read.
     */
    public long lngIfModifiedSince;
    public QualityRanking qrAccept[];
    public QualityRanking qrAccept_Language[];
    public QualityRanking qrAccept_Encoding[];
    public QualityRanking qrAccept_Charset[];
    public long lngContentLength;
    public String strCookies; // cookies rebuilt as "name=value; " pairs
    /**
     * Cookie name to value; the table accumulates across several Cookie headers.
     */
    private Hashtable hshCookies; // name-value pairs
    public String strContentType;
    public String strAuthorization_Type;
    public String strAuthorization_User;
    public String strAuthorization_Pass;

    /**
     * crlfisRequest is still null here, so init skips the byte counter reset.
     */
    public Http_Request () {
        init ();
    }

    /**
     * Object.clone is shallow, so the copy shares the header and cookie tables and the ranking
     * arrays. The catch cannot fire because the class implements Cloneable.
     */
    public Object clone () {
	try {
	    return super.clone ();
	} catch (CloneNotSupportedException e) { return null; }
    }

    // Warning! Hints to Programmer.
    // Don't expect the value names to be exactly identical to header.key e.g. user-agent -> strUserAgent not strUser_Agent

    public Hashtable getCookies () {
	// Returns the live table, not a copy, so changes made by callers alter this request.
	return hshCookies;
    }

    public Hashtable getHeaderAsHashtable () {
	// Only the table is copied; the String arrays inside are shared with this request.
	return (Hashtable)hshHeader.clone ();
    }

    /**
     * Keys are stored in lowercase, so callers must pass "user-agent", not "User-Agent". An absent
     * key gives null, and a null key throws NPE in Hashtable.get, which is caught and also gives
     * null.
     */
    public String[] getHeaderElement (String strKey) {
	try {
	    return (String[])hshHeader.get (strKey);
	} catch (NullPointerException npe) { return null; }
    }

    public String getRequestURL (int intPort) {
	String strScheme = "http";
	int pp = strProtocol.indexOf ("/");
	if (pp != -1)
	    strScheme = strProtocol.substring (0, pp).toLowerCase ();

	StringBuffer strb = new StringBuffer ();
	strb.append (strScheme);
	strb.append ("://");
	strb.append (strVHost);
	if ((strScheme.equals ("http") && intPort != 80) || (strScheme.equals ("https") && intPort != 443)) {
	    strb.append (':');
	    strb.append (intPort);
	}
	strb.append (strURL);

	return strb.toString ();
    }

    public void init () {
	// When the object is reused on the same stream, the byte count restarts with the new request.
	if (crlfisRequest != null)
	    crlfisRequest.resetBytesRead ();

	lngRequestStarted = TimeFactory.getTime ();
        intLines = 0;
	hshHeader = new Hashtable ();
	strURLAbsolute = "";
	strAction = "GET";
	strURL = "/";
	strQuery = "";
	strQueryUnEscaped = "";
	strProtocol = "HTTP/1.1";
	strHost = "";
	strVHost = "";
	intPost = 80;

	strUserAgent = "";
	strReferer = "";
	strConnection = "";
	strRange = "";	    
	lngIfModifiedSince = -1;
	qrAccept = new QualityRanking[0];
	qrAccept_Language = new QualityRanking[0];
	qrAccept_Encoding = new QualityRanking[0];
	qrAccept_Charset = new QualityRanking[0];
	lngContentLength = 0;
	strCookies = "";
	hshCookies = new Hashtable ();
	strContentType = "";
        strAuthorization_Type = "";
        strAuthorization_User = "";
        strAuthorization_Pass = "";
    }

    /**
     * Returns true only when a blank line ends a block of at least one line. It returns false on
     * an IOException, at end of stream (null line), or when the very first line read is blank.
     */
    public boolean loadHeader (LogContext logContext) {
        String strLine;
        int intLinesRead = 0;

	while (true) {
	    strLine = null;
	    try {
		strLine = crlfisRequest.readCRLFLine ();
	    } catch (IOException ioe) { return false; }
            intLinesRead++;

            // Each line is logged before the null check, so end of stream is logged too.
            if (logContext != null) {
                // credentials are not written to the log
                String strLogged = strLine;
                // Case-insensitive prefix test, so "AUTHORIZATION:" is masked as well.
                if (strLine != null && strLine.regionMatches(true, 0, "authorization:", 0, "authorization:".length())) {
                    strLogged = "Authorization: ***";
                }
                logContext.write(new StringBuffer("H I:").append(strLogged).toString());
            }

            if (strLine == null) {
                return false;
            }

            if (strLine.length() == 0) {
                // intLinesRead includes the blank line itself, so more than 1 means a request line
                // came before it.
                if (intLinesRead > 1) {
                    return true;
                } else {
                    return false;
                }
            }

            parseHeaderLine(strLine);

        }
    }

    /**
     * Splits the scheme from the credentials at the first space, and only Basic is handled. The
     * decoded text is split at its first colon, so "user:x:y" yields user "user" and password
     * "x:y". A missing space or colon leaves all three fields unchanged.
     */
    private void parseAuth(String s) {
        int pp = s.indexOf(" ");
        if (pp == -1) {
            return;
        }

        String strMethod = s.substring(0, pp).trim();
        String strAuth = s.substring(pp + 1).trim();

        if (strMethod.equalsIgnoreCase("Basic")) {
            Encoding enc = Encoding.createEncodingInstance("base64");
            strAuth = enc.decodeString(strAuth);

            pp = strAuth.indexOf(":");
            if (pp == -1) {
                return;
            }

            strAuthorization_Type = "BASIC";
            strAuthorization_User = strAuth.substring(0, pp).trim();
            strAuthorization_Pass = strAuth.substring(pp +1).trim();
            return;
        }

        return;
    }

    /**
     * Each ';'-separated item is split at its first '='. An item with no '=' or an empty value
     * removes that name from the table; otherwise it adds or overwrites. strCookies is then
     * rebuilt from the whole table in Hashtable order, each pair followed by "; ". Example: "a=1;
     * b=" puts a, removes b, and gives "a=1; ".
     */
    private void parseCookie (String strArg) {
	String strKey, strData;

	if (!strArg.endsWith (";"))
	  strArg = new StringBuffer (strArg).append (";").toString ();
	StringTokenizer strt = new StringTokenizer (strArg, ";");
	while (strt.hasMoreTokens ()) {
	    strKey = strt.nextToken ().trim ();
	    strData = "";
	    int pp = strKey.indexOf ("=");
	    if (pp == -1) {
		hshCookies.remove (strKey);
		continue;
	    }
	    strData = strKey.substring (pp + 1).trim ();
	    strKey = strKey.substring (0, pp).trim ();
	    if (strData.length () == 0)	    
		hshCookies.remove (strKey);		    
	    else
		hshCookies.put (strKey, strData);
	}

	StringBuffer strb = new StringBuffer ();
	Enumeration e = hshCookies.keys ();
	while (e.hasMoreElements ()) {
	    strKey = (String)e.nextElement ();
	    strData = (String)hshCookies.get (strKey);
	    strb.append (strKey);
	    strb.append ("=");
	    strb.append (strData);
	    strb.append ("; ");
	}
	strCookies = strb.toString ();
    }

    private void parseHeaderLine (String strLine) {
        StringTokenizer strt;
        String strNew[];
        String strCmd = "";
        String strArg = "";
        int pp;
        double dblArg = 0;
        intLines++;

        // Splitting at the first colon keeps later colons in the value, as in a Host value
        // carrying a port. A line without a colon becomes a name with an empty value.
        pp = strLine.indexOf(":");
        if (pp == -1) {
            strCmd = strLine.trim().toLowerCase();
        } else {
            strCmd = strLine.substring(0, pp).trim().toLowerCase();
            strArg = strLine.substring(pp + 1).trim();
        }

        // Only content-length uses this number; non-numeric text leaves 0.
        try {
            dblArg = Double.valueOf(strArg).doubleValue();
        } catch (NumberFormatException nfe) {
            // not numeric; dblArg stays 0
        }

        // The request line is split on spaces, and any token that is missing keeps the default
        // from init. This line is never stored in hshHeader.
        if (intLines == 1) {
            strt = new StringTokenizer(strLine, " ");
            if (strt.hasMoreTokens()) {
                strAction = strt.nextToken().toUpperCase();
            }
            if (strt.hasMoreTokens()) {
                strURL = strt.nextToken();
            }
            if (strt.hasMoreTokens()) {
                strProtocol = strt.nextToken().toUpperCase();
            }

            parseQuery();
            return;
        }

        // A repeated header grows its array by one value, so earlier values are kept.
        if (!hshHeader.containsKey(strCmd)) {
            hshHeader.put(strCmd, new String[]{strArg});
        } else {
            String strOld[] = (String[]) hshHeader.get(strCmd);
            strNew = new String[strOld.length + 1];

            System.arraycopy(strOld, 0, strNew, 0, strOld.length);
            strNew[strOld.length] = strArg;
            hshHeader.put(strCmd, strNew);
        }

        if (strCmd.equals("host")) {
            strHost = strArg;
            pp = strArg.indexOf(":");
            if (pp == -1) {
                strVHost = strArg;
            } else {
                // For example, "a.b:8080" gives strVHost "a.b", while strHost keeps the port.
                strVHost = strArg.substring(0, pp);
            }
            return;
        }

        if (strCmd.equals("user-agent")) {
            strUserAgent = strArg;
            return;
        }

        if (strCmd.equals("referer")) {
            strReferer = strArg;
            return;
        }

        if (strCmd.equals("connection")) {
            strConnection = strArg;
            return;
        }

        if (strCmd.equals("range")) {
            strRange = strArg;
            return;
        }

        if (strCmd.equals("accept")) {
            qrAccept = parseQR(strArg, qrAccept);
            return;
        }

        if (strCmd.equals("accept-language")) {
            qrAccept_Language = parseQR(strArg, qrAccept_Language);
            return;
        }

        if (strCmd.equals("accept-encoding")) {
            qrAccept_Encoding = parseQR(strArg, qrAccept_Encoding);
            return;
        }

        if (strCmd.equals("accept-charset")) {
            qrAccept_Charset = parseQR(strArg, qrAccept_Charset);
            return;
        }

        if (strCmd.equals("if-modified-since")) {
            lngIfModifiedSince = Helper.fromHTTPDate(strArg);
            return;
        }

        if (strCmd.equals("content-length")) {
            // The cast truncates, so "12.7" gives 12.
            lngContentLength = (long) dblArg;
            return;
        }

        if (strCmd.equals("cookie")) {
            parseCookie(strArg);
            return;
        }

        if (strCmd.equals("content-type")) {
            strContentType = strArg;
            return;
        }

        if (strCmd.equals("authorization")) {
            parseAuth(strArg);
            return;
        }
        
        return;
    }

    public QualityRanking[] parseQR (String str, QualityRanking qrOld[]) {
	if (qrOld == null)
	    qrOld = new QualityRanking[0];
	if (str.length () == 0)
	    return qrOld;

	Vector v = new Vector (qrOld.length + 1, 1);
	for (int i = 0; i < qrOld.length; i++)
	    v.addElement (qrOld[i]);

	String strToken, strParam;
	StringTokenizer strt1, strt2;
	QualityRanking q;

	strt1 = new StringTokenizer (str, ",");
	while (strt1.hasMoreTokens ()) {
	    q = new QualityRanking ();

	    strToken = new StringBuffer (strt1.nextToken ().trim ()).append (";").toString ();
	    strt2 = new StringTokenizer (strToken, ";");
	    q.strToken = strt2.nextToken ().toLowerCase ();
	    while (strt2.hasMoreTokens ()) {
		strParam = strt2.nextToken ();
		if (strParam.startsWith ("q=")) {
		    strParam = strParam.substring ("q=".length ()).trim ();
		    try {
			q.dblRank = Double.valueOf (strParam).doubleValue ();
		    } catch (NumberFormatException nfe) { }
                }
            }
	    v.addElement (q);
        }

	HelperSort.quick (v, new QualityComparator ());

	QualityRanking qr[] = new QualityRanking[v.size ()];
	v.copyInto (qr);

	return qr;
    }

    /**
     * Splits at the first '?'. For example, "/a?x=1" leaves strURL "/a" and strQueryUnEscaped
     * "x=1"; without a '?', both query fields keep their init values.
     */
    private void parseQuery () {
        int pp = strURL.indexOf("?");
        if (pp == -1) {
            return;
        }

        strQueryUnEscaped = strURL.substring(pp + 1);
        strQuery = Helper.fromHexURL(strQueryUnEscaped);
        strURL = strURL.substring(0, pp);

        return;
    }

    /**
     * A null array gives "<not assigned>". Null entries are skipped and the trailing ", " is
     * removed, so an empty array gives "".
     */
    public String qrtoString (QualityRanking qr[]) {
	if (qr == null)
	    return "<not assigned>";

	StringBuffer strb = new StringBuffer ();

	for (int i = 0; i < qr.length; i++) {
	    if (qr[i] == null)
		continue;
	    strb.append (qr[i].toString ());
	    strb.append (", ");
        }
	if (strb.length () > 2)
	    strb.setLength (strb.length () - 2);

	return strb.toString ();
    }

    /**
     * Multi-line summary of selected fields, each ending in CRLF; it omits cookies, authorization
     * and content length.
     */
    public String toString () {
	StringBuffer strb = new StringBuffer ();

	strb.append (new StringBuffer ("Action    : ").append (strAction).append ("\r\n").toString ());
	strb.append (new StringBuffer ("URL       : ").append (strURL).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Protocol  : ").append (strProtocol).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Host      : ").append (strHost).append ("\r\n").toString ());
	strb.append (new StringBuffer ("V-Host    : ").append (strVHost).append ("\r\n").toString ());
	strb.append (new StringBuffer ("User-Agent: ").append (strUserAgent).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Query     : ").append (strQuery).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Accept         : ").append (qrtoString (qrAccept)).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Accept-Language: ").append (qrtoString (qrAccept_Language)).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Accept-Encoding: ").append (qrtoString (qrAccept_Encoding)).append ("\r\n").toString ());
	strb.append (new StringBuffer ("Accept-Charset : ").append (qrtoString (qrAccept_Charset)).append ("\r\n").toString ());

	return strb.toString ();
    }
}
