/*
 * Converts between raw bytes and base64 text in either direction, filling one output chunk per
 * call to convert. Input bytes come from the inherited buffer fields. The read position, pending
 * bits, step within the group and line length are saved in fields, so a later call resumes
 * mid-group. startEncode or startDecode resets that state before the first convert. Encoding
 * breaks lines after 76 characters with CR LF and pads the last group with '='; decoding skips any
 * byte outside the alphabet.
 */
package de.norvania.util;

public class base64 extends Encoding {
  private static final String CHARSET = new String(
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
      "0123456789+/");

  /**
   * Reverse lookup from a byte value to its sextet 0..63, or -1 for bytes outside CHARSET such as
   * '=', CR and LF; filled once by initStatic.
   */
  private static final int[] intCharSet = new int[256];
  private static boolean blnIsStaticInit = false;

  /**
   * Bits carried into the next step. While encoding they are already shifted into the high part of
   * the next sextet. -1 marks that the final partial group has been flushed.
   */
  private int intLastSextet = 0;
  /**
   * Current step within a group: 0..3 while decoding, 0..5 while encoding, where 4 and 5 emit CR
   * and LF.
   */
  private int intMode = 0;

  private static final int DECODE_1ST_SEXTET = 0;
  private static final int DECODE_2ND_SEXTET = 1;
  private static final int DECODE_3RD_SEXTET = 2;
  private static final int DECODE_4TH_SEXTET = 3;

  private static final int ENCODE_1ST_OCTET          = 0;
  private static final int ENCODE_2ND_OCTET          = 1;
  private static final int ENCODE_3RD_OCTET          = 2;
  private static final int ENCODE_HANDLE_4TH_SEXTET  = 3;
  private static final int ENCODE_ADD_CR             = 4;
  private static final int ENCODE_ADD_LF             = 5;

  private int intLineCount = 0;

  public base64() {
    initStatic();
  }

  public base64(int bufferSize) {
    super(bufferSize);
    initStatic();
  }

