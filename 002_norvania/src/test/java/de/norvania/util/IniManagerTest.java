/*
 * Writes small INI files into a JUnit temp dir and reads them back through IniManager. It covers
 * typed lookups, defaults, repeated keys read as arrays, and $name$ placeholders defined before
 * the first section. It also covers a save round trip that keeps comments and writes changed, new
 * and section-less keys.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniManagerTest {

    @TempDir
    Path dir;

    @Test
    void readsSectionsRepeatedKeysAndPlaceholders() throws Exception {
        Path ini = dir.resolve("test.ini");
        // The $root$ line stands before any section, and its value is substituted into docs. The
        // line that starts with ';' is a comment.
        Files.writeString(ini, "$root$=/srv/www\n; comment\n[MAIN]\nport=8080\nuse=1\noff=yes\n"
                + "docs=$root$/htdocs\n[MODULES]\nload_mod=A\nload_mod=B\n");
        IniManager ini1 = new IniManager(ini.toString());
        assertTrue(ini1.hasLoaded());
        assertEquals(8080, ini1.getPropertyInt("MAIN", "port"));
        assertTrue(ini1.getPropertyBoolean("MAIN", "use"));
        // Expects "yes" to read as false, while "1" reads as true.
        assertFalse(ini1.getPropertyBoolean("MAIN", "off"));
        assertEquals("/srv/www/htdocs", ini1.getPropertyString("MAIN", "docs"));
        assertArrayEquals(new String[] {"A", "B"}, ini1.getPropertiesString("MODULES", "load_mod"));
        assertEquals("none", ini1.getPropertyString("MODULES", "missing", "none"));
    }

    @Test
    void saveWritesChangedNewAndGlobalKeysBack() throws Exception {
        Path ini = dir.resolve("save.ini");
        Files.writeString(ini, "; config\nname=old\n[MAIN]\nport=8080\nport2=1\n[LAST]\nx=1\n");
        IniManager im = new IniManager(ini.toString());
        im.setPropertyString("MAIN", "port", "9090");
        // An empty section name addresses the keys that come before the first section header.
        im.setPropertyString("", "name", "new");
        im.setPropertyString("", "global", "g");
        im.setPropertyString("NEW", "k", "v");
        // A value with a line break must survive the save and the reload unchanged.
        im.setPropertyString("NEW", "lines", "a\nb");
        im.setPropertiesString("MAIN", "port2", new String[] {"2", "3"});
        im.save();

        IniManager back = new IniManager(ini.toString());
        assertEquals("9090", back.getPropertyString("MAIN", "port"));
        assertEquals("new", back.getPropertyString("", "name"));
        assertEquals("g", back.getPropertyString("", "global"));
        // global was set without a section, so it must not show up under the last section read.
        assertEquals("", back.getPropertyString("LAST", "global"));
        assertEquals("v", back.getPropertyString("NEW", "k"));
        assertEquals("a\nb", back.getPropertyString("NEW", "lines"));
        assertEquals("1", back.getPropertyString("LAST", "x"));
        assertArrayEquals(new String[] {"2", "3"}, back.getPropertiesString("MAIN", "port2"));
        // The new section-less key is written first, before the kept comment line, with a leading
        // space.
        assertTrue(Files.readString(ini).startsWith(" global=g"));
        assertTrue(Files.readString(ini).contains("; config"));
    }
}
