/*
 * Static text-formatting helpers for fixed-width output: padding and truncating strings, numbers
 * with a fixed decimal point and optional trailing sign, readable byte sizes, hex dumps, ID tags,
 * uppercase search keys, tab expansion and word wrapping. The number helpers build on number and
 * rset, and formatMemoryString uses number for its two decimals.
 */
package de.norvania.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringTokenizer;

public class HelperFormat {

  /**
   * Equals 32, the distance from a lowercase ASCII letter to its uppercase form; makeIndex
   * subtracts it.
   */
  private static final int CASEDIFF = ((int) 'a') - ((int) 'A');
  private static final Object objLock = new Object();

  private HelperFormat() {}

  /**
   * Pads intNb with leading zeros to the digit count of intMaxNb, so buildID(7, 120) gives
   * "[007/120]". A longer intNb keeps only its leading digits: buildID(1234, 99) gives "[12/99]".
   */
  public static final String buildID(int intNb, int intMaxNb) {
    byte fillChar = (byte) '0';
    String strLeft = String.valueOf(intNb);
    String strRight = String.valueOf(intMaxNb);

    int copyLen;
    int length = strRight.length();

    copyLen = strLeft.length();
    if (copyLen > length) {
      copyLen = length;
    }

    byte[] buffer = new byte[length];
    for (int i = 0; i < length - copyLen; i++) {
      buffer[i] = fillChar;
    }

    for (int i = 0; i < copyLen; i++) {
      buffer[i + length - copyLen] = (byte) strLeft.charAt(i);
    }

    return new StringBuffer("[")
      .append(new String(buffer))
      .append("/")
      .append(strRight)
      .append("]")
      .toString();
  }

  /**
   * Gibt die Speichergröße als String zurück.
   * @param lngSize Speichergröße in Bytes
   * @return String
   */
  public static final String formatMemoryString(long lngSize) {

    double result = lngSize;

    String tail = " Bt";

    // TB and GB require strictly more than the unit, while MB and KB accept equality, so exactly
    // 1073741824 bytes reports as "1024.00 MB".
    if (lngSize > 1024L * 1024L * 1024L * 1024L) {
      result = lngSize / (1024.0 * 1024.0 * 1024.0 * 1024.0);
      tail = " TB";
    } else if (lngSize > 1024L * 1024L * 1024L) {
      result = lngSize / (1024.0 * 1024.0 * 1024.0);
      tail = " GB";
    } else if (lngSize >= 1024L * 1024L) {
      result = lngSize / (1024.0 * 1024.0);
      tail = " MB";
    } else if (lngSize >= 1024) {
      result = lngSize / 1024.00;
      tail = " KB";
    }

    // Example: 1536 becomes 1.5, is rounded to two places and prints as "1.50 KB". Sizes below
    // 1024, including negatives, print as the raw count with " Bt".
    if (!tail.equals(" Bt")) {
      result = Math.round(result * 100.00) / 100.00;
      return new StringBuffer(String.valueOf(number(result, 2)))
        .append(tail)
        .toString();
    }

    return new StringBuffer().append(lngSize).append(tail).toString();

  }

  public static final String hexDigit(byte x) {
    String s = "";
    char c;
    // Masking after the shift removes sign extension, so (byte) 0xAF yields nibbles 10 and 15 and
    // the result "af"; values above 9 map through 97, the code of 'a'.
    c = (char) ((x >> 4) & 0xf);
    if (c > 9) {
      c = (char) ((c - 10) + 97);
    } else {
      c += '0';
    }
    s = new StringBuffer(String.valueOf(s)).append(c).toString();
    c = (char) (x & 0xf);
    if (c > 9) {
      c = (char) ((c - 10) + 97);
    } else {
      c += '0';
    }
    s = new StringBuffer(String.valueOf(s)).append(c).toString();
    return s;
  }

  public static final String hexDigit(byte digest[]) {
    return hexDigit(digest, 0, digest.length);
  }

  /**
   * Converts digest[i1] through digest[i2 - 1]; i2 is exclusive.
   */
  public static final String hexDigit(byte digest[], int i1, int i2) {
    StringBuffer strb = new StringBuffer();
    for (int i = i1; i < i2; i++) { strb.append(hexDigit(digest[i])); }

    return strb.toString();
  }

  public static final String limit(String str, int intLength) {
    return (str.length() > intLength) ? str.substring(0, intLength) : str;
  }

  public static String lset(long value, int length, char filler) {
    return lset(Long.toString(value), length, filler);
  }

