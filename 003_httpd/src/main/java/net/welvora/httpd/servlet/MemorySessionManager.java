/*
 * Keeps sessions in an in-memory Hashtable. createSession builds a new SessionData with a unique
 * id but does not store it; putSession stores it under its id, and getSession and isValid look it
 * up. cleanup removes each session that is no longer valid and logs how many it removed.
 */
package net.welvora.httpd.servlet;

import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.welvora.httpd.config.Configuration;

/**
 * This sessionmanager keeps the sessions in memory; they are lost when the
 * server stops.
 */

public class MemorySessionManager extends SessionManager {

    /**
     * Maps session id to SessionData. Single Hashtable calls are synchronized, and cleanup also
     * locks the table for its whole scan.
     */
    private Hashtable hshSessions = new Hashtable();

    /** Internal sessioncounter */
    private int intSessionCount = 0;

    /** Random source for the unguessable part of session ids */
    private final SecureRandom rndSessionId = new SecureRandom();

    public MemorySessionManager(LogContext log, Configuration cnf) {
        super(log, cnf);
    }

    protected void cleanup() {
        int intCntCleaned = 0;
        // Holding the table's lock keeps puts from other threads out while the scan removes
        // entries.
        synchronized (hshSessions) {
            for (Enumeration e = hshSessions.elements(); e.hasMoreElements();) {
                SessionData sd = (SessionData) e.nextElement();
                if (!sd.isValidSession()) {
                    hshSessions.remove(sd.strID);
                    intCntCleaned++;
                }
            }
        }
        super.log.write("# Removed " + intCntCleaned + " sessions");
    }

    /**
     * Synchronized so that the counter is incremented by one caller at a time and ids stay
     * distinct. The caller must pass the result to putSession before getSession can find it.
     */
    public synchronized SessionData createSession(HttpServletRequest req) {
        long lngTime = TimeFactory.getTime();

        SessionData sd = new SessionData();
        sd.blnIsNewSession = true;
        sd.hshValues = new Hashtable();
        sd.lngCreationTime = lngTime;
        sd.lngLastAccessedTime = lngTime;
        // Each session starts with the timeout the manager holds at creation time.
        sd.lngMaxInactiveInterval = super.lngSessionTimeout;
        // The id is "ID", the creation time in hex, the counter, and two random longs in hex. The
        // counter keeps ids unique even within one millisecond.
        sd.strID = new StringBuffer("ID").append(Long.toHexString(lngTime)).append("-").append(++intSessionCount)
                .append("-").append(Long.toHexString(rndSessionId.nextLong())).append(Long.toHexString(rndSessionId.nextLong())).toString();
        return sd;
    }

    protected SessionData getSession(String strID) {
        return (SessionData) hshSessions.get(strID);
    }

    public String getStatistics() {
        return "Entries total: " + hshSessions.size();
    }

    public boolean isValid(String strID) {
        // A null id is refused before the lookup, since Hashtable.get throws on null.
        if (strID == null) {
            return false;
        }
        // Unknown ids and expired sessions that cleanup has not yet removed both count as invalid.
        SessionData sd = getSession(strID);
        return (sd != null) && sd.isValidSession();
    }

    protected void putSession(SessionData sd) {
        hshSessions.put(sd.strID, sd);
    }

    public String toString() {
        return getStatistics();
    }
}
