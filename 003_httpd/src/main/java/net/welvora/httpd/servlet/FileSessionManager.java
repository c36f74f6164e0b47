/*
 * Keeps servlet session values in one serialized file per session ID under the configured
 * directory, while an in-memory Hashtable maps each ID to a Header that holds only its timing
 * data. putSession writes a session's value table to its file and records the header. getSession
 * rebuilds a SessionData from the header and reads the values back. isValid requires a header, an
 * existing file and an unexpired session, and cleanup drops expired headers together with their
 * files. createSession only builds a new ID and an empty value table, so the other methods know a
 * session only once putSession has stored it.
 */
package net.welvora.httpd.servlet;

import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.util.Helper;

/**
 * This sessionmanager saves each session in its own file.
 *
 * The sessioninformation is not stored in a database but in binary files in the configured folder.
 * The folder is created if missing and emptied on startup.
 */
public class FileSessionManager extends SessionManager
    {
    /**
     * Maps a session ID to its Header; it is created in init, and the methods that work on the
     * table synchronize on it.
     */
    private Hashtable hshHeaders;
    private String strPath;
    /**
     * Set to 50 in init; it caps the number of deletions in one cleanup run.
     */
    private int intMaxFileRemovePerScan;

    /** Internal sessioncounter */
    private int intSessionCount;

    /** Source of the unpredictable part of the ID-String */
    private final SecureRandom rndSession = new SecureRandom();


    /** Objects of this class are stored in the hashtable */
    class Header
        {
        /**
         * Used both as the key in hshHeaders and as the file name inside strPath.
         */
        String strID;
        long lngCreationTime;
        long lngLastAccessedTime;
        long lngMaxInactiveInterval;

        /**
         * Only the ID and the times are copied; the value table is not kept, so the values live
         * only in the file.
         */
        public Header (SessionData sd)
            {
            lngCreationTime =       -1;
            lngLastAccessedTime =   -1;
            lngMaxInactiveInterval = -1;

            strID =                 sd.strID;
            lngCreationTime =       sd.lngCreationTime;
            lngLastAccessedTime =   sd.lngLastAccessedTime;
            lngMaxInactiveInterval = sd.lngMaxInactiveInterval;
            }

        /** Converts a header to a sessiondata-object */
        public SessionData getSessionData()
            {
            // The returned object has hshValues set to null; getSession loads the values from the
            // file.
            SessionData sd = new SessionData();
            sd.strID = this.strID;
            sd.lngCreationTime = this.lngCreationTime;
            sd.lngLastAccessedTime = this.lngLastAccessedTime;
            sd.lngMaxInactiveInterval = this.lngMaxInactiveInterval;
            sd.hshValues = null; // Not copied
            return sd;
            }

        } // Class Header


    //--------------------------------------------------------------------------
    public FileSessionManager(LogContext log, Configuration cnf)
        {
        super(log, cnf);

        try {
            // Failures in init are logged rather than thrown, so the object is still created when
            // the directory setting is empty.
            init();
           }
        catch (Throwable t) {
            log.write ("? init():",t);
           }

        return;
        }

    //-------------------------------------------------------------------
    protected void cleanup()
        {
        int intCntCleaned = 0;
        int intCntTotal = 0;

        // The lock is held for the whole scan, so putSession, getSession and isValid wait until it
        // ends.
        synchronized (hshHeaders) {
            super.log.write ("D Starting cleanup");

            for (Enumeration e = hshHeaders.elements(); e.hasMoreElements();) {
                intCntTotal ++;
                Header h = (Header) e.nextElement();

                //Is loaded each time so we need no reference of it
                SessionData sd = h.getSessionData();

                if (sd.isValidSession() == true) {
                    // That entry is still valid
                    continue;
                    } //if

                // The header is removed even if deleting the file fails; the failure is only
                // logged.
                hshHeaders.remove (sd.strID);
                File f = new File (strPath, h.strID);
                if (f.delete() == false) {
                    super.log.write(new StringBuffer("? Cannot delete ").append(f.getPath()).toString());
                 }

                intCntCleaned ++;

                // The counter is checked after each removal, so one scan removes up to 51 entries:
                // after the 51st, 51 > 50 ends the loop.
                if (intCntCleaned > intMaxFileRemovePerScan) {
                    // Limit overflow
                    super.log.write ("! Limit of files to clean reached, will continue in the next cycle");
                    break;
                   }
                } //for
          } //sync

        // intCntTotal counts only the entries examined before an early stop, so it can be lower
        // than the table size.
        super.log.write (new StringBuffer("# Removed ").append (intCntCleaned).append (" entries of ").append (intCntTotal).toString());
        return;
        }

    //-------------------------------------------------------------------
    public synchronized SessionData createSession (HttpServletRequest req)
        {
        // A single timestamp serves as both the creation time and the last-access time of a new
        // session.
        long lngTime = TimeFactory.getTime();

        SessionData sc = new SessionData();
        sc.blnIsNewSession = true;

        // Creates data for the unique ID-String
        sc.hshValues = new Hashtable();
        sc.lngCreationTime = lngTime;
        sc.lngLastAccessedTime = lngTime;
        sc.lngMaxInactiveInterval = super.lngSessionTimeout;
        // The ID is "ID", the time in hex, "-", a per-manager counter, "-", and then two random
        // longs in hex. Example: time 255 for the first session gives "IDff-1-" followed by the
        // random hex digits. The counter keeps IDs created in the same millisecond apart.
        sc.strID = new StringBuffer ("ID").append (Long.toHexString (lngTime)).append ("-").append (Integer.toString (++intSessionCount))
            .append ("-").append (Long.toHexString (rndSession.nextLong())).append (Long.toHexString (rndSession.nextLong())).toString();

        return sc;
        }

    //--------------------------------------------------------------------------
    protected SessionData getSession (String strID)
        {
        // The lock keeps this read from overlapping a putSession write or a cleanup delete of the
        // same file.
        synchronized (hshHeaders) {
            Header h = (Header) hshHeaders.get (strID);
            SessionData sd = h.getSessionData();

            File f = new File (strPath, h.strID);
            // A header with no file gives null, the same result as a failed read.
            if (false == f.exists()) {
                return null;
                 }

            // Clearing old data (maybe optional and can be done while new data is read)
            if (null != sd.hshValues) {
                sd.hshValues.clear();
                sd.hshValues = null;
               }

            ObjectInputStream ois = null;
            try {
                // The file holds the single serialized Hashtable written by putSession.
                ois = new ObjectInputStream (new FileInputStream (f));

                // Reads the data
                sd.hshValues = (Hashtable) (ois.readObject());
               }
            catch (IOException ioe) {
                // Something is wrong with the persistent data of the session
                super.log.write("? Error reading sessisondata.", ioe);
                // Any read or class error gives null, so callers cannot tell a damaged file from a
                // missing one.
                return null;
               }
            catch (ClassNotFoundException cnfe) {
                // Something is wrong with the persistent data of the session
                super.log.write("? Error reading sessisondata.", cnfe);
                return null;
               }
            catch (Throwable th) {
                super.log.write("? Unknown error while reading sessisondata", th);
                return null;
               }
            finally {
                Helper.close (ois);
               }

            // A stored null table is replaced by an empty one, so a returned session always has a
            // non-null hshValues.
            if (sd.hshValues == null) {
                sd.hshValues = new Hashtable();
            }
            return sd;
        } // synchronized
        } // getSession

    //-------------------------------------------------------------------
    /**
     * Gets some cache statistics
     */
    public String getStatistics()
        {
        StringBuffer strb = new StringBuffer();
        strb.append ("Entries total: ");
        strb.append (hshHeaders.size());
        strb.append (", valid entries: ");

        int intValid = 0;
        // The total above is read without the lock, while the count of valid entries is taken
        // under it.
        synchronized(hshHeaders) {
            for (Enumeration e = hshHeaders.elements(); e.hasMoreElements();) {
                Header h = (Header) e.nextElement();

                //Is loaded each time so we need no reference of it
                SessionData sd = h.getSessionData();

                if (sd.hshValues != null && sd.isValidSession() == true) {
                    intValid++;
                    }
                }
           }
        strb.append (intValid);

        return strb.toString();
        } // method

    //-------------------------------------------------------------------
    private void init()
        {
        hshHeaders = new Hashtable();
        // An empty or null directory setting throws; the constructor catches and logs this.
        strPath = super.cnf.strSrvlSessionDirectory;
        if (strPath == null || strPath.length() == 0) {
            throw new RuntimeException ("'directory' entry is empty");
         }

        intMaxFileRemovePerScan = 50;

        File f = new File (strPath);
        // Also creates missing parent folders; the result of mkdirs is not checked.
        f.mkdirs();

        // Removes sessions left over from earlier runs
        String[] s = f.list();
        // Only the directory's direct entries are deleted; old files are useless anyway, because
        // hshHeaders starts empty.
        for (int i=0; i<s.length; i++) {
            new File (strPath, s[i]).delete();
           }

        return;
        }

    //--------------------------------------------------------------------------
    /**
     *
     * @return true if a header and a file exist for the ID and the session is still valid
     */
    public boolean isValid (String strID)
        {
        if (strID == null) {
            return false;
            }

        SessionData sd = null;

        synchronized (hshHeaders) {
            Header h = (Header) hshHeaders.get (strID);
            if (h == null) {
                return false;
                }

            File f = new File (strPath, h.strID);
            if (false == f.exists()) {
                super.log.write ("? Have header but no file for it !");
                return false;
                }
            sd = h.getSessionData();
          } //sync

        // Validity is judged outside the lock, using the copied timings.
        return (sd.isValidSession());
        } //method

    //--------------------------------------------------------------------------
    protected void putSession(SessionData sd)
        {
        synchronized (hshHeaders) {
            // The header is built first, and it is registered even if the write below fails.
            Header h = new Header (sd);
            File f = new File (strPath, h.strID);

            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream (new FileOutputStream (f));
                // Only the value table is written; the ID and the times stay in the Header.
                oos.writeObject (sd.hshValues);
               }
            catch (IOException e) {
                super.log.write ("? Error writing sessisondata", e);
               }
            Helper.close (oos);

            // After storing, the caller's SessionData no longer holds any values; the file is the
            // only copy until getSession reads it again.
            sd.hshValues.clear();
            sd.hshValues = null;

            // Storing the same ID again replaces its earlier header, and the file above has
            // already been overwritten.
            hshHeaders.put (h.strID, h);
        }
        return;
        } //method putSession()

    //--------------------------------------------------------------------------
    public String toString()
        {
        return getStatistics();
        }

    //-------------------------------------------------------------------
    }; //class FileSessionManager
