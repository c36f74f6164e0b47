/*
 * Gzip-compresses the input onto the output and returns the number of uncompressed bytes read, not
 * the compressed size that was written.
 */
package de.norvania.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipFileContentProducer extends PrecomputedFileContentProducer {
  @Override
  public long produce(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    GZIPOutputStream gzos = new GZIPOutputStream(out);
    int i = 0;
    long lngProduced = 0;
    
    while ((i = in.read(buffer)) != -1) {
      gzos.write(buffer, 0, i);
      lngProduced += i;
    }
    
    // finish() writes the gzip trailer without closing the underlying stream, so the caller still
    // owns and closes it.
    gzos.finish();
    
    return lngProduced;
  }
}