  /**
   * Left-justifies: copies at most length characters, then pads on the right with filler, so
   * lset("ab", 5, '.') gives "ab..." and longer input is cut to length.
   */
  public static final String lset(
    String copyStr,
    int length,
    char filler) {

    int copyLen;

    copyLen = copyStr.length();
    if (copyLen > length) {
      copyLen = length;
    }

    char[] buffer = new char[length];
    int i = 0;
    while (i < copyLen) {
      buffer[i] = copyStr.charAt(i);
      i++;
    }
    i = copyLen++;
    while (i < length) {
      buffer[i] = filler;
      i++;
    }

    return (new String(buffer));
  }

  /**
   * Manual check: rewraps a sample multi-paragraph message at 70 columns and prints it followed by
   * "[end]", so trailing output is visible.
   */
  public static void main(String[] args) {

    StringBuffer strb = new StringBuffer();
    strb.append("Dear [%sender%],\r\n");
    strb.append("\r\n");
    strb.append(
      "We cannot send your message to test@asdqoqjajcladasdasd.de because no mailserver ");
    strb.append(
      "was found for domain asdqoqjajcladasdasd.de or domain asdqoqjajcladasdasd.de cannot be resolved.\r\n");
    strb.append("\r\n");
    strb.append("Please verify the email address and resend the mail.\r\n");
    strb.append("\r\n");
    strb.append("Please verify the email address and resend the mail.\r\n");

    System.out.println(
      new StringBuffer(String.valueOf(rewrap(strb.toString(), 70)))
        .append("[end]")
        .toString());
  }

  /**
   * Builds an uppercase search key. The input is trimmed, ASCII letters are uppercased, and
   * digits, '%' and '_' are kept. Spaces are kept only when blnKeepSpace is set, the listed codes
   * from 192 to 255 fold to one base letter each, and every other character is dropped.
   * makeIndex("a-b 1", false) gives "AB1".
   */
  public static final String makeIndex(String s, boolean blnKeepSpace) {
    String str = s.trim();

    int strLen = str.length();
    StringBuffer strb = new StringBuffer(strLen);
    for (int i = 0; i < strLen; i++) {
      char ch = str.charAt(i);
      if (ch == ' ') {
        if (blnKeepSpace) {
          strb.append(ch);
        }
      } else if (ch >= 'A' && ch <= 'Z') {
        strb.append(ch);
      } else if (ch >= 'a' && ch <= 'z') {
        strb.append((char) ((int) ch - CASEDIFF));
      } else if (ch >= '0' && ch <= '9') {
        strb.append(ch);
      } else if (ch == '%') {
        strb.append(ch);
      } else if (ch == '_') {
        strb.append(ch);
      } else if (ch == 223) {
        strb.append("S");

      } else if (ch >= 192 && ch <= 198 || ch >= 224 && ch <= 230) {
        strb.append('A');

      } else if (ch == 199 || ch == 231) {
        strb.append('C');
      } else if (ch >= 200 && ch <= 203 || ch >= 232 && ch <= 235) {
        strb.append('E');

      } else if (ch >= 204 && ch <= 207 || ch >= 236 && ch <= 239) {
        strb.append('I');

      } else if (ch == 208 || ch == 208) {
        strb.append('D');
      } else if (ch == 209 || ch == 241) {
        strb.append('N');

      } else if (ch >= 210 && ch <= 214 || ch >= 242 && ch <= 246) {
        strb.append('O');

      } else if (ch == 216 || ch == 248) {
        strb.append('O');

      } else if (ch >= 217 && ch <= 220 || ch >= 249 && ch <= 252) {
        strb.append('U');

      } else if (ch >= 221 && ch <= 222 || ch >= 253 && ch <= 255) {
        strb.append('Y');

      }

    }

    if (strb.length() > str.length()) { strb.setLength(str.length()); }

    return strb.toString();
  }

  /**
   * Uses '.' as the decimal point whatever the default locale; the "0" pattern has no grouping, so
   * the ',' separator does not appear. Raising the minimum fraction digits also raises the
   * maximum, giving exactly intNKS decimals: number(3.14159, 2) gives "3.14".
   */
  public static final String number(double dbl, int intNKS) {
    DecimalFormatSymbols decfs = new DecimalFormatSymbols();
    decfs.setDecimalSeparator('.');
    decfs.setGroupingSeparator(',');

    DecimalFormat decf = new DecimalFormat("0", decfs);
    decf.setMinimumIntegerDigits(1);
    decf.setMinimumFractionDigits(intNKS);

    return decf.format(dbl);
  }

  public static final String number_rset(
    double dbl,
    int intVKS,
    int intNKS) {

    if (intVKS == 0) {
      return number(dbl, intNKS);
    }

    // Width is intVKS integer places, plus a point and intNKS decimals when intNKS is non-zero:
    // number_rset(3.5, 4, 2) gives "   3.50" in 7 columns. A number too wide comes back from rset
    // as '%' characters.
    return rset(
      number(dbl, intNKS),
      intVKS + ((intNKS == 0) ? 0 : 1) + intNKS,
      ' ');
  }

