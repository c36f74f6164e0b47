/*
 * Maps Java objects to rows through DDict subclasses. Their public fields, such as intDB_MENGE,
 * match the columns (here menge) after the type prefix and DB_. The tables are created once
 * through the JDBC driver. The shared Connection then comes from the static SQLconnection
 * settings, and every record object is constructed with it. The tests cover insert, read, update,
 * delete, commit and rollback, compare objects against their stored rows, generate unique keys
 * with DDict_UID, and mark and sweep rows with DDict_TOUCHED.
 */
package de.norvania.ddict;

import static org.junit.jupiter.api.Assertions.*;

import de.norvania.sql.SQLconnection;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the DB2 driver stand-in (stubs/COM/ibm/db2/jdbc/net), which hands on to an embedded H2. */
class DDictTest {
	/**
	 * Every record object shares this one connection, so its commits and rollbacks apply to all of
	 * them.
	 */
	static Connection con;

	public static class Artikel extends DDict {
		public String strDB_PK_NR;
		public String strDB_NAME;
		public int intDB_MENGE;
		public double dblDB_PREIS;
		/**
		 * The boolean field is stored in a char(1) column.
		 */
		public boolean blnDB_AKTIV;
		public Date datDB_LIEFERUNG;
		public Timestamp tspDB_GEAENDERT;
		public Artikel() throws SQLException { super("artikel", con); }
	}

	/**
	 * The key field strDB_PK_UID comes from DDict_UID and matches the pk_uid column.
	 */
	public static class Notiz extends DDict_UID {
		public String strDB_TEXT;
		public Notiz() throws SQLException { super("notiz", con); }
	}

	public static class Kunde extends DDict_TOUCHED {
		public String strDB_PK_NR;
		public Kunde() throws SQLException { super("kunde", con); }
		Kunde nr(String strNr) { strDB_PK_NR = strNr; return this; }
	}

	@BeforeAll
	static void createTables() throws Exception {
		Class.forName("COM.ibm.db2.jdbc.net.DB2Driver");
		try (Connection c = DriverManager.getConnection("jdbc:db2://127.0.0.1:6790/ddict", "db2inst1", "geheim");
				Statement stmt = c.createStatement()) {
			// One execute call creates the schema and all three tables, the statements separated
			// by semicolons.
			stmt.execute("create schema cmm; set schema cmm;"
					+ "create table artikel (pk_nr varchar(10) not null primary key, name varchar(30), menge int,"
					+ " preis double, aktiv char(1), lieferung date, geaendert timestamp);"
					+ "create table notiz (pk_uid varchar(40) not null primary key, text varchar(100));"
					+ "create table kunde (pk_nr varchar(10) not null primary key, touched char(1))");
		}
		SQLconnection.setDB_Host("127.0.0.1");
		SQLconnection.setDB_Port(6790);
		SQLconnection.setDB_Database("ddict");
		SQLconnection.setDB_User("db2inst1");
		SQLconnection.setDB_Pass("geheim");
		SQLconnection.setDB_Schema("cmm");
		// The connection is taken only after every SQLconnection setting is in place.
		con = SQLconnection.getConnection();
	}

	@AfterAll
	static void close() throws SQLException {
		con.close();
	}

	@Test
	void insertReadUpdateDelete() throws Exception {
		Artikel a = new Artikel();
		a.strDB_PK_NR = "A1";
		a.strDB_NAME = "Schraube";
		a.intDB_MENGE = 100;
		a.dblDB_PREIS = 0.25;
		a.blnDB_AKTIV = true;
		a.datDB_LIEFERUNG = Date.valueOf("2024-03-01");
		// The generated timestamp must lie within a minute of the local clock.
		a.tspDB_GEAENDERT = a.dbGenerateTS();
		assertTrue(Math.abs(a.tspDB_GEAENDERT.getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(a.dbInsert());
		a.dbCommit();

		Artikel b = new Artikel();
		b.strDB_PK_NR = "A1";
		assertTrue(b.dbRead());
		assertEquals("Schraube", b.strDB_NAME);
		assertEquals(100, b.intDB_MENGE);
		assertEquals(0.25, b.dblDB_PREIS);
		assertTrue(b.blnDB_AKTIV);
		assertEquals(Date.valueOf("2024-03-01"), b.datDB_LIEFERUNG);
		assertEquals(a.tspDB_GEAENDERT, b.tspDB_GEAENDERT);
		// equalsStored reads the row with the same key and compares it with the object's fields.
		assertEquals(DDict.EQS_EQUAL, a.equalsStored());

		b.intDB_MENGE = 90;
		assertTrue(b.dbUpdate());
		// Updating the row through b makes a differ from the stored row, because its quantity is
		// still 100.
		assertEquals(DDict.EQS_NOT_EQUAL, a.equalsStored());

		// chPreset resets every field, primitives too
		b.chPreset();
		assertEquals("", b.strDB_NAME);
		assertEquals(0, b.intDB_MENGE);
		assertEquals(0d, b.dblDB_PREIS);
		assertFalse(b.blnDB_AKTIV);

		assertTrue(a.dbDelete());
		// Once the row is deleted, equalsStored reports EQS_NOTFOUND rather than not equal.
		assertEquals(DDict.EQS_NOTFOUND, a.equalsStored());
		a.dbRollback(); // back to the committed row, before update and delete
		assertEquals(DDict.EQS_EQUAL, a.equalsStored());
	}

	@Test
	void generatedUID() throws Exception {
		Notiz n1 = new Notiz();
		Notiz n2 = new Notiz();
		// The key is filled in by the constructor and differs between two instances.
		assertNotNull(n1.strDB_PK_UID);
		assertNotEquals(n1.strDB_PK_UID, n2.strDB_PK_UID);
		n1.strDB_TEXT = "eins";
		n2.strDB_TEXT = "zwei";
		assertTrue(n1.dbInsert());
		assertTrue(n2.dbInsert());

		Notiz r = new Notiz();
		r.strDB_PK_UID = n2.strDB_PK_UID;
		assertTrue(r.dbRead());
		assertEquals("zwei", r.strDB_TEXT);
	}

	@Test
	void markAndSweep() throws Exception {
		Kunde k = new Kunde();
		// One object is reused for every row: nr sets the key and returns the object, so each
		// dbInsert writes a new row.
		for (String s : new String[] {"K1", "K2", "K3"})
			assertTrue(k.nr(s).dbInsert());
		k.dbTouchAll();
		assertTrue(k.nr("K2").dbRead());
		assertTrue(k.blnDB_TOUCHED);

		// an import run marks what it still sees, then sweeps the rest
		k.dbUnTouchAll();
		for (String s : new String[] {"K1", "K3"}) {
			k.nr(s).blnDB_TOUCHED = true;
			assertTrue(k.dbUpdateTouched());
		}
		// dbDeleteUntoched returns the number of rows it deleted. Only K2 was not marked again.
		assertEquals(1, k.dbDeleteUntoched());
		assertFalse(k.nr("K2").dbRead());
		assertTrue(k.nr("K3").dbRead());
	}
}
