package net.welvora.httpd.servlet;

import de.norvania.util.TimeFactory;

import java.util.Hashtable;

/** 
 * Encapsulates the session data for one user.
 */

public class SessionData {


    /**
     * Indicates, if this session was new
     */
    public transient boolean blnIsNewSession = false;
    
    public String strID = null;

    public long lngCreationTime = -1;

    public long lngLastAccessedTime = -1;

    /**
     * in ms
     */
    public long lngMaxInactiveInterval = -1;

    /**
     * Contains all values this servlet set
     * <Object>
     */
    public Hashtable hshValues = null;

    public boolean isValidSession() {
        // The session stays valid while the time since last access is at most the interval. For
        // example, with last access at 1000 and an interval of 30000, it is valid up to 31000.
        if ((TimeFactory.getTime() - lngLastAccessedTime) > lngMaxInactiveInterval) {
            return false;
        }
        return true;
    }

}
