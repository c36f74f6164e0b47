/*
 * Replaces the content with its message digest: the whole input is fed through the configured
 * algorithm, MD5 by default, and only the digest bytes are written. The return value is the number
 * of input bytes hashed, not the digest length.
 */
package de.norvania.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashedFileContentProducer extends PrecomputedFileContentProducer {
  private String strAlgorithm = null;
  
  public HashedFileContentProducer() {
    this("MD5");
  }
  
  
  
  public HashedFileContentProducer(String strAlgorithm) {
    this.strAlgorithm = strAlgorithm;
  }
  
  @Override
  public long produce(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    MessageDigest md = null;
    int i = 0;
    long lngProduced = 0;
    
    try {
      // The algorithm name is only checked here, at produce time; an unknown name becomes an
      // IOException, which the cache handles like any other failed build.
      md = MessageDigest.getInstance(strAlgorithm);
    }
    catch(NoSuchAlgorithmException e) {
      throw new IOException("No such MessageDigest: " + strAlgorithm);
    }
    
    while ((i = in.read(buffer)) != -1) {
      md.update(buffer, 0, i);
      lngProduced += i;
    }
    
    out.write(md.digest());
    out.flush();
    
    return lngProduced;
  }
}
