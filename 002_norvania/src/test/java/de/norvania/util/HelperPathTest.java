/*
 * Tests path normalizing and splitting. pathFixup turns either slash into the given separator,
 * drops doubled slashes and "." segments, and resolves ".." against the segment before it. The
 * other helpers add, strip or cut slashes and segments.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperPathTest {

    @Test
    void pathFixupResolvesSlashesAndDotSegments() {
        assertEquals("/a/b/d", HelperPath.pathFixup("/a//b/./c/../d", "/"));
        assertEquals("a/c", HelperPath.pathFixup("a\\b\\..\\c", "/"));
        assertEquals("a\\b", HelperPath.pathFixup("a/b", "\\"));
        // A ".." that would climb above the root stops at "/". A trailing "." keeps the trailing
        // separator, as the next checks show.
        assertEquals("/", HelperPath.pathFixup("/docs/..", "/"));
        assertEquals("/a/b/", HelperPath.pathFixup("/a/b/.", "/"));
        assertEquals("/", HelperPath.pathFixup("/..", "/"));
        // A relative path that cancels its first segment yields just "b", with no leading slash.
        assertEquals("b", HelperPath.pathFixup("a/../b", "/"));
    }

    @Test
    void buildsAndSplitsPaths() {
        assertEquals("/docs/x", HelperPath.buildRessourcePath("docs\\x"));
        assertTrue(HelperPath.isAbsolutePath("/x"));
        assertTrue(HelperPath.isAbsolutePath("C:\\x"));
        assertFalse(HelperPath.isAbsolutePath("x/y"));
        assertEquals("/a/b/", HelperPath.dirUp("/a/b/c/"));
        assertEquals("a/", HelperPath.removeLeadingSlashes("//a/"));
        assertEquals("/a", HelperPath.removeTrailingSlashes("/a/\\"));
        assertEquals("c.txt", HelperPath.splitPath_getFile("/a\\b/c.txt"));
    }
}
