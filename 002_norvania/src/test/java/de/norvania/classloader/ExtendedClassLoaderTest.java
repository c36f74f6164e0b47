/*
 * Loads classes and resources through an ExtendedClassLoader whose path lists a class directory
 * and a jar, both built by the test in a temporary directory. The class files copied there are
 * those of two nested classes that already exist on the test class path. The loader must define
 * its own copies instead of reusing the existing classes, reuse a class it already loaded, and
 * still return system classes such as String. Resources are looked up with and without a leading
 * slash, in both the directory and the jar.
 */
package de.norvania.classloader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedClassLoaderTest {

    public static class InDir {}

    public static class InJar {}

    @TempDir
    Path dir;

    /**
     * Reads the compiled class file next to the class, for example
     * "ExtendedClassLoaderTest$InDir.class" for a nested class.
     */
    private static byte[] bytes(Class<?> c) throws Exception {
        try (InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void loadsChildFirstFromDirectoryAndJarAndFindsResources() throws Exception {
        Path classes = dir.resolve("classes");
        // The directory tree must mirror the package so the loader finds the class file under its
        // binary name.
        Path pkg = Files.createDirectories(classes.resolve("de/norvania/classloader"));
        Files.write(pkg.resolve("ExtendedClassLoaderTest$InDir.class"), bytes(InDir.class));
        Files.writeString(classes.resolve("elc-dir.txt"), "from dir");
        Path jar = dir.resolve("lib.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar.toFile()))) {
            z.putNextEntry(new ZipEntry("de/norvania/classloader/ExtendedClassLoaderTest$InJar.class"));
            z.write(bytes(InJar.class));
            z.putNextEntry(new ZipEntry("elc-jar.txt"));
            z.write("from jar".getBytes());
        }

        // The path entries are separated by ";".
        ExtendedClassLoader l = new ExtendedClassLoader(classes + ";" + jar, "test", null);
        Class<?> d = l.loadClass(InDir.class.getName());
        // The same name gives a different Class object whose loader is l, so l defined the class
        // itself rather than handing the name to the loader that already has it.
        assertNotSame(InDir.class, d);
        assertSame(l, d.getClassLoader());
        assertTrue(l.classLoaded(InDir.class.getName()));
        assertSame(d, l.loadClass(InDir.class.getName()));
        Class<?> j = l.loadClass(InJar.class.getName());
        assertSame(l, j.getClassLoader());
        assertSame(String.class, l.loadClass("java.lang.String"));
        // A name found nowhere must raise ClassNotFoundException, not return null.
        assertThrows(ClassNotFoundException.class, () -> l.loadClass("de.norvania.NoSuchClass"));

        URL u = l.getResource("/elc-jar.txt");
        assertNotNull(u);
        URLConnection con = u.openConnection();
        con.setUseCaches(false);
        assertEquals("from jar", read(con.getInputStream()));
        assertEquals("from dir", read(l.getResource("elc-dir.txt").openStream()));
        assertEquals("from jar", read(l.getResourceAsStream("elc-jar.txt")));
        assertEquals("from dir", read(l.getResourceAsStream("/elc-dir.txt")));
        assertNull(l.getResource("elc-none.txt"));
        l.dispose();
    }
}
