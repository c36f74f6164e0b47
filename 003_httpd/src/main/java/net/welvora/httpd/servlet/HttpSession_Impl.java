/*
 * A view of the SessionData that a SessionManager keeps, with servlet-style accessors for reading
 * and changing it. Attributes live in the data's Hashtable, so every change is visible to the
 * manager at once. The old value methods forward to the attribute methods.
 */
package net.welvora.httpd.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A HttpSession over the SessionData a SessionManager keeps.
 */

public class HttpSession_Impl implements HttpSession {

    /**
     * Name of the cookie or URL parameter that carries the session id
     */
    public static String SESSION_IDENTIFIER = "sessid";

    private SessionData sd = null;

    public HttpSession_Impl(SessionData sd) {
        this.sd = sd;
        // Creates the map if missing so that every accessor can use it without a null check.
        if (sd.hshValues == null) {
            sd.hshValues = new Hashtable();
        }
    }

    public SessionData _getSessionData() {
        return sd;
    }

    public Object getAttribute(String strName) {
        return sd.hshValues.get(strName);
    }

    public Enumeration getAttributeNames() {
        return sd.hshValues.keys();
    }

    public long getCreationTime() {
        return sd.lngCreationTime;
    }

    public String getId() {
        return sd.strID;
    }

    public long getLastAccessedTime() {
        return sd.lngLastAccessedTime;
    }

    public int getMaxInactiveInterval() {
        // Stored in milliseconds and returned in seconds.
        return (int) (sd.lngMaxInactiveInterval / 1000);
    }

    /**
     * The session data doesn't know its context: always null.
     */
    public javax.servlet.ServletContext getServletContext() {
        return null;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getValue(String strName) {
        return getAttribute(strName);
    }

    public String[] getValueNames() {
        String[] s = new String[sd.hshValues.size()];
        sd.hshValues.keySet().toArray(s);
        return s;
    }

    public void invalidate() {
        // Marks the session with an interval of -1 and empties its values; the id stays.
        sd.lngMaxInactiveInterval = -1;
        sd.hshValues.clear();
    }

    public boolean isNew() {
        return sd.blnIsNewSession;
    }

    public void putValue(String strName, Object obj) {
        setAttribute(strName, obj);
    }

    public void removeAttribute(String strName) {
        sd.hshValues.remove(strName);
    }

    public void removeValue(String strName) {
        removeAttribute(strName);
    }

    public void setAttribute(String strName, Object obj) {
        // Null means remove, because a Hashtable rejects null values.
        if (obj == null) {
            removeAttribute(strName);
        } else {
            sd.hshValues.put(strName, obj);
        }
    }

    public void setMaxInactiveInterval(int intSeconds) {
        // Multiplying by 1000L does the math in long, which avoids int overflow for large second
        // counts.
        sd.lngMaxInactiveInterval = intSeconds * 1000L;
    }

    public String toString() {
        return new StringBuffer("ID=").append(sd.strID).append(", new=").append(sd.blnIsNewSession)
                .append(", values=").append(sd.hshValues).toString();
    }
}
