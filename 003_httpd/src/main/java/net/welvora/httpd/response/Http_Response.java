/*
 * Holds the state of one HTTP response, starting from defaults set by init, and renders it as
 * header lines. Callers fill the public fields and add extra headers through addSingleHeader,
 * setSingleHeader or addMultipleHeader. getHeader then builds the status line, the standard fields
 * that are set, the extra headers and a closing blank line, each ending in CRLF. Single headers
 * are kept once per name, compared case-insensitively, and override a standard line with the same
 * name, while multiple headers are appended as given. clone copies both header lists so that a
 * copy can be changed on its own.
 */
package net.welvora.httpd.response;

import de.norvania.util.TimeFactory;

import java.io.OutputStream;
import java.util.Vector;

import net.welvora.httpd.util.Helper;

public class Http_Response implements Cloneable
    {
    /**
     * Set to the current time by init, so each reset restarts it; it is not read elsewhere in this
     * class.
     */
    public long lngRequestFinished = 0;

    /** The outputstream to whom the response-data are written */
    public OutputStream osResponse = null;
        /** Content of the location field */
    public String strLocation;

    /**
     * Entries are "Key: value" strings without CRLF; addSingleHeader and setSingleHeader keep at
     * most one entry per case-insensitive name, and getHeader uses these entries to override
     * standard lines.
     */
    private Vector vecAddSingleHeader   = new Vector();
    /**
     * Entries are "Key: value" strings without CRLF; duplicates are allowed and each one becomes
     * its own header line.
     */
    private Vector vecAddMultipleHeader = new Vector();

    public String strProtocol;
        /** Statuscode */
    public int    intStatusCode;
    public String strStatusCode;
    public String strDate;           // HTTP-date
    public String strServer;
    public String strConnection;
    public String strContentType;
    public String strContentEncoding;
    public String strContentRange;
    public String strVary;
    /**
     * -1 means no Content-Length line is written; init sets it to -1.
     */
    public long   lngContentLength;
    /**
     * Milliseconds; -1 means no Last-Modified line, otherwise getHeader formats the value with
     * Helper.toHTTPDate.
     */
    public long   lngLastModified; //HTTP-date - undefined due -1
    public long   lngTransferredBytes;

    /** Work-area  */
    public String strWWWAuthenticate_Method;
    /**
     * Realm text; a WWW-authenticate line is written only when both this and the method are
     * non-empty.
     */
    public String strWWWAuthenticate_Space;

    public Http_Response()
        {
        // getHeader calls length() on the string fields, so they must be filled here before use.
        this.init();
        }

    /**
     * Add new entry to header
     *
     * @param strData  all allowed with no special syntax - CRLF will be added automaticly
     */
    public void addMultipleHeader (String strKey, String strData)
        {
        // A null or empty key or value is silently ignored, as in the other add and set methods.
        if (strKey == null || strKey.length() == 0) {
            return;
            }
        if (strData == null || strData.length() == 0) {
            return;
            }

        // Example: ("Set-Cookie","a=1") followed by ("Set-Cookie","b=2") keeps two entries and
        // produces two header lines.
        vecAddMultipleHeader.addElement (new StringBuffer (strKey).append (": ").append (strData).toString());
        }

    //-------------------------------------------------------------------
    /**
     * Adds a single entry to the header, if the entry is known the data will be appended to the old entry
     *
     * @param  strData  all allowed with no special syntax, but the following:
     *                  if an entry with the same keyword exists the new data
     *                  will be added semicolon separated to the old one.
     */
    public void addSingleHeader (String strKey, String strData)
        {
        if (strKey == null || strKey.length() == 0) {
            return;
            }
        if (strData == null || strData.length() == 0) {
            return;
            }

        // The lookup is case-insensitive, so "cache-control" finds an existing "Cache-Control"
        // entry, which keeps its original key spelling.
        int idx = this.getHeaderIdx (strKey);
        if (idx == -1) {
            vecAddSingleHeader.addElement (new StringBuffer (strKey).append (": ").append (strData).toString());
            return;
            }

        String strCurrent = (String) vecAddSingleHeader.elementAt (idx);
        strCurrent = strCurrent.trim();
        // Example: the existing entry "Cache-Control: no-cache" plus the data "no-store" gives
        // "Cache-Control: no-cache; no-store"; if the old entry already ends in ";", no second
        // separator is added.
        if (strCurrent.endsWith (";") == false) strCurrent = new StringBuffer (strCurrent).append ("; ").toString();
        strCurrent = new StringBuffer (strCurrent).append (strData).toString();

        vecAddSingleHeader.setElementAt (strCurrent, idx);
        }

    /**
     * Clones the response-object
     *
     * <I>Hint:</I> The output-stream is not cloned !
     */
    public Object clone()
        {
        try {
            // super.clone copies fields shallowly, so osResponse and all strings are shared with
            // the original.
            Http_Response r = (Http_Response) super.clone();
            // The lists are copied so that adding headers to the copy, or calling init on it,
            // leaves the original unchanged; a shallow Vector copy is enough because the entries
            // are immutable strings.
            r.vecAddSingleHeader   = (Vector) vecAddSingleHeader.clone();
            r.vecAddMultipleHeader = (Vector) vecAddMultipleHeader.clone();
            return r;
            }
        catch (CloneNotSupportedException ex) {
            return null;
            } 
        }

    //-------------------------------------------------------------------
    /** Checks if a specific header already exists */
    public boolean containsHeader(String strKey) 
        {
        // Uses the same case-insensitive match as getHeaderIdx; strKey must not be null.
        if ((this.getHeaderIdx(strKey)) != -1)
            return true;
        return false;
        }

    /**
     * Gets the header-data from the complete response-object
     */
    public String[] getHeader() 
        {
        // Lines come in a fixed order: status line, Date, Server, Connection, then the optional
        // standard lines, then the single headers, the multiple headers and the terminating blank
        // line.
        Vector vecRes = new Vector(25, 5);

        // Example: protocol "HTTP/1.1", code 404 and text "Not Found" give "HTTP/1.1 404 Not
        // Found\r\n".
        vecRes.addElement(new StringBuffer(String.valueOf(this.strProtocol)).append(" ").append(this.intStatusCode).append(" ").append(this.strStatusCode).append("\r\n").toString());

        vecRes.addElement(new StringBuffer("Date: ").append(this.strDate).append("\r\n").toString());

        vecRes.addElement(new StringBuffer("Server: ").append(this.strServer).append("\r\n").toString());

        vecRes.addElement(new StringBuffer("Connection: ").append(this.strConnection).append("\r\n").toString());

        // An empty string marks a field as unset, so its line is left out.
        if (this.strContentType.length() != 0)
            vecRes.addElement(new StringBuffer("Content-Type: ").append(this.strContentType).append("\r\n").toString());

        if (this.strContentEncoding.length() != 0)
            vecRes.addElement(new StringBuffer("Content-Encoding: ").append(this.strContentEncoding).append("\r\n").toString());

        if (this.strContentRange.length() != 0)
            vecRes.addElement(new StringBuffer("Content-Range: ").append(this.strContentRange).append("\r\n").toString());

        if (this.strVary.length() != 0)
            vecRes.addElement(new StringBuffer("Vary: ").append(this.strVary).append("\r\n").toString());

        if (this.lngContentLength != -1)
            vecRes.addElement(new StringBuffer("Content-Length: ").append(this.lngContentLength).append("\r\n").toString());

        if (this.strLocation.length() != 0)
            vecRes.addElement(new StringBuffer("Location: ").append(this.strLocation).append("\r\n").toString());

        if (this.lngLastModified != -1)
            vecRes.addElement(new StringBuffer("Last-Modified: ").append(Helper.toHTTPDate((long) this.lngLastModified)).append("\r\n").toString());

        // Example: method "Basic" with space "admin" gives: WWW-authenticate: Basic realm="admin".
        if (this.strWWWAuthenticate_Method.length() != 0 && this.strWWWAuthenticate_Space.length() != 0)
            vecRes.addElement(new StringBuffer("WWW-authenticate: ").append(this.strWWWAuthenticate_Method).append(" realm=\"").append(this.strWWWAuthenticate_Space).append("\"").append("\r\n").toString());

        //Single headers replace standard entries with the same name
        for (int i = 0; i < vecAddSingleHeader.size(); i++) {
            String s = (String) vecAddSingleHeader.elementAt(i);
            int pp = s.indexOf(":");
            if (pp == -1) {
                continue;
                }

            // The prefix includes the colon, so "Content:" does not match "Content-Type:"; this
            // comparison is case-sensitive, unlike getHeaderIdx. Example: the single header
            // "Server: X" replaces the default Server line in place.
            String strCmp = s.substring(0, pp + 1);
            boolean blnFound = false;
            for (int h = 0; h < vecRes.size(); h++) {
                if (((String) vecRes.elementAt(h)).startsWith(strCmp)) {
                    vecRes.setElementAt(new StringBuffer(s).append("\r\n").toString(), h);
                    blnFound = true;
                    break;
                   }
                }
            // A name that has no standard line is appended after the standard block, trimmed.
            if (blnFound == false) {
                vecRes.addElement(new StringBuffer(s.trim()).append("\r\n").toString());
               }
            }

        for (int i = 0; i < vecAddMultipleHeader.size(); i++) {
                vecRes.addElement (new StringBuffer (((String) (vecAddMultipleHeader.elementAt (i))).trim()).append ("\r\n").toString());
                }
        
        //Done
        vecRes.addElement ("\r\n");

        // Deliver String-Array
        String[] s = new String[vecRes.size()];
        vecRes.copyInto(s);
        return s;
        }

    /**
     * Gets the index of the specified header-entry from the vector
     *
     * @param  strHeaderName Name of the searched entry
     *
     * @return The same-entry-index in the vector or -1 if not found
     */
    private int getHeaderIdx (String strHeaderName)
        {
        //Clean up for comparison
        String strKey = new StringBuffer (strHeaderName.toLowerCase()).append (":").toString();

        // The key gets a colon appended, e.g. "Vary" becomes "vary:", so only the whole name
        // matches and not a longer name that starts with it.
        for (int i = 0; i < vecAddSingleHeader.size(); i++) {
            String s1 = (String) vecAddSingleHeader.elementAt (i);

            //Clean up for comparison
            s1 = s1.toLowerCase();

            // Both sides are lowercase, which makes the match case-insensitive.
            if (s1.startsWith (strKey)) {
                return i;
                }

            }
        return -1;
        }

    //-------------------------------------------------------------------
    public void init()
        {
        // Perform reset
        this.strLocation = "";

        lngRequestFinished = TimeFactory.getTime();

        // The vectors are emptied in place; clones own separate vectors and are not affected.
        vecAddSingleHeader.removeAllElements();
        vecAddMultipleHeader.removeAllElements();

        // And filling with default data
        this.strProtocol = "HTTP/1.1";
        this.intStatusCode = 0;
        this.strStatusCode = "";
        // The date is taken when init runs, not when getHeader builds the lines.
        this.strDate = Helper.toHTTPDate(TimeFactory.getTime()); // current time in HTTP-Date Format
        this.strServer = "WelvoRa::HTTPD 1.63";
        this.strConnection = "close";
        this.strContentType = "";
        this.strContentEncoding = "";
        this.strContentRange = "";
        this.strVary = "";
        // The -1 values are the sentinels that getHeader checks to skip the length and date lines.
        this.lngContentLength = -1;
        this.lngLastModified = -1;
        this.lngTransferredBytes = 0;

        // Work-area
        this.strWWWAuthenticate_Method = "";
        this.strWWWAuthenticate_Space = "";

        return;
        }

    //-------------------------------------------------------------------
    public void setSingleHeader (String strKey, String strData)
        {
        if (strKey == null || strKey.length() == 0) {
            return;
            }
        if (strData == null || strData.length() == 0) {
            return;
            }

        // Unlike addSingleHeader, an existing entry is replaced as a whole, and the new key
        // spelling replaces the old one. Example: "cache-control: a" followed by
        // setSingleHeader("Cache-Control","b") becomes "Cache-Control: b".
        int idx = this.getHeaderIdx (strKey);
        if (idx == -1) {
            vecAddSingleHeader.addElement (new StringBuffer (strKey).append (": ").append (strData).toString());
            }
        else {
            vecAddSingleHeader.setElementAt (new StringBuffer (strKey).append (": ").append (strData).toString(), idx);
            }

        return;
        }
    //-------------------------------------------------------------------
    public String toString()
        {
        StringBuffer strb = new StringBuffer();
        // The result is the complete header block, including the final blank line.
        String[] s = this.getHeader();
        for (int i = 0; i < s.length; i++) {
            strb.append (s[i]);
            }

        return strb.toString();
        }
    //-------------------------------------------------------------------
    }
