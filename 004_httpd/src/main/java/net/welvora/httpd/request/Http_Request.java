/*
 * Holds one parsed HTTP request. loadHeader reads CRLF-terminated lines from crlfisRequest until
 * an empty line and hands each to parseHeaderLine. parseHeaderLine treats the first line as the
 * request line and the rest as "name: value" headers. Recognized headers fill the public fields,
 * and Accept-style headers become QualityRanking arrays sorted by rank through QualityComparator.
 * Every raw line is kept in order, along with a table keyed by lowercased name. init resets all
 * fields and must run before another header is loaded into the same object, because request-line
 * detection depends on its line count. crlfisRequest has to be set before loadHeader.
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

public class
Http_Request
  implements Cloneable {

  public  long                 lngRequestStarted = 0;
  /**
   * Count of header lines parsed since init; the value 1 marks the request line.
   */
  private int                  intLines     = 0;
  /**
   * Lowercased header name to trimmed value; a repeated header keeps only its last value.
   */
  private Hashtable            hshHeader    = null;
  /**
   * Raw lines, request line included, each with "\r\n" re-appended, in arrival order.
   */
  private Vector               vecHeader    = null;

  public  CRLFInputStream      crlfisRequest= null;

  // first header line

  public  String               strURLAbsolute= null;       // GET http://192.168.0.2/homepage.htm HTTP/1.0
  public  String               strAction     = null;       // GET [use only upper case]
  public  String               strURL        = null;       // /homepage.htm | error ...
  public  String               strQuery      = null;
  public  String               strProtocol   = null;       // HTTP/1.0 | HTTP/1.1

  // below are selected header elements

  public  String               strHost       = null;       // value of the host header
  public  String               strVHost      = null;       // host header without port
  public  String               strUserAgent  = null;       // CERN-LineMode/2.15 libwww/2.17b3

  public  String               strReferer      = null;
  public  String               strConnection   = null;     // some keyword
  /**
   * init sets this to -1 when no If-Modified-Since header was seen.
   */
  public  long                 lngIfModifiedSince = 0;
  public  QualityRanking[]     qrAccept        = null;
  public  QualityRanking[]     qrAccept_Language = null;
  public  QualityRanking[]     qrAccept_Encoding = null;
  public  QualityRanking[]     qrAccept_Charset  = null;
  public  long                 lngContentLength = 0;
  public  String               strCookies    = "";
  public  String               strContentType= "";

  public  String               strAuthorization_User = "";
  public  String               strAuthorization_Pass = "";

  public
  Http_Request() {
    init();
  }

  public
  Object clone() {
    // Object.clone is shallow, so the copy shares the header Hashtable, the Vector and the
    // QualityRanking arrays with this request.
    try { return super.clone(); }
    catch (CloneNotSupportedException csne) { return null; }
  }

  public
  String[] getHeaderAsArray() {
    String[] s = new String[vecHeader.size()];
    vecHeader.copyInto(s);
    return s;
  }

  public
  Hashtable getHeaderAsHashtable() {
    // A shallow copy, so callers can change the table without altering this request.
    return (Hashtable) hshHeader.clone();
  }

  public
  String getHeaderElement (String strKey) {
    // Hashtable.get throws NullPointerException for a null key, so a null strKey yields null.
    try { return (String) hshHeader.get(strKey); }
    catch (NullPointerException npe) { return null; }
  }

  public
  void init() {
    // Lets the same object and stream be reused for another request, with the byte count starting
    // from zero.
    if (crlfisRequest != null) crlfisRequest.resetBytesRead();
    lngRequestStarted = TimeFactory.getTime();
    intLines          = 0;
    hshHeader         = new Hashtable();
    vecHeader         = new Vector();

    strURLAbsolute   = "";
    strAction   = "GET";
    strURL      = "/";
    strQuery    = "";
    strProtocol = "HTTP/1.1";

    strHost     = "";
    strUserAgent = "";

    strReferer   = "";
    strConnection= "";
    lngIfModifiedSince = -1;
    qrAccept     = new QualityRanking[0];
    qrAccept_Language = new QualityRanking[0];
    qrAccept_Encoding = new QualityRanking[0];
    qrAccept_Charset  = new QualityRanking[0];
    lngContentLength = 0;
    strCookies  = "";
    strContentType = "";

    strAuthorization_User = "";
    strAuthorization_Pass = "";
  }


  public
  boolean loadHeader(LogContext logContext) {
    // read header
    int intLinesRead = 0;
    while (true) {
      String strLine = null;
      // A read error ends loading with false; the fields keep whatever was parsed so far.
      try { strLine = crlfisRequest.readCRLFLine(); }
      catch (IOException ioe) { return false; }
      intLinesRead++;
      if (logContext != null) {
        // never log credentials
        String strLogLine = strLine;
        if (strLine != null && strLine.toLowerCase().startsWith("authorization:")) strLogLine = "Authorization: ***";
        logContext.write("H I:"+strLogLine);
      }

      // connection closed before end of header
      if (strLine == null) return false;

      // end of header
      if (strLine.length() == 0) {
        if (intLinesRead > 0) return true; else return false; // header received ? [should be]
      }

      // The first non-empty line reaches parseHeaderLine while intLines is 0, so it is taken as
      // the request line.
      parseHeaderLine(strLine);
    }
  }

  private void parseAuth(String s) {
    // Expects "<method> <data>". Only Basic is handled; the decoded "user:secret" is split at the
    // first colon, so a password may itself contain colons.
    int pp = s.indexOf(" ");
    if (pp == -1) return;
      String strMethod = s.substring(0,pp).trim();
      String strAuth   = s.substring(pp+1).trim();
      if (strMethod.equalsIgnoreCase("Basic")) {
        Encoding enc = Encoding.createEncodingInstance("base64");
        strAuth = enc.decodeString(strAuth);
        pp = strAuth.indexOf(":");
        if (pp == -1) return;
        strAuthorization_User = strAuth.substring(0,pp).trim();
        strAuthorization_Pass = strAuth.substring(pp+1).trim();
        return;
      }
      // other methods, eg: authorization={method} {data string}, are ignored
  }

  /**
   * Rebuilds the Cookie header as "name=value; " pairs. A part without "=" or with an empty value
   * is dropped and also removes an earlier pair of the same name; for duplicate names, the last
   * one wins. Example: "a=1; b; c=" gives "a=1; ". Output order follows Hashtable enumeration, not
   * input order.
   */
  private String parseCookie(String strArg) {
    // create cookie hash table
    Hashtable hsh = new Hashtable();
    if (! strArg.endsWith(";")) strArg += ";";
    for (StringTokenizer strt = new StringTokenizer(strArg, ";");
         strt.hasMoreTokens();) {
      String strKey = strt.nextToken().trim();
      String strData = "";
      int pp = strKey.indexOf("=");
      if (pp == -1) { hsh.remove(strKey); continue; } // no equal sign
      strData = strKey.substring(pp+1).trim();
      strKey  = strKey.substring(0,pp).trim();
      if (strData.length() == 0) { hsh.remove(strKey); continue; } // no value
      hsh.put(strKey, strData);
    }

    // write it back out cookie format, removing broken cookies
    StringBuffer strb = new StringBuffer();
    for (Enumeration e = hsh.keys(); e.hasMoreElements();) {
      String strKey = (String) e.nextElement();
      String strData= (String) hsh.get(strKey);
      if (strData == null) strData = "";
      strb.append(strKey); strb.append("="); strb.append(strData); strb.append("; ");
    }

    return strb.toString();
  }

  private void parseHeaderLine(String strLine) {

    vecHeader.addElement(strLine+"\r\n");
    intLines ++;

    // Splits at the first colon only, so "Host: example:8080" yields the name "host" and the value
    // "example:8080".
    int pp = strLine.indexOf(":");
    String strCmd = "";
    String strArg = "";
    double dblArg = 0;
    if (pp == -1) strCmd = strLine.trim().toLowerCase();
    else {
      strCmd = strLine.substring(0, pp).trim().toLowerCase();
      strArg = strLine.substring(pp+1).trim();
    }

    // numeric value of the argument, if any
    try { dblArg = Double.valueOf(strArg).doubleValue(); }
    catch (NumberFormatException nfe) {}

    // GET [method] HTTP/[0|1].[0|1]
    if (intLines == 1) {
      // Example: "GET /a?x=1 HTTP/1.0" gives GET, "/a?x=1" and HTTP/1.0, and parseQuery then
      // splits off the query. Missing tokens keep the defaults GET, "/" and HTTP/1.1. The request
      // line returns before reaching hshHeader.
      StringTokenizer st = new StringTokenizer(strLine, " ");
      if (st.hasMoreTokens()) strAction = st.nextToken().toUpperCase();
      if (st.hasMoreTokens()) strURL = st.nextToken();
      if (st.hasMoreTokens()) strProtocol = st.nextToken().toUpperCase();
      parseQuery();
      return;
    }

    // store argument in hashtable
    hshHeader.put(strCmd, strArg);

    // set members depending on command
    if (strCmd.equals("host"))           { strHost = strArg;
                                           // "example:8080" gives strVHost "example"; a Host
                                           // without a port is used as it is.
                                           pp = strArg.indexOf(":");
                                           if (pp == -1) strVHost = strArg; else strVHost = strArg.substring(0,pp);
                                           return;
                                         }
    if (strCmd.equals("user-agent"))     { strUserAgent = strArg; return; }

    if (strCmd.equals("referer"))        { strReferer = strArg; return; }
    if (strCmd.equals("connection"))     { strConnection = strArg; return; }
    if (strCmd.equals("accept"))         { qrAccept = parseQR(strArg); return; }
    if (strCmd.equals("accept-language")){ qrAccept_Language = parseQR(strArg); return; }
    if (strCmd.equals("accept-encoding")){ qrAccept_Encoding = parseQR(strArg); return; }
    if (strCmd.equals("accept-charset")) { qrAccept_Charset  = parseQR(strArg); return; }
    if (strCmd.equals("if-modified-since")) { lngIfModifiedSince = Helper.fromHTTPDate(strArg);  }
    // The value was parsed as a double and is truncated here, so "12.9" gives 12, and a
    // non-numeric value gives 0.
    if (strCmd.equals("content-length")) { lngContentLength = (long) dblArg; }
    if (strCmd.equals("cookie"))         { strCookies = parseCookie(strArg); }
    if (strCmd.equals("content-type"))   { strContentType = strArg;  }
    if (strCmd.equals("authorization"))  { parseAuth(strArg); }
  }

  /**
   * Example: "text/html;q=0.5,text/plain" yields text/plain (rank 1, the default) before text/html
   * (0.5). Tokens are lowercased, and an unparseable q leaves the rank at 1.
   */
  public QualityRanking[] parseQR(String str) {
    if (str.length() == 0) return new QualityRanking[0];
    Vector v = new Vector(5,1);
    for (StringTokenizer strt1 = new StringTokenizer(str, ","); strt1.hasMoreTokens();) {
      QualityRanking q = new QualityRanking();
      // The appended ";" means a token without parameters still produces a first element for
      // strt2.
      String strToken = strt1.nextToken().trim()+";";
      StringTokenizer strt2 = new StringTokenizer(strToken, ";");
      q.strToken = strt2.nextToken().toLowerCase();
      while (strt2.hasMoreTokens()) {
        String strParam = strt2.nextToken();
        if (strParam.startsWith("q=")) {
          strParam = strParam.substring("q=".length()).trim();
          try { q.dblRank = Double.valueOf(strParam).doubleValue(); } catch (NumberFormatException nfe) {}
        }
      }
      v.addElement(q);
    }
    HelperSort.quick(v, new QualityComparator());

    QualityRanking[] qr = new QualityRanking[v.size()];
    v.copyInto(qr);

    return qr;
  }

  private void parseQuery() {
    // Splits at the first "?": "/a?x=1?y" gives URL "/a" and query "x=1?y". Without a "?",
    // strQuery keeps its init value "".
    int pp = strURL.indexOf("?");
    if (pp == -1) return;
    strQuery = strURL.substring(pp+1);
    strURL = strURL.substring(0,pp);
  }

  public
  String qrtoString(QualityRanking[] qr) {
    if (qr == null) return "<not assigned>";
    StringBuffer strb = new StringBuffer();
    for (int i = 0; i < qr.length; i++) {
      strb.append(qr[i].toString());
      strb.append(", ");
    }
    if (strb.length() > 2) strb.setLength(strb.length()-2);
    return strb.toString();
  }

  public String toString() {
    // A readable summary of the request line, host and Accept-style fields only; other headers are
    // left out.
    StringBuffer strb = new StringBuffer();
    strb.append("Action    : "+strAction+"\r\n");
    strb.append("URL       : "+strURL+"\r\n");
    strb.append("Protocol  : "+strProtocol+"\r\n");
    strb.append("Host      : "+strHost+"\r\n");
    strb.append("V-Host    : "+strVHost+"\r\n");
    strb.append("User-Agent: "+strUserAgent+"\r\n");
    strb.append("Accept         : "+qrtoString(qrAccept)+"\r\n");
    strb.append("Accept-Language: "+qrtoString(qrAccept_Language)+"\r\n");
    strb.append("Accept-Encoding: "+qrtoString(qrAccept_Encoding)+"\r\n");
    strb.append("Accept-Charset : "+qrtoString(qrAccept_Charset)+"\r\n");
    return strb.toString();
  }

}
