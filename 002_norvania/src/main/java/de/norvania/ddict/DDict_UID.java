/*
 * Adds a UID primary-key field to DDict: chPreset runs the parent preset and then stores a newly
 * generated UID, and equals compares by that key.
 */
package de.norvania.ddict;

import java.sql.Connection;
import java.sql.SQLException;

public class DDict_UID extends DDict {

    public String strDB_PK_UID;

    public DDict_UID(String strTableName, Connection con) throws SQLException {
        super(strTableName, con);
    }

    public void chPreset() {
        super.chPreset();

        strDB_PK_UID = dbGenerateUID();
    }

    public boolean equals(Object o) {
        // Passes only the key field's name to the inherited equals helper.
        return equals(o, new String[] {
            "strDB_PK_UID"
        });
    }
}
