package de.norvania.sql;

import de.norvania.util.HelperIO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Helper methods for DB connection handling
 */
public class SQLconnection {

    /**
     * The db host address. (Default localhost)
     */
    private static String strDB_Host           = "localhost";

    /**
     * The db host port.   (Default 6790)
     */
    private static String strDB_Port           = "6790";

        /**
     * The name of the database to connect to.
     */
    private static String strDB_Database       = null;

    /**
     * The username to use when connecting to the database.
     */
    private static String strDB_User           = null;

    /**
     * The password to use when connecting to the database.
     */
    private static String strDB_Pass           = null;

    /**
     * The name of the schema to use.
     */
    private static String strDB_Schema         = "cmm";

    /**
     * The transaction isolation level to be used.
     */
    private static int    intTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;

    /**
     * The actual used driver.
     */
    private static String strDriverUsed     = null;

    /**
     * Default constructor
     */
    private SQLconnection() {
    }


    /**
     * Get a connection to the configured database.
     * <p/>
     * Loads a matching driver if necessary, sets the configured transaction
     * isolation, disables auto-commit and sets the configured schema as default
     * schema and function path.
     *
     * @return The opened connection.
     * @exception SQLException No driver could be loaded or the connection could not be set up.
     */
	public final static synchronized Connection getConnection() throws SQLException {

        Connection con = null;
        Statement stmt = null;
        String strDBURL;
        boolean blnSetupDone = false;

        // The driver class must be loaded before DriverManager can resolve the db2 URL. After one
        // success this returns at once.
        loadDriver();

        // create URL to DB-Server
        strDBURL = "jdbc:db2://" + strDB_Host + ":" + strDB_Port + "/" + strDB_Database;

        // try to open DB connection
        try {
            con = DriverManager.getConnection(strDBURL, strDB_User, strDB_Pass);
        } catch (SQLException e) {
            throw e;
        } catch (Throwable e) {
            // Other failures are wrapped, so callers only ever see SQLException.
            throw new SQLException(e.getMessage());
        }


        try
        {
            // Set transaction isolation etc.
            // At this point, con is not null
            con.setTransactionIsolation(intTransactionIsolation);
			// Auto-commit is off, so callers must commit their own work. Only the setup statements
			// are committed below.
			con.setAutoCommit(false);
			stmt = con.createStatement();

            // set this as default schema for our actual connection
            stmt.execute("set schema " + strDB_Schema);

            // enables to undecorate some tables
            stmt.execute("set current function path " + strDB_Schema);

			HelperIO.close(stmt);
			HelperIO.commit(con);
			// Set only after the commit. If any setup step throws, the finally block closes the
			// connection and the exception propagates, so no half-configured connection is
			// returned.
			blnSetupDone = true;

        }
        finally
        {
			HelperIO.close(stmt);
			if (!blnSetupDone) {
				HelperIO.close(con);
			}
		}

        return con;

    }


	/**
	 * Load a matching driver.
	 * Every driver of the list that can be found is loaded; the last one loaded is remembered.
     *
     * @throws SQLException
	 */
	 private final static void loadDriver() throws SQLException {

		// A successful load is remembered for the JVM. The check is unguarded but only reached
		// from the synchronized getConnection.
		if(strDriverUsed != null)
			return;

		boolean blnFound = false;
		Vector vecDriver = new Vector();
		vecDriver.addElement("COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("com.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp8.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp3c.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp3.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp8c.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp8.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp3c.COM.ibm.db2.jdbc.net.DB2Driver");
		vecDriver.addElement("db2v6fp3.COM.ibm.db2.jdbc.net.DB2Driver");

		String strDriver = null;
		// The loop does not stop at the first hit: every class that can be found is instantiated
		// and the last one wins. A missing class is skipped; any other failure aborts.
		for( int i = 0; i < vecDriver.size();i++){

			try {

				strDriver = (String)vecDriver.elementAt(i);
				Class.forName(strDriver).newInstance();
				strDriverUsed = strDriver;
				blnFound = true;

			} catch(IllegalAccessException ex) {
				throw new SQLException( ex.getMessage());
			} catch(InstantiationException ex) {
				throw new SQLException( ex.getMessage());
			} catch ( ClassNotFoundException ex ) {
				// Go for next possible driver
			} catch (Throwable e) {
				throw new SQLException("Driver " + strDriver + ": " + e.getMessage());
			}

		}

		if( ! blnFound)
			throw new SQLException( "Cannot load a matching driver");
	}


    /**
     * Set the database name.
     */
	public final static void setDB_Database(String str) {
		strDB_Database = str;
	}

    /**
     * Set the database host name/address.
     */
	public final static void setDB_Host(String str) {
		strDB_Host = str;
	}

    /**
     * Set the database password.
     */
	public final static void setDB_Pass(String str) {
		strDB_Pass = str;
	}

    /**
     * Set the database port number.
     */
	public final static void setDB_Port(int i) {
		// Stored as text for the URL, so 6790 becomes "6790".
		strDB_Port = String.valueOf(i);
	}

    /**
     * Set the database port number.
     */
	public final static void setDB_Port(String str) {
		strDB_Port = str;
	}

    /**
     * Set the database schema.
     */
	public final static void setDB_Schema(String str) {
		strDB_Schema = str;
	}


    /**
     * Set the database transaction isolation level..
     * <br> <i>possible values :</i>
     *    <li>Connection.TRANSACTION_READ_COMMITTED
     *    <li>Connection.TRANSACTION_READ_UNCOMMITTED
     *    <li>Connection.TRANSACTION_REPEATABLE_READ
     *    <li>Connection.TRANSACTION_SERIALIZABLE
     */
	public final static void setDB_TransactionIsolation(int iso) {
		// Takes effect only for connections opened by later getConnection calls.
		intTransactionIsolation = iso;
	}


     /**
     * Set the database user.
     */
	public final static void setDB_User(String str) {
		strDB_User = str;
	}

}
