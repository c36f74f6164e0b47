/*
 * Base class for session stores, in which subclasses supply storage through createSession,
 * getSession, putSession, isValid and cleanup. The constructor reads the timeout, the cleanup
 * cycle and the session identifier name from Configuration and sets the static
 * HttpSession_Impl.SESSION_IDENTIFIER. It then starts a CleanupThread that calls cleanup once per
 * cycle until dispose stops it. Lookups wrap the stored SessionData in a new HttpSession_Impl each
 * time, and putHttpSession hands the data back to the subclass.
 */
package net.welvora.httpd.servlet;

import de.norvania.util.Application;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import javax.servlet.http.HttpServletRequest;

import net.welvora.httpd.config.Configuration;

/** 
 * Manages the sessions. Subclasses define how the sessions
 * are stored.
 */

public abstract class SessionManager extends Application {

    protected Configuration cnf = null;

    protected LogContext log = null;

    protected long lngSessionTimeout = 0;

    protected long lngCleanupCycle = 0;

    /**
     * Periodically purges all outdated sessions
     */
    private CleanupThread thrdCleaner = null;

    /** 
     * Wakes up in a defined interval and disposes all sessions, that 
     * are not longer valid.
     */
    
    static class CleanupThread extends Thread {
        /**
         * Back-reference used both for logging and for calling cleanup.
         */
        SessionManager sessionManager;
        private boolean blnIsRunning;    
        private long lngWaitTime = 0;
        private LockObject objLock;
        public CleanupThread(SessionManager sessionManager, long waitTime) {
            super();
            objLock = new LockObject();
            this.sessionManager = sessionManager;
            blnIsRunning = true;
            lngWaitTime = waitTime;
            blnIsRunning = true;
            setName("SessionManager-Cleanup");
            setPriority(Thread.MAX_PRIORITY);
            // The thread starts itself, so constructing it is enough to begin the cleanup cycle.
            this.start();
        }
        
        public void dispose() {
            sessionManager.log.write("D Disposing SessionManager-Cleanup thread");
            // The flag is cleared before the notify, so the woken run loop sees it and exits
            // without another cleanup.
            blnIsRunning = false;      
            objLock.lo_notify();      
            try {
                // join waits for any cleanup already in progress, so SessionManager.dispose's own
                // cleanup never overlaps it.
                join();
            } catch (InterruptedException e) {
                // Yes yes, what should we do?
            }
            sessionManager.log.write("D SessionManager-Cleanup thread disposed");
            
            // The lock is disposed only after the thread has ended and no longer waits on it.
            objLock.dispose();
        }

        public void run() {
            while (blnIsRunning) {
                
                // Waits on objLock for the cycle time; dispose and forceCleanup call lo_notify on
                // the same lock to end the wait early.
                objLock.lo_wait(lngWaitTime);
                
                // The flag is checked again after waking because dispose wakes the thread in order
                // to stop it.
                if (!blnIsRunning) {
                    break;
                }
                
                sessionManager.cleanup();
            }
        }
    }

    public SessionManager(LogContext log, Configuration cnf) {
        super();
        this.log = log;
        this.cnf = cnf;
        init0();
    }

    /** 
     * Called by the cleanup thread and on dispose
     */
    protected abstract void cleanup();

    public HttpSession_Impl createHttpSession(HttpServletRequest req) {
        HttpSession_Impl httpsession = new HttpSession_Impl(createSession(req));
        return httpsession;
    }

    /** 
     * Creates a new session.
     * 
     * @param req servlet
     * @return The new session-data
     */
    public abstract SessionData createSession(HttpServletRequest req);

    public void dispose() {
        // blnDisposed from Application makes repeated dispose calls no-ops.
        if (super.blnDisposed) {
            return;
        }
        super.blnDisposed = true;
        if (thrdCleaner != null) {
            // The cleaner is stopped before the final cleanup so the two never run at the same
            // time.
            thrdCleaner.dispose();
        }
        cleanup();
    }

    public void forceCleanup() {
        synchronized (thrdCleaner) {
            // Wakes the cleaner so it runs cleanup now instead of at the end of its cycle.
            thrdCleaner.objLock.lo_notify();
        }
    }

    /**
     * @return null, if session is invalid
     */
    public HttpSession_Impl getHttpSession(String strID) {
        // Both a failed isValid and a missing entry give null.
        if (!isValid(strID)) {
            return null;
        }
        SessionData sd = getSession(strID);
        if (sd == null) {
            return null;
        }
        // Update the timer
        sd.blnIsNewSession = false;
        // Marks the session as no longer new and refreshes the time that
        // SessionData.isValidSession measures lngMaxInactiveInterval from.
        sd.lngLastAccessedTime = TimeFactory.getTime();
        return new HttpSession_Impl(sd);
    }

    protected abstract SessionData getSession(String strID);

    /**
     * @return A human readable and formatted statistic
     */
    public abstract String getStatistics();

    private void init0() {
        lngCleanupCycle = cnf.lngSrvlSessionCleanupCycle;
        lngSessionTimeout = cnf.lngSrvlSessionTimeout;
        // This is a static field, so the last SessionManager created sets it for every session.
        HttpSession_Impl.SESSION_IDENTIFIER = cnf.strSrvlSessionID;
        log.write("# Starting session-cleaner");
        try {
            thrdCleaner = new CleanupThread(this, lngCleanupCycle);
        } catch (Throwable t) {
            log.write("? While starting session cleaner",t);
            // Any failure to start the cleaner aborts construction; the cause is logged but not
            // attached to the exception.
            throw new RuntimeException();
        }
        log.write("# Session-cleaner started");
    }

    public abstract boolean isValid(String strID);

    public void putHttpSession(HttpSession_Impl hs) {
        SessionData sd = hs._getSessionData();
        putSession(sd);
    }

    protected abstract void putSession(SessionData sd);

    public abstract String toString();

}
