/*
 * Pairs a connection with SQL text, prepares the statement lazily and reuses it afterwards, and
 * keeps a usage counter that callers raise and reset.
 */
package de.norvania.ddict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DDictPPS {

    private String strQuery = "";

    private Connection con = null;

    private PreparedStatement pps = null;

    private int intUsageCount = 0;

    public DDictPPS(Connection con, String strQuery) {
        this.con = con;
        this.strQuery = strQuery;
    }

    /**
     * Equal when both query texts and both connections are equal; a null query or connection on
     * either side gives false, even for the same object.
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof DDictPPS))
            return false;

        DDictPPS pps = (DDictPPS) o;

        if (strQuery == null || pps.strQuery == null)
            return false;

        if (!strQuery.equals(pps.strQuery))
            return false;

        if (con == null || pps.con == null)
            return false;

        if (!con.equals(pps.con))
            return false;

        return true;
    }

    public Connection getConnection() {
        return con;
    }

    public PreparedStatement getPreparedStatement() throws SQLException {

        // The statement is prepared on the first call and the same one is returned afterwards; the
        // preparation is synchronized on the connection.
        if (pps == null) {
            synchronized (con) {
                pps = con.prepareStatement(strQuery);
            }
        }

        return pps;
    }

    public String getQuery() {
        return strQuery;
    }

    public int getUsageCount() {
        return intUsageCount;
    }

    /**
     * Combines the same two fields that equals compares, so equal objects get equal hashes.
     */
    public int hashCode() {
        return (strQuery == null ? 0 : strQuery.hashCode()) * 31 + (con == null ? 0 : con.hashCode());
    }

    public void incUsageCount() {
        intUsageCount++;
    }

    public void reset() {
        intUsageCount = 0;
    }

    public String toString() {
        StringBuffer strb = new StringBuffer();

        strb.append("[Query=");
        strb.append(strQuery == null ? "NULL" : strQuery);
        strb.append("] Connection=");
        strb.append(con == null ? "NULL" : String.valueOf(con.hashCode()));
        strb.append("]");

        return strb.toString();
    }
}
