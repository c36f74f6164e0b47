/*
 * Stand-in for the webshop's news table definition (de.mmrodgau.webshop.control), which is not
 * part of this program; RandomAccessDatabase.main opens it. A plain news table in <dir>news.db.
 */
package de.mmrodgau.webshop.control;

import de.norvania.randomaccessdb.DatabaseDefinition;

import java.io.File;

public class NewsDataDefinition extends DatabaseDefinition {

    public NewsDataDefinition(String strDir) {
        super(new File(strDir, "news.db"), 512);
        addColumnInt("id");
        addColumnDate("date");
        addColumnString("title", 100);
        addColumnString("text", 300);
        defineKeyColumn("id");
    }

} // class

//eof: NewsDataDefinition.java
