/*
 * Adds a TOUCHED flag column, stored as '0' or '1', to a DDict table, with statements that set it
 * for all rows, set it for the current record's primary key, or delete rows where it is '0'. The
 * constructor registers the four SQL statements through ppsPut and keeps the returned indices.
 * Each db method fetches its statement through ppsGet under getLock and wraps any SQLException in
 * a DDictException. Calling dbUnTouchAll, then dbUpdateTouched for each record to keep, then
 * dbDeleteUntoched removes the rows not marked in between.
 */
package de.norvania.ddict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DDict_TOUCHED extends DDict {

    /**
     * Flag value that dbUpdateTouched writes for the current record; true is stored as '1'.
     */
    public boolean blnDB_TOUCHED;

    /**
     * Indices from ppsPut, set in the constructor and passed to ppsGet by the db methods.
     */
    private int intPPS_default_DeleteUntouched = -1;

    private int intPPS_default_TouchAll = -1;

    private int intPPS_default_UnTouchAll = -1;

    private int intPPS_default_SetTouched = -1;

    public DDict_TOUCHED(String strTableName, Connection con) throws SQLException {
        super(strTableName, con);

        intPPS_default_DeleteUntouched =
                ppsPut(new StringBuffer("DELETE FROM ").append(infTableName()).append(" WHERE TOUCHED='0'").toString());
        intPPS_default_TouchAll =
                ppsPut(new StringBuffer("UPDATE ").append(infTableName()).append(" SET TOUCHED='1'").toString());
        intPPS_default_UnTouchAll =
                ppsPut(new StringBuffer("UPDATE ").append(infTableName()).append(" SET TOUCHED='0'").toString());
        intPPS_default_SetTouched =
                ppsPut(new StringBuffer("UPDATE ").append(infTableName()).append(" SET TOUCHED=? ").append(getPK_WHERE()).toString());
    }

    /**
     * Clears the touched flag in addition to whatever super.chPreset resets.
     */
    public void chPreset() {
        super.chPreset();
        blnDB_TOUCHED = false;
    }

    /**
     * Returns the number of rows deleted.
     */
    public int dbDeleteUntoched() {
        statStart("dbDeleteUntouched");

        PreparedStatement pps = null;
        int intResult = 0;

        synchronized (getLock()) {
            try {
                pps = ppsGet(intPPS_default_DeleteUntouched);
                intResult = pps.executeUpdate();
            }
            catch (SQLException e) {
                throw new DDictException(e);
            }
        }

        statStop("dbDeleteUntouched");

        return intResult;
    }

    public void dbTouchAll() {
        statStart("dbTouchAll");

        PreparedStatement pps = null;

        synchronized (getLock()) {
            try {
                pps = ppsGet(intPPS_default_TouchAll);
                pps.executeUpdate();
            }
            catch (SQLException e) {
                throw new DDictException(e);
            }
        }

        statStop("dbTouchAll");
    }

    public void dbUnTouchAll() {
        statStart("dbUnTouchAll");

        PreparedStatement pps = null;

        synchronized (getLock()) {
            try {
                pps = ppsGet(intPPS_default_UnTouchAll);
                pps.executeUpdate();
            }
            catch (SQLException e) {
                throw new DDictException(e);
            }
        }

        statStop("dbUnTouchAll");
    }

    public boolean dbUpdateTouched() {
        statStart("dbUpdateTouched");

        PreparedStatement pps = null;
        boolean blnResult = false;

        synchronized (getLock()) {
            try {
                pps = ppsGet(intPPS_default_SetTouched);

                // Parameter 1 is the flag; primary key values follow from parameter 2 in vecFields
                // order, filling the WHERE clause built by getPK_WHERE.
                pps.setString(1, blnDB_TOUCHED ? "1" : "0");
                int intCnt = 2;
                for (int i = 0; i < vecFields.size(); i++) {
                    DDictID ddID = (DDictID) vecFields.elementAt(i);
                    if (ddID.blnIsPK) {
                        map_object2pps(pps, intCnt++, ddID);
                    }
                }

                // True when at least one row matched the primary key.
                blnResult = (pps.executeUpdate() > 0);
            }
            catch (SQLException e) {
                throw new DDictException(e);
            }
        }

        statStop("dbUpdateTouched");

        return blnResult;
    }
}