  public int convert(byte[] outBuffer, int off, int len) {
    int			outIndex        = off;
    int      	outEnd          = off + len;
    int      	lastSextet		  = this.intLastSextet;
    int		  	conversionMode  = this.intMode;
    int			inIndex	       = this.intBufferIndex;
    int			inEnd	          = this.intBufferEnd;
    byte[]		inBuf	          = this.bytBuffer;

    if (!this.blnDecodeMode) {
      int     lineCount  = this.intLineCount;
      boolean finish     = this.blnFinish;
      boolean finishing  = false;
      while (outIndex < outEnd) {
        int nextSextet = 0;
        int nextOctet = 0;
        if (inIndex < inEnd) {
          // Step 3 emits the saved sextet and consumes no input byte; the CR and LF steps don't
          // read input either.
          if (conversionMode < ENCODE_HANDLE_4TH_SEXTET) {
            nextOctet = (int)inBuf[inIndex++] & 0xff;
          }
        }
        else if (finish && conversionMode != ENCODE_1ST_OCTET && conversionMode <= ENCODE_HANDLE_4TH_SEXTET) {
          // input exhausted: pad the last group with '='
          finishing = true;
          // Once the last data character of the group is out, each remaining step emits '='
          // instead.
          if (lastSextet == -1) {
            conversionMode++;
            outBuffer[outIndex++] = '=';
            continue;
          }
        }
        else {
          break;
        }

        int  index;
        byte b64;
        switch (conversionMode++) {
        case ENCODE_1ST_OCTET:
          // For 'M' (0x4D), the index is 19, giving 'T', and the saved sextet is 16. With finish
          // set and no more input, step 1 emits 'Q' from 16|0, then two '=' follow, giving "TQ==".
          index = nextOctet >> 2;
          nextSextet = (nextOctet << 4) & 0x3F;
          b64 = (byte)CHARSET.charAt(index);
          outBuffer[outIndex++] = b64;
          lineCount++;
          break;

        case ENCODE_2ND_OCTET:
          index = lastSextet | (nextOctet >> 4);
          nextSextet = (nextOctet << 2) & 0x3F;
          b64 = (byte)CHARSET.charAt(index);
          outBuffer[outIndex++] = b64;
          lineCount++;
          break;

        case ENCODE_3RD_OCTET:
          index = lastSextet | (nextOctet >> 6);
          nextSextet = nextOctet & 0x3F;
          b64 = (byte)CHARSET.charAt(index);
          outBuffer[outIndex++] = b64;
          lineCount++;
          break;

        case ENCODE_HANDLE_4TH_SEXTET:
          index = lastSextet;
          b64 = (byte)CHARSET.charAt(index);
          outBuffer[outIndex++] = b64;
          lineCount++;
          break;

        case ENCODE_ADD_CR:
          outBuffer[outIndex++] = 13;
          continue;

        case ENCODE_ADD_LF:
          outBuffer[outIndex++] = 10;
          conversionMode = ENCODE_1ST_OCTET;
          continue;
        }
        if (finishing) {
          lastSextet = -1;
        }
        else {
          lastSextet = nextSextet;
        }
        if (conversionMode > ENCODE_HANDLE_4TH_SEXTET) {
          conversionMode = ENCODE_1ST_OCTET;
        }
        // Padding characters are not counted, so only data characters reach the 76 limit.
        if (lineCount == 76) {
          conversionMode = ENCODE_ADD_CR;
          lineCount      = 0;
        }
      }
      this.intLineCount = lineCount;
    }
    else {
      int[] charSet = this.intCharSet;
      while (outIndex < outEnd && inIndex < inEnd) {
        // Bytes that map to -1 are skipped without advancing the step.
        int nextSextet = charSet[inBuf[inIndex++] & 0xff];
        if (nextSextet < 0) {
          continue;
        }
        byte	nextOctet;
        switch (conversionMode++) {
        case DECODE_1ST_SEXTET:
          break;

        case DECODE_2ND_SEXTET:
          // The byte cast drops the surplus high bits of lastSextet in steps 2 and 3. Decoding
          // "TQ" gives (19<<2)|(16>>4) = 77, which is 'M'.
          nextOctet = (byte)((lastSextet << 2) | (nextSextet >> 4));
          outBuffer[outIndex++] = nextOctet;
          break;

        case DECODE_3RD_SEXTET:
          nextOctet = (byte)((lastSextet << 4) | (nextSextet >> 2));
          outBuffer[outIndex++] = nextOctet;
          break;

        case DECODE_4TH_SEXTET:
          nextOctet = (byte)((lastSextet << 6) | nextSextet);
          outBuffer[outIndex++] = nextOctet;
          break;
        }
        lastSextet = nextSextet;
        if (conversionMode > DECODE_4TH_SEXTET) {
          conversionMode = DECODE_1ST_SEXTET;
        }
      }
    }
    // Written back so the next call continues from the same point.
    this.intBufferIndex = inIndex;
    this.intLastSextet	= lastSextet;
    this.intMode				= conversionMode;

    // Number of bytes written, which can be less than len when input runs out or, when encoding,
    // finish is not set.
    return outIndex - off;
  }

  private static void initStatic() {
    // The flag makes the table get built only once, shared by all instances.
    if (blnIsStaticInit) {
      return;
    }
    blnIsStaticInit = true;

    for (int i = 0; i < 256; i++) {
      intCharSet[i] = -1;
    }
    for (int i = 0; i < 64; i++) {
      int c = (int)CHARSET.charAt(i);
      intCharSet[c] = i;
    }
  }

  /**
   * Passes true to the superclass whatever the argument, then restarts at the first sextet.
   */
  public void startDecode(boolean mode) {
    super.startDecode(true);
    this.intLastSextet = 0;
    this.intMode = DECODE_1ST_SEXTET;
  }

  public void startEncode(boolean mode) {
    super.startEncode(true);
    this.intLastSextet = 0;
    this.intMode = ENCODE_1ST_OCTET;
    this.intLineCount = 0;
  }
}
