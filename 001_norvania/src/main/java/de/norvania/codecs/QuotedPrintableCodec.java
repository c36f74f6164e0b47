/*
 * Converts text to and from quoted-printable form, building the result character by character in a
 * StringBuffer. Encoding keeps characters in a printable set and writes every other character as
 * "=" plus two uppercase hex digits. Characters above 0xFF are first turned into their UTF-8
 * bytes. Decoding turns "=XX" escapes back into characters and drops "=" when a line break follows
 * it.
 */
package de.norvania.codecs;

public class QuotedPrintableCodec extends TextCodec {

  /**
   * Holds 33–60, 62–126, tab and space; 61 ('=') is left out so a literal escape character is
   * always escaped.
   */
  private static final java.util.BitSet PRINTABLE_CHARS = new java.util.BitSet(256);
  private static char ESCAPE_CHAR = '=';
  private static char TAB = '\t';
  private static char SPACE = ' ';

  static {
    for (int i = 33; i <= 60; i++) {
      PRINTABLE_CHARS.set(i);
    }
    for (int i = 62; i <= 126; i++) {
      PRINTABLE_CHARS.set(i);
    }
    PRINTABLE_CHARS.set(TAB);
    PRINTABLE_CHARS.set(SPACE);
  }

  @Override
public String decode(String strIn) {
    StringBuffer strb = new StringBuffer();
    char ch = 0;
    int u = (-1);
    int l = (-1);
    try {
      for (int i = 0; i < strIn.length(); i++) {
        ch = strIn.charAt(i);
        if (ch != ESCAPE_CHAR) {
          strb.append(ch);
        } else {
          i++;
          if (strIn.charAt(i) == '\r' || strIn.charAt(i) == '\n') {
            // soft line break: skip it
            if (strIn.charAt(i) == '\r' && i + 1 < strIn.length() && strIn.charAt(i + 1) == '\n') {
              i++;
            }
            continue;
          }
          u = Character.digit(strIn.charAt(i), 16);
          i++;
          l = Character.digit(strIn.charAt(i), 16);

          // Either digit invalid: keep the '=' itself and step back two, so "=G1" stays "=G1".
          if (u == -1 || l == -1) {
            strb.append(ch);
            i -= 2;
            continue;
          }

          // For example, "=3D" gives 3*16+13 = 61, which is '='.
          strb.append((char) ((u << 4) + l));

        }
      }

    } catch (IndexOutOfBoundsException e) {
      // truncated escape sequence at the end: stop decoding
    }
    return strb.toString();
  }

  @Override
public String encode(String strIn) {

    StringBuffer strb = new StringBuffer();
    char ch = 0;

    for (int i = 0; i < strIn.length(); i++) {
      ch = strIn.charAt(i);
      if (PRINTABLE_CHARS.get((int) ch)) {
        strb.append(ch);
      } else if (ch > 0xFF) {
        // beyond one byte: the escaped UTF-8 bytes of the whole code point
        int intLen = Character.charCount(strIn.codePointAt(i));
        // ISO-8859-1 maps each UTF-8 byte to one char 0–255, so the recursive call escapes each
        // byte, turning '€' into "=E2=82=AC".
        strb.append(encode(new String(strIn.substring(i, i + intLen).getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1)));
        // intLen is 2 for a surrogate pair, so its low half is skipped.
        i += intLen - 1;
      } else {
        strb.append(ESCAPE_CHAR);
        // A control char such as 0x0A becomes "=0A".
        strb.append(Character.toUpperCase(Character.forDigit((ch >> 4) & 0x0F
                , 16)));
        strb.append(Character.toUpperCase(Character.forDigit(ch & 0xF, 16)));
      }
    }

    return strb.toString();
  }

  public static void main(String[] args) {

  }
}
