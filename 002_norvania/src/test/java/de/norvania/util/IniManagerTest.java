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
        Files.writeString(ini, "$root$=/srv/www\n; comment\n[MAIN]\nport=8080\nuse=1\noff=yes\n"
                + "docs=$root$/htdocs\n[MODULES]\nload_mod=A\nload_mod=B\n");
        IniManager ini1 = new IniManager(ini.toString());
        assertTrue(ini1.hasLoaded());
        assertEquals(8080, ini1.getPropertyInt("MAIN", "port"));
        assertTrue(ini1.getPropertyBoolean("MAIN", "use"));
        assertFalse(ini1.getPropertyBoolean("MAIN", "off"));
        assertEquals("/srv/www/htdocs", ini1.getPropertyString("MAIN", "docs"));
        assertArrayEquals(new String[] {"A", "B"}, ini1.getPropertiesString("MODULES", "load_mod"));
        assertEquals("none", ini1.getPropertyString("MODULES", "missing", "none"));
    }
}
