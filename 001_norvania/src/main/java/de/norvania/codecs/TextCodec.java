/*
 * Contract shared by the codecs: encode a String, decode it back.
 */
package de.norvania.codecs;

public abstract class TextCodec {

  public abstract String decode(String strIn);

  public abstract String encode(String strIn);

}
