/*
 * Serves file content through PrecomputedFileContentCache with different producers: gzip, a
 * digest, or an unchanged copy. Each result is checked against the source file computed directly.
 * The helper get reads the stream, checks that its length matches getContentLength, and closes the
 * cache before the next call. Rebuilds are tested twice: once when the source changes, and once
 * when a cache file holds the header of a build that never finished.
 */
package de.norvania.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrecomputedFileContentCacheTest {

    @TempDir
    Path dir;

    /**
     * getContentLength is compared only after the whole stream is read, and close runs before the
     * same cache object is reused.
     */
    private byte[] get(PrecomputedFileContentCache pcc, File src, File cache, PrecomputedFileContentProducer p)
            throws Exception {
        InputStream in = pcc.getContent(src, cache, p);
        assertNotNull(in);
        byte[] b = in.readAllBytes();
        assertEquals(b.length, pcc.getContentLength());
        pcc.close();
        return b;
    }

    @Test
    void producesGzipHashAndPlainCopiesAndRebuildsOnChange() throws Exception {
        File src = dir.resolve("page.html").toFile();
        Files.writeString(src.toPath(), "<html>hello hello hello hello hello</html>");
        PrecomputedFileContentCache pcc = new PrecomputedFileContentCache();
        // The URL path is appended to the base directory. A path ending in a slash maps to a file
        // named #root.
        File gz = pcc.getCacheFile_URL(dir.resolve("tmp").toString(), "/docs/page.html");
        assertEquals(dir.resolve("tmp/docs/page.html").toFile(), gz);
        assertEquals("#root", pcc.getCacheFile_URL(dir.toString(), "/docs/").getName());

        byte[] z = get(pcc, src, gz, new GZipFileContentProducer());
        assertArrayEquals(Files.readAllBytes(src.toPath()),
                new GZIPInputStream(new java.io.ByteArrayInputStream(z)).readAllBytes());
        long built = gz.lastModified();
        // The cache file is back-dated by 5 seconds. A second call with an unchanged source keeps
        // that time, which shows the file was served, not rewritten.
        gz.setLastModified(built - 5000);
        get(pcc, src, gz, new GZipFileContentProducer());
        assertEquals(built - 5000, gz.lastModified()); // served from the cache file

        File md5 = dir.resolve("tmp/md5").toFile();
        // Without an argument HashedFileContentProducer yields the raw MD5 digest bytes. Given
        // "SHA-256", it yields that digest.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(src.toPath())),
                get(pcc, src, md5, new HashedFileContentProducer()));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(src.toPath())),
                get(pcc, src, dir.resolve("tmp/sha").toFile(), new HashedFileContentProducer("SHA-256")));

        File plain = dir.resolve("tmp/plain").toFile();
        get(pcc, src, plain, new DummyFileContentProducer());
        // Once the source is rewritten with longer text, the plain copy must be rebuilt, not
        // served from the old cache file.
        Files.writeString(src.toPath(), "changed content, longer than before");
        assertEquals("changed content, longer than before", new String(get(pcc, src, plain, new DummyFileContentProducer())));
    }

    @Test
    void leftoverUnderConstructionIsRebuilt() throws Exception {
        File src = dir.resolve("a.txt").toFile();
        Files.writeString(src.toPath(), "the real content of the source file");
        File cache = dir.resolve("c/a.txt").toFile();
        cache.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache))) {
            for (int i = 0; i < 3; i++) out.writeLong(-1); // header of a build that never finished
            out.write(new byte[40]);
        }
        PrecomputedFileContentCache pcc = new PrecomputedFileContentCache();
        // The preemptive timeout turns a hang while waiting on the unfinished build into a test
        // failure after 10 seconds.
        byte[] b = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> get(pcc, src, cache, new DummyFileContentProducer()));
        assertEquals("the real content of the source file", new String(b));
    }
}