  public static final String number_rset_signum(
    double dbl,
    int intVKS,
    int intNKS) {

    // The sign is appended after the right-justified magnitude, so -3.5 with 4 and 2 gives "
    // 3.50-". Zero gets a trailing space so widths stay equal.
    String s = number_rset(Math.abs(dbl), intVKS, intNKS);
    if (dbl < 0) {
      return new StringBuffer(String.valueOf(s)).append("-").toString();
    } else if (dbl > 0) {
      return new StringBuffer(String.valueOf(s)).append("+").toString();
    }
    return new StringBuffer(String.valueOf(s)).append(" ").toString();
  }

  public static final String rewrap(String strIN, int intLimit) {
    // Delimiters are returned as tokens, so every space, tab, CR and LF arrives as its own
    // one-character token.
    StringTokenizer strt = new StringTokenizer(strIN, " \t\r\n", true);
    StringBuffer strb = new StringBuffer();

    StringBuffer strbLine = new StringBuffer();

    String CRLF = "\r\n";

    while (strt.hasMoreTokens()) {
      String s = strt.nextToken();
      // A CR or LF token ends the current line: the line is emitted trimmed and the original break
      // character is kept, so CRLF input passes through as two tokens.
      if (s.endsWith("\r") || s.endsWith("\n")) {
        strb.append(strbLine.toString().trim());
        strb.append(s);
        strbLine.setLength(0);
      } else {
        // When adding the token would exceed intLimit, the line so far is emitted trimmed with
        // CRLF and the token starts the next line; a single word longer than intLimit is not
        // split.
        if (strbLine.length() + s.length() > intLimit) {
          strb.append(strbLine.toString().trim());
          strb.append(CRLF);
          strbLine.setLength(0);
        }
        strbLine.append(s);
      }
    }

    strb.append(strbLine.toString().trim());
    return strb.toString();
  }

  public static final StringBuffer rewrap(StringBuffer strbIN, int intLimit) {
    return new StringBuffer(rewrap(strbIN.toString(), intLimit));
  }

  /**
   * rset
   *
   * @param value long
   * @param length int
   * @param filler char
   * @return String
   */
  public static final String rset(long value, int length, char filler) {
    return rset(Long.toString(value), length, filler);
  }

  /**
   * Right-justifies, so rset("42", 5, '0') gives "00042". Input longer than length is replaced by
   * length '%' characters: rset("12345", 3, ' ') gives "%%%" rather than a truncated number.
   */
  public static final String rset(
    String copyStr,
    int length,
    char filler) {

    int copyLen;

    copyLen = copyStr.length();
    if (copyLen > length) {
      copyStr = "%".repeat(length);
      copyLen = length;
    }

    char[] buffer = new char[length];
    for (int i = 0; i < length - copyLen; i++) {
      buffer[i] = filler;
    }

    for (int i = 0; i < copyLen; i++) {
      buffer[i + length - copyLen] = copyStr.charAt(i);
    }

    return (new String(buffer));
  }

  public static final String tab2space(String strIn, int intTabSize) {
    int intLength = strIn.length();
    int intCol = 0;

    StringBuffer strb = new StringBuffer(intLength * 2);
    for (int i = 0; i < intLength; i++) {
      switch (strIn.charAt(i)) {
        default :
          strb.append(strIn.charAt(i));
          intCol = (strIn.charAt(i) == '\n' || strIn.charAt(i) == '\r') ? 0 : intCol + 1;
          continue;

        case 9 : // '\t'
          // Advances to the next multiple of intTabSize. With size 4, "ab\tc" has the tab at
          // column 2 and inserts 2 spaces, giving "ab  c"; a tab at column 4 inserts a full 4.
          for (int intTabs = intTabSize - intCol % intTabSize;
            intTabs > 0;
            intTabs--) {
            strb.append(' ');
            intCol++;
          }

          break;
      }
    }

    return strb.toString();
  }

  /**
   * toLowerCase
   *
   * @param str String
   * @return String
   */
  public static final String toLowerCase(String str) {
    // toCharArray returns a new array, so the in-place conversion leaves str itself unchanged.
    char[] ch = str.toCharArray();
    toLowerCase(ch);

    return new String(ch);
  }

  /**
   * toLowerCase
   *
   * @param chars char[]
   */
  public static final void toLowerCase(char[] chars) {
    // Changes the array in place, and only for ASCII 'A' to 'Z'; every other character is left as
    // is.
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      char ch = chars[i];
      if (ch >= 'A' && ch <= 'Z') {
        chars[i] += (((int) 'a') - ((int) 'A'));
      }
    }
  }
}
