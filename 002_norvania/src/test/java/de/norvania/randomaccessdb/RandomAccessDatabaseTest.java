/*
 * Tests RandomAccessDatabase against a table with fixed-size pages in a file, plus one side file
 * per BLOB value. Records are written through setters on the database and then stored with
 * recordUpdate (insert or update by key) or recordPut (at a record number). They are read back by
 * number, by key, or by a wildcard search over another key, and deleted by key or by number.
 * Reopening the file has to find the same data. Further tests cover a file with no directory part,
 * out-of-range and page-size errors, and cutting UTF-8 strings to a column width.
 */
package de.norvania.randomaccessdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessDatabaseTest {

	/** A news table: key ID, a 20-byte UTF-8 title, a date, a price and a BLOB body. */
	static class NewsDefinition extends DatabaseDefinition {
		/**
		 * Page size sets the bytes per record in the file; strings are stored as UTF-8.
		 */
		NewsDefinition(File fl, int intPageSize) {
			super(fl, intPageSize, "UTF-8");
		}

		/**
		 * Column order matters: getString(2) reads TITLE, the second column declared here.
		 */
		public void init() {
			addColumnInt("ID");
			addColumnString("TITLE", 20);
			addColumnDate("DATE");
			addColumnDouble("PRICE");
			addColumnBlob("BODY");
			defineKey();
		}

		/**
		 * Separate hook so a subclass can key the same columns by TITLE for searching.
		 */
		void defineKey() {
			defineKeyColumn("ID");
		}
	}

	@TempDir
	File dir;

	/**
	 * clear first so no field from the record set before carries over; date is id seconds, price
	 * id + 0.5, and BODY is only set when a body is given.
	 */
	private static void set(RandomAccessDatabase db, int id, String title, String body) throws Exception {
		db.clear();
		db.setInt("ID", id);
		db.setString("TITLE", title);
		db.setDate("DATE", new Date(1000L * id));
		db.setDouble("PRICE", id + 0.5);
		if (body != null)
			db.setBlob("BODY", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * try-with-resources closes the BLOB stream after reading.
	 */
	private static String blob(DataRecord rec) throws Exception {
		try (InputStream in = rec.getBlob("BODY")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static SearchRecord key(DatabaseDefinition def, int id) {
		SearchRecord sr = new SearchRecord(def);
		sr.setInt("ID", id);
		return sr;
	}

	@Test
	void createFillSearchDeleteAndReopen() throws Exception {
		File fl = new File(dir, "data/news.fdb");
		NewsDefinition def = new NewsDefinition(fl, 128);
		RandomAccessDatabase db = new RandomAccessDatabase(def);
		// A fresh file holds only the header.
		assertEquals(HeaderRecord.HEADER_OFFSET, fl.length());

		set(db, 30, "Grüße", "body 30");
		db.recordUpdate();                      // insert by key
		set(db, 10, "ten", null);
		db.recordPut(1);                        // append at RECS_NORMAL
		set(db, 20, "twenty", "body 20");
		db.recordUpdate();
		assertTrue(db.recordFind(key(def, 30)));
		db.setString("TITLE", "thirty");
		db.setBlob("BODY", new ByteArrayInputStream("body 30 new".getBytes(StandardCharsets.UTF_8)));
		db.recordUpdate();                      // update by key, no new record
		// Three records of 128 bytes each (IDs 30, 10 and 20); updating ID 30 added none.
		assertEquals(HeaderRecord.HEADER_OFFSET + 3 * 128, fl.length());
		// Only IDs 30 and 20 have a body, and replacing 30's body did not leave a second file.
		assertEquals(2, fl.getParentFile().list((d, n) -> n.endsWith(".blob")).length);

		// Record 0 is ID 30, the first one stored.
		db.recordGet(0);
		assertEquals("thirty", db.getString("TITLE"));
		assertEquals("body 30 new", blob(db));
		assertTrue(db.recordFind(key(def, 20)));
		assertEquals("twenty", db.getString(2));
		assertEquals(20.5, db.getDouble("PRICE"));
		// ID 20 gives new Date(1000 * 20) = Date(20000).
		assertEquals(new Date(20000), db.getDate("DATE"));
		assertFalse(db.recordFind(key(def, 99)));

		// search by a title prefix; hits come sorted by the table's key ID
		SearchRecord sr = new SearchRecord(new NewsDefinition(fl, 128) {
			void defineKey() {
				defineKeyColumn("TITLE");
			}
		});
		// "t*" matches ten, twenty and thirty; "Grüße" was renamed to thirty before this point.
		sr.setString("TITLE", "t*");
		String strIds = "";
		for (boolean b = db.recordFindFirst(sr); b; b = db.recordFindNext())
			strIds += db.getInt("ID") + " ";
		// recordFindLast followed by recordFindNext walks in descending key order.
		for (boolean b = db.recordFindLast(sr); b; b = db.recordFindNext())
			strIds += db.getInt("ID") + " ";
		assertEquals("10 20 30 30 20 10 ", strIds);

		assertTrue(db.recordFind(key(def, 20)));
		// The BLOB file name is resolved against the database file's directory.
		File flBlob = new File(fl.getParentFile(), db.getBlobFileName("BODY"));
		assertTrue(flBlob.isFile());
		db.recordDelete(key(def, 20));
		assertFalse(flBlob.exists(), "BLOB file deleted with its record");
		assertFalse(db.recordFind(key(def, 20)));
		// Record 1 holds ID 10, stored there with recordPut(1).
		db.recordDelete(1);
		db.dbClose();

		// Reopening reads the existing file, so the page size must again be 128.
		RandomAccessDatabase db2 = new RandomAccessDatabase(new NewsDefinition(fl, 128));
		db2.recordGet(0);
		assertEquals(30, db2.getInt("ID"));
		assertEquals("thirty", db2.getString("TITLE"));
		assertEquals("body 30 new", blob(db2));
		assertFalse(db2.recordFind(key(def, 10)));
		set(db2, 40, "forty", null);
		db2.recordUpdate();                     // reuses the first freed record
		// The new ID 40 lands in record 1.
		db2.recordGet(1);
		assertEquals(40, db2.getInt("ID"));
		db2.dbClose();
	}

	@Test
	void fileNameWithoutDirectory() throws Exception {
		// A unique name with no directory puts the file in the working directory; its BLOB file
		// then resolves there too, and finally removes both.
		String strName = "radb" + System.nanoTime() + ".fdb";
		File fl = new File(strName);
		String strBlob = null;
		try {
			RandomAccessDatabase db = new RandomAccessDatabase(new NewsDefinition(fl, 128));
			assertTrue(fl.isFile());
			set(db, 1, "one", "blob beside the file");
			db.recordUpdate();
			strBlob = db.getBlobFileName("BODY");
			assertTrue(new File(strBlob).isFile());
			db.recordGet(0);
			assertEquals("blob beside the file", blob(db));
			db.dbClose();
		} finally {
			fl.delete();
			if (strBlob != null)
				new File(strBlob).delete();
		}
	}

	@Test
	void errorPaths() throws Exception {
		File fl = new File(dir, "news.fdb");
		RandomAccessDatabase db = new RandomAccessDatabase(new NewsDefinition(fl, 128));
		set(db, 1, "one", null);
		db.recordUpdate();
		// With only record 0 stored, number 1 is out of range.
		RuntimeException e = assertThrows(RuntimeException.class, () -> db.recordDelete(1));
		assertEquals("recordDel: Recordnumber out of range", e.getMessage());
		db.recordDelete(0);
		db.dbClose();

		// Opening an existing file with a different page size is refused.
		e = assertThrows(RuntimeException.class, () -> new RandomAccessDatabase(new NewsDefinition(fl, 256)));
		assertEquals("Pagesize does not match. File: 128 Definition: 256", e.getMessage());
	}

	@Test
	void setStringCutsWholeCharacters() throws Exception {
		RandomAccessDatabase db = new RandomAccessDatabase(new NewsDefinition(new File(dir, "news.fdb"), 128));
		set(db, 1, "äöüäöüäöüäöüä", null);      // 26 bytes into 20
		db.recordUpdate();
		set(db, 2, "a€😀€", null);               // 1+3+4+3 bytes fit
		db.recordUpdate();
		set(db, 3, "abcdefghijklmnopqrs😀", null); // the 4-byte emoji does not fit after 19 bytes
		db.recordUpdate();
		// Cutting keeps only whole characters: 13 two-byte umlauts (26 bytes) become 10 (20
		// bytes); "a€😀€" is 11 bytes and fits; after 19 ASCII bytes the 4-byte emoji would reach
		// 23, so it is dropped whole.
		db.recordGet(0);
		assertEquals("äöüäöüäöüä", db.getString("TITLE"));
		db.recordGet(1);
		assertEquals("a€😀€", db.getString("TITLE"));
		db.recordGet(2);
		assertEquals("abcdefghijklmnopqrs", db.getString("TITLE"));
		db.dbClose();
	}
}
