/*
 * Runs HtmlSQLQueryModule on a small person table and checks the HTML table it builds. The query
 * is assembled from lines with positional '?' parameters for an int, a quoted string and a date,
 * and column 1 is rendered as a link. The second query checks that a '?' inside a string parameter
 * is not taken as a placeholder.
 */
package de.norvania.sql;

import static org.junit.jupiter.api.Assertions.*;

import de.norvania.util.HelperDT;
import java.sql.Connection;
import java.sql.Date;
import org.junit.jupiter.api.Test;

class HtmlSQLQueryModuleTest {

	/**
	 * Builds the cell markup the module writes for every header and data cell.
	 */
	static String td(String strAlign, String strValue) {
		return "<td nowrap=\"nowrap\" valign=\"middle\" align=\"" + strAlign + "\">" + strValue + "</td>";
	}

	@Test
	void execQueryWithParamsAndLink() throws Exception {
		// The filter id > 1, name not O'Brien and born before 2000 leaves only Erika (4) and Kurt
		// (5).
		SQLconnectionTest.createDatabase("htmlquery", "create table person (id int, name varchar(40), born date);"
				+ "insert into person values (1, 'Anna', '1980-05-01'), (2, 'O''Brien', '1975-12-24'),"
				+ " (3, 'Max', '2001-01-01'), (4, 'Erika', '1990-07-15'), (5, 'Kurt', '1960-02-29')");
		try (Connection con = SQLconnection.getConnection()) {
			HtmlSQLQueryModule hm = new HtmlSQLQueryModule(con);
			hm.addQueryLine("select id, name, born from person");
			hm.addQueryLine(" where id > ? and name <> ? and born < ?");
			hm.addQueryLine(" order by id");
			hm.setQueryParam(1, 1);
			hm.setQueryParam(2, "O'Brien");
			hm.setQueryParam(3, Date.valueOf("2000-01-01"));
			// The value of column 1 replaces '?' in the link query, giving href="?person=4".
			hm.setLinkColumn(1, "person=?");

			// Headers are bold column names, the int column is right-aligned, text and dates are
			// left-aligned, and dates are formatted by HelperDT.getDDMMYYYY.
			assertEquals("<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">\n"
					+ "<tr>" + td("right", "<b>ID</b>") + td("left", "<b>NAME</b>") + td("left", "<b>BORN</b>") + " </tr>\n"
					+ "<tr>" + td("right", "<a href=\"?person=4\">4</a>") + td("left", "Erika")
					+ td("left", HelperDT.getDDMMYYYY(Date.valueOf("1990-07-15"))) + "</tr>\n"
					+ "<tr>" + td("right", "<a href=\"?person=5\">5</a>") + td("left", "Kurt")
					+ td("left", HelperDT.getDDMMYYYY(Date.valueOf("1960-02-29"))) + "</tr>\n"
					+ "</table>\n", hm.execQuery());
			assertEquals(2, hm.getRowCount());

			// a '?' inside a text value is no placeholder for the next parameter
			hm.reset();
			hm.addQueryLine("select id, name from person where name <> ? and id < ?");
			hm.setQueryParam(1, "Was ist das?");
			hm.setQueryParam(2, 3);
			// With name not "Was ist das?" and id < 3, Anna and O'Brien match: 2 rows.
			assertTrue(hm.execQuery().contains("O'Brien"));
			assertEquals(2, hm.getRowCount());
		}
	}
}
