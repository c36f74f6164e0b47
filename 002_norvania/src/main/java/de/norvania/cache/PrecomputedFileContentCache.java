/*
 * Keeps a derived form of a source file on disk (copied, gzip-compressed or hashed by a
 * PrecomputedFileContentProducer) and serves it as a stream. Each cache file starts with a 24-byte
 * header holding its own total length, the source length and the source last-modified time, which
 * getContent compares with the live files to decide on a rebuild. A rebuild writes a header of -1
 * placeholders, streams the produced content, then overwrites the header, so a half-written file
 * is seen as invalid. getContent keeps the open stream and its length in fields, which
 * getContentLength and close then use.
 */
package de.norvania.cache;

import de.norvania.util.HelperIO;
import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrecomputedFileContentCache {
  /*
   * Description of cachefile header:
   *   8 byte cache file total file size
   *   8 byte source file size
   *   8 byte source file last modified
   */
  
  private MessageDigest mdCacheName = null;
  private LogContext log = null;
  private int intCopyBufferSize = 0;
  private boolean blnDebug = false;
  /**
   * Placeholder header value; a cache file whose first long is -1 is still being written or was
   * left unfinished.
   */
  private final long CACHEFILE_INVALID_SIZE = -1;
  private DataInputStream disContent = null;
  /**
   * Payload size of the stream from the last getContent: the cache file length minus the 24 header
   * bytes.
   */
  private long lngContentLength = -1;
  
  public PrecomputedFileContentCache() {
    this(null, 8192, false);
  }
  
  public PrecomputedFileContentCache(LogContext log) {
    this(log, 8192, false);
  }
  
  public PrecomputedFileContentCache(LogContext log, int intCopyBufferSize, boolean blnDebug) {
    this.log = log;
    this.blnDebug = blnDebug;
    this.intCopyBufferSize = intCopyBufferSize;
    
    try {
      mdCacheName = MessageDigest.getInstance("SHA");
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("No MessageDigest: SHA");
    }
  }
  
  /**
   * Can be called repeatedly; it drops the stream reference and resets the content length to 0.
   */
  public void close() {
    if (disContent != null) {
      HelperIO.close(disContent);
    }
    
    disContent = null;
    lngContentLength = 0;
  }
  
  /**
   * cachefilename will be: [strTempPath] + '/' + [strURL] except url-path ends with '/'. Then file
   * '#root' will be added. So every path has its own cachefile, but also '/index.jsp' and
   * '/index.jsp/' are different cachefiles
   */
  public File getCacheFile_URL(String strTempPath, String strURL) {
    // Example on a '/' platform: /tmp and /docs/ join to /tmp//docs/; if the result still ends in
    // a separator after pathFixup, '#root' is appended so a directory URL maps to a file.
    String strCacheFile = strTempPath + File.separator + strURL;
    strCacheFile = HelperPath.pathFixup(strCacheFile, File.separator);
    
    if (strCacheFile.endsWith(File.separator)) {
      strCacheFile = strCacheFile + "#root";
    }
    
    return new File(strCacheFile);
  }
  
  /**
   * if file doesn't exists, file is locked or delete somewhere in between, it will be built.
   * 
   * following return values make sense: - InputStream: send from this stream - null: an error
   * ocurred
   * 
   * also: getContentLength()
   */
  public InputStream getContent(File flLocal, File flCache,
                                PrecomputedFileContentProducer pfcProducer) {
    
    if (blnDebug) {
      log("D Sending GZIP/DSK " + flLocal.getPath());
    }
    
    // limits the attempts to build the cache file
    int intRetries = 10;
    
    // Each pass re-checks the cache from scratch, since another caller may have built or deleted
    // it while this one waited; only lock waits and failed builds use up a retry.
    while (true) {
      if (intRetries == 0) {
        log("? Retries for building cache exhausted, abort");
        return null;
      }
      
      long lngCacheFileSizeFromHeader = CACHEFILE_INVALID_SIZE;
      
      /*
       * Check on cache
       */
      boolean blnValid = flCache.exists() && flCache.length() > 32;
      // Files of 32 bytes or less, header included, count as invalid and go straight to a rebuild
      // without their header being read.
      if (blnValid) {
        RandomAccessFile rafCache = null;
        try {
          rafCache = new RandomAccessFile(flCache, "r");
          
          // Header order is total size, source size, source modification time; any mismatch with
          // the current source marks the cache stale.
          lngCacheFileSizeFromHeader = rafCache.readLong();
          blnValid &= (rafCache.readLong() == flLocal.length());
          blnValid &= (rafCache.readLong() == flLocal.lastModified());
        }
        catch (IOException e) {
          log("? Error reading cache header", e);
          blnValid = false;
        }
        
        HelperIO.close(rafCache);
        
        // A first long of -1 means a build is running or was interrupted; any other value that
        // differs from the real length means the file no longer matches what was written.
        if (lngCacheFileSizeFromHeader == CACHEFILE_INVALID_SIZE
            || (lngCacheFileSizeFromHeader != flCache.length())) {
          blnValid = false;
          if (blnDebug) {
            log("D PrecomputetFileContentCache under rebuild");
          }
        }
      }
      
      /*
       * Build cache
       */
      if (!blnValid) {
        // Only the lock holder rebuilds; others sleep 150 ms and loop, so after 10 failed attempts
        // a caller gives up after roughly 1.5 seconds of waiting.
        if (!HelperIO.fileLock(flCache.getPath())) {
          if (blnDebug) {
            log("D Waiting for lock release on " + flCache.getPath());
          }
          
          wait_ms(150);
          intRetries--;
          continue;
        }
        
        // The parent directory is cut from the path so it can be created before writing; a path
        // without a separator returns null at once, without a retry.
        int pp = flCache.getPath().lastIndexOf(File.separator);
        if (pp == -1) {
          log("? No slash in cachefilepath: " + flCache.getPath());
          return null;
        }
        
        String strCachePath = flCache.getPath().substring(0, pp);
        strCachePath = HelperPath.removeTrailingSlashes(strCachePath);
        new File(strCachePath).mkdirs();
        
        DataOutputStream dos = null;
        RandomAccessFile rafCache = null;
        FileInputStream fisLocal = null;
        
        try {
          if (blnDebug) {
            log("D Building cache file " + flCache.getPath());
          }
          
          dos = new DataOutputStream(new FileOutputStream(flCache));
          
          /*
           * Placeholder header (3 x 8 bytes) marking the cache file as under construction
           */
          dos.writeLong(CACHEFILE_INVALID_SIZE); // content_length
          dos.writeLong(CACHEFILE_INVALID_SIZE); // content_length_source
          dos.writeLong(CACHEFILE_INVALID_SIZE); // content_lastModified
          
          fisLocal = new FileInputStream(flLocal);
          
          long lngWritten = pfcProducer.produce(fisLocal, dos, new byte[intCopyBufferSize]);
          
          HelperIO.close(fisLocal);
          // Both streams are closed before the header is rewritten, so all content is on disk and
          // flCache.length() gives the final size.
          HelperIO.close(dos);
          
          if (blnDebug) {
            log("D Wrote " + lngWritten + " bytes to cachefile");
          }
          
          /*
           * Write the real header: cache file size, source size, source last modified
           */
          rafCache = new RandomAccessFile(flCache, "rw");
          // The rw mode keeps the content and writes from offset 0 over the three placeholders.
          // Example: 1000 produced bytes give a 1024-byte file, so the first long becomes 1024.
          rafCache.writeLong(flCache.length());
          rafCache.writeLong(flLocal.length());
          rafCache.writeLong(flLocal.lastModified());
          
          HelperIO.close(rafCache);
          
          if (blnDebug) {
            log("D Built cached file " + flCache.getPath());
          }
        }
        catch (IOException e) {
          HelperIO.close(fisLocal);
          HelperIO.close(dos);
          HelperIO.close(rafCache);
          
          if (blnDebug) {
            log("D Cannot create cache for " + flCache.getPath() + " " + e.toString());
          }
          
          // The partial file is removed and the lock released before the retry, so another caller
          // can take over the build.
          flCache.delete();
          HelperIO.fileUnlock(flCache.getPath());
          
          wait_ms(150);
          intRetries--;
          continue;
        }
        
        HelperIO.fileUnlock(flCache.getPath());
      }
      
      /*
       * send cached content
       */
      try {
        if (blnDebug) {
          log("D Sending cached file " + flCache.getPath());
        }
        
        /*
         * skip header
         */
        disContent = new DataInputStream(new FileInputStream(flCache));
        // Skips the 24 header bytes so the returned stream starts at the produced content; an
        // IOException while opening returns null without a retry.
        disContent.readLong();
        disContent.readLong();
        disContent.readLong();
        
        // Example: a 1024-byte cache file gives a content length of 1000.
        lngContentLength = flCache.length() - 24;
        
        return disContent;
      }
      catch (IOException e) {
        HelperIO.close(disContent);
        return null;
      }
    }
  }
  
  /**
   * only useful after getContent() was successfull
   */
  public long getContentLength() {
    // Returns -1 before any getContent call and 0 after close().
    return lngContentLength;
  }
  
  private void log(String strMessage) {
    if (log == null) {
      return;
    }
    
    log.write(strMessage);
  }
  
  private void log(String strMessage, Throwable t) {
    if (log == null) {
      return;
    }
    
    log.write(strMessage, t);
  }
  
  /**
   * Sleeps by waiting on this object's monitor; an interrupt just ends the wait early and the
   * retry loop goes on.
   */
  private void wait_ms(long lngMillis) {
    try {
      synchronized (this) {
        this.wait(lngMillis);
      }
    }
    catch (InterruptedException e) {
      // not to bother here
    }
  }
}
