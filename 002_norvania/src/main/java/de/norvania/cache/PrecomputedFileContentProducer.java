package de.norvania.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The returned value counts bytes read from in, not bytes written to out; the cache only logs it.
 */
public abstract class PrecomputedFileContentProducer {
  /*
   * Reads from InputStream "in" and writes to OutputStream "out" using buffer "buffer",
   * returns the number of bytes read
   */
  public abstract long produce(InputStream in, OutputStream out, byte[] buffer) throws IOException;
}
