/*
 * Copies the input unchanged to the output one buffer-full at a time, flushes, and returns the
 * byte count, which here equals the bytes written.
 */
package de.norvania.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DummyFileContentProducer extends PrecomputedFileContentProducer {
  @Override
  public long produce(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    int i = 0;
    long lngProduced = 0;
    
    while ((i = in.read(buffer)) != -1) {
      out.write(buffer, 0, i);
      lngProduced += i;
    }
    
    out.flush();
    
    return lngProduced;
  }
}
