package de.norvania.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/** Runs against the DB2 driver stand-in (stubs/COM/ibm/db2/jdbc/net), which hands on to an embedded H2. */
class SQLconnectionTest {

	/** Creates schema cmm in database strDB by plain JDBC, runs strSQL there and points SQLconnection at it. */
	static void createDatabase(String strDB, String strSQL) throws Exception {
		// Loading the class registers the driver with DriverManager before the URL below is
		// resolved.
		Class.forName("COM.ibm.db2.jdbc.net.DB2Driver");
		try (Connection con = DriverManager.getConnection("jdbc:db2://127.0.0.1:6790/" + strDB, "db2inst1", "geheim");
				Statement stmt = con.createStatement()) {
			// One execute call runs several statements. "set schema" makes the tables in strSQL
			// land in cmm. "create schema" fails if cmm already exists, so each test needs its own
			// strDB.
			stmt.execute("create schema cmm; set schema cmm; " + strSQL);
		}
		// These setters must match the URL and account used above, or SQLconnection opens a
		// different database.
		SQLconnection.setDB_Host("127.0.0.1");
		SQLconnection.setDB_Port(6790);
		SQLconnection.setDB_Database(strDB);
		SQLconnection.setDB_User("db2inst1");
		SQLconnection.setDB_Pass("geheim");
		SQLconnection.setDB_Schema("cmm");
	}

	@Test
	void getConnection() throws Exception {
		createDatabase("sqlconnection", "create table kunde (nr int); insert into kunde values (7)");
		try (Connection con = SQLconnection.getConnection(); Statement stmt = con.createStatement()) {
			// The connections handed out have auto-commit off and read-uncommitted isolation.
			assertFalse(con.getAutoCommit());
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, con.getTransactionIsolation());
			ResultSet res = stmt.executeQuery("select nr from kunde");
			assertTrue(res.next());
			assertEquals(7, res.getInt(1));
		}
	}
}
