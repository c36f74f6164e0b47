package de.norvania.sql;

import de.norvania.util.HelperIO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class SQLconnection {

	private static String strDB_Host		= "localhost";
	private static String strDB_Port      = "6790";
	private static String strDB_Database  = null;
	private static String strDB_User		= null;
	private static String strDB_Pass     = null;
	private static String strDB_Schema   = "cmm";
	/**
	 * Applied to every new connection; callers pass java.sql.Connection constants through
	 * setDB_TransactionIsolation.
	 */
	private static int intTransactionIsolation	= Connection.TRANSACTION_READ_UNCOMMITTED;
	/**
	 * Stays null until loadDriver succeeds; once set, later calls return at once.
	 */
	private static String strDriverUsed = null;

	//
	//	Constructor
	//

	private SQLconnection() {
	}

    public static final Connection getConnection() throws	SQLException {

        // The class lock serializes the driver search and connecting, so concurrent callers
        // connect one at a time.
        synchronized(SQLconnection.class) {
            Connection con = null;
            Statement stmt = null;
            loadDriver();

            String url =
                new StringBuffer("jdbc:db2://")
                .append(strDB_Host).append(":")
                .append(strDB_Port).append("/")
                .append(strDB_Database).toString();

            try {
                con = DriverManager.getConnection(url, strDB_User, strDB_Pass);
            } catch (SQLException sqlex) {
                throw sqlex;
            } catch (Throwable t) {
                // Errors that are not SQLExceptions are rethrown as SQLException carrying only
                // their message.
                throw new SQLException(t.getMessage());
            } // Versucht wurde: connect

            try {
                con.setTransactionIsolation(intTransactionIsolation);
                // With auto-commit off, the caller must commit or roll back the work itself.
                con.setAutoCommit(false);
                stmt = con.createStatement();
                stmt.execute(new StringBuffer("set schema ").append(strDB_Schema).toString());
                HelperIO.close(stmt);
                // Commits so the transaction opened by set schema is closed before the connection
                // is handed out.
                HelperIO.commit(con);

                return con;
            } catch (SQLException e) {
                // If any setup step fails, the connection is closed before the exception is
                // rethrown, so it is not left open.
                HelperIO.close(con);
                throw e;
            } finally {
                // Also closes the statement when execute fails before the close above.
                HelperIO.close(stmt);
            }
        }
		
    }

	private static final void loadDriver() throws SQLException {
		
        if (strDriverUsed != null) return;
		// Names are tried in list order. The loop does not stop at a hit: each loadable name is
		// instantiated, and the last one found is recorded.
		Vector vecDriver = new Vector();

		vecDriver.addElement("COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("com.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp8.COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp3c.COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp3.COM.ibm.db2.jdbc.net.DB2Driver"		);

		vecDriver.addElement("db2v6fp8c.COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp8.COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp3c.COM.ibm.db2.jdbc.net.DB2Driver"		);
		vecDriver.addElement("db2v6fp3.COM.ibm.db2.jdbc.net.DB2Driver"		);

		// Gefunden?
		boolean blnFound = false;

		// Ein genutzter Driver?
 		String strDriver = null;

		// Alle möglichkeiten durchprobieren
		for (int i = 0; i < vecDriver.size(); ++i) {

            try {

                strDriver = (String) vecDriver.elementAt(i);
                // A missing class throws ClassNotFoundException, which only moves on to the next
                // name.
                Class.forName (strDriver).newInstance ();

                // Gefunden, Driver merken
                strDriverUsed	= strDriver;
                blnFound		= true;
            } catch (IllegalAccessException	iaex) {
                // Access and instantiation failures abort the whole search instead of trying
                // further names.
                throw new SQLException(iaex.getMessage());
            } catch (InstantiationException	iaex) {
                throw new SQLException(iaex.getMessage());
            } catch (ClassNotFoundException	cnfex) {

                // Nicht gefunden also nichts tun
            } catch (Throwable t) {
                // Any other error also aborts, with the driver name put in front of the message.
                throw new SQLException(new StringBuffer("Driver ").append(strDriver).append(": ").append(t.getMessage()).toString());
            }

		}

		if (!blnFound) {
            // Reached only when no name in the list could be loaded.
            throw new SQLException("Cannot load a matching driver");
        }

	}

	public static final void setDB_Database(String database) {
		strDB_Database = database;
	}

	public static final void setDB_Host(String host) {
		strDB_Host = host;
	}

	public static final void setDB_Pass(String pass) {
		strDB_Pass = pass;
	}

	public static final void setDB_Port(int port) {
		// Example: 50000 becomes "50000".
		strDB_Port = String.valueOf(port);
	}

	public static final void setDB_Port(String port) {
		strDB_Port = port;
	}

	public static final void setDB_Schema(String schema) {
		strDB_Schema = schema;
	}

	public static final void setDB_TransactionIsolation(final int isolation) {
		intTransactionIsolation = isolation;
	}

	public static final void setDB_User(String user) {
		strDB_User = user;
	}

}
