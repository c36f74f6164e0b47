/*
 * Drives TreeMenu from a menu file and from code. Leading spaces set an item's depth, and a tab is
 * followed by an access-level range and an optional "#action" or "$icon" part. Items outside the
 * current access level are dropped together with their children. Opening, closing and toggling
 * change which items are visible, and getMenuStatus and setMenuStatus save and restore that open
 * state along with the clicked item, but only under the same access level.
 */
package de.norvania.menue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeMenuTest {

    @TempDir
    Path dir;

    @Test
    void loadsMenuFileAndTracksOpenStateAndClickedPath() throws Exception {
        Path f = dir.resolve("menu.txt");
        // The comment line and the blank line are skipped; "%0-9" is a level range, "%2" and "%9"
        // single levels.
        Files.writeString(f, "# comment\nStart\t%0-9#start.do\n\nShop\t%0-9$shop\n Upload\t%1-5#upload.do\n"
                + " Orders\t%0-9\n  Open orders\t%2\nAdmin\t%9\n Status\t%9\n");
        TreeMenu tm = new TreeMenu();
        tm.setAccessLevel(2);
        assertTrue(tm.load(f.toFile()));
        assertEquals(5, tm.size()); // Admin (level 9+) and its child are left out
        assertEquals("start.do", tm.getMenuItem(0).objAction);
        assertEquals("shop", tm.getMenuItem(1).strIconFile);
        assertEquals("upload.do", tm.getMenuItem(2).objAction);
        // "Open orders" sits under Orders, the second child of Shop, the second top item: 2.2.1.
        assertEquals("2.2.1", tm.getMenuItem(4).strNumeration);
        assertTrue(tm.getMenuItem(1).isBranchNode);

        tm.closeAll();
        assertFalse(tm.getMenuItem(2).isVisible);
        tm.clickOpen(1);
        assertTrue(tm.getMenuItem(2).isVisible && tm.getMenuItem(3).isVisible);
        assertFalse(tm.getMenuItem(4).isVisible);
        // Toggling Orders opens it and makes it the clicked item, which the path and name calls
        // below read.
        tm.clickToggle(3);
        assertTrue(tm.getMenuItem(4).isVisible);
        assertEquals("Shop / Orders", tm.getClickedMenuPath());
        assertEquals("Orders", tm.getClickedMenuName());

        String status = tm.getMenuStatus();
        tm.clickClose(1);
        assertFalse(tm.getMenuItem(4).isVisible);
        tm.setMenuStatus(status);
        assertTrue(tm.getMenuItem(4).isVisible);
        // After the restore the clicked item is again Orders, numbered 2.2.
        assertEquals("2.2", tm.getClickedMenuNumber());
        tm.setAccessLevel(3);
        tm.setMenuStatus(status); // status of another access level is dropped
        assertFalse(tm.getMenuItem(4).isVisible);
    }

    @Test
    void numbersRestartUnderEachParentAndTwoDigitPathsResolve() {
        TreeMenu tm = new TreeMenu();
        // Builds 22 items alternating between top level and a one-space child, so item 21 is c11
        // and its number has a two-digit first part.
        for (int i = 1; i <= 11; i++) {
            tm.addMenuItem("T" + i, 0, 0, null, null);
            tm.addMenuItem(" c" + i, 0, 0, null, null);
        }
        assertEquals("1.1", tm.getMenuItem(1).strNumeration);
        assertEquals("2", tm.getMenuItem(2).strNumeration);
        assertEquals("2.1", tm.getMenuItem(3).strNumeration);
        tm.setClickedMenuIndex(21);
        assertEquals("11.1", tm.getClickedMenuNumber());
        assertArrayEquals(new String[] {"T11", "c11"}, tm.getClickedMenuPathList());
    }

    @Test
    void dumpPrintsTheItems() {
        // main prints to System.out, so output is captured in a buffer and the old stream is
        // restored in finally even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TreeMenu.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String s = buf.toString();
        // main builds its own sample menu of 14 items.
        assertTrue(s.startsWith("Items: 14"), s);
        assertTrue(s.contains("Number=2.5.1.3, Text=..nach Bestellungen"), s);
    }
}
