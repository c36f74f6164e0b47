/*
 * Static string helpers for padding, trimming, filtering characters, wildcard matching,
 * substitution and word wrapping. The reflow methods depend on replaceMore to normalise spacing
 * and line breaks before they split text on spaces. isNumeric(String) builds on isNumeric(char),
 * and makeNumberBook and makeNumberJava share makeNumber. The class keeps no state, so each call
 * is independent.
 */
package de.norvania.util;

import de.norvania.codecs.HTMLCodec;

import java.awt.Component;
import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

public final class StrTool {
  /**
   * Accepts a decimal digit or '.', so a string such as "1.2.3" still counts as numeric when
   * checked character by character.
   */
  public static boolean isNumeric(char c) {
    if (!Character.isDigit(c) && c != '.')
      return false;
    else
      return true;
  }
  
  public static boolean isNumeric(String strToTest) {
    // A null or empty string is rejected before the loop, which would otherwise accept it with no
    // characters to test.
    if (strToTest == null || strToTest.length() == 0)
      return false;
    for (int i = 0; i < strToTest.length(); i++) {
      if (!isNumeric(strToTest.charAt(i)))
        return false;
    }
    return true;
  }
  
  public static String limit(String s, int i) {
    return s.length() > i ? s.substring(0, i) : s;
  }

  public static String lset(int value, int length, char filler) {
    return lset(Integer.toString(value), length, filler);
  }

  /**
   * Left-justifies copyStr in a string of exactly length characters: the text is cut to length and
   * padded on the right with filler, so lset("ab", 4, '*') gives "ab**".
   */
  public static String lset(String copyStr, int length, char filler) {
    int copyLen = copyStr.length();
    if (copyLen > length)
      copyLen = length;
    char []	buffer = new char[length];
    for (int i = 0; i < copyLen; i++)
      buffer[i] = copyStr.charAt(i);
    for (int i = copyLen++; i < length; i++)
      buffer[i] = filler;
    return new String(buffer);
  }

  public static String ltrim(String str) {
    // Skips leading characters up to ' ', which includes control characters as well as blanks, and
    // returns the same instance when nothing is skipped.
    for (int pp = 0, len = str.length();; ) {
      if (pp < len && str.charAt(pp) <= ' ')
        pp++;
      else
        return pp > 0 ? str.substring(pp, len) : str;
    }
  }

  /**
   * Replaces, in place in the buffer's own array, every character that is a control character, a
   * blank or above 127 with a space, then returns the same buffer.
   */
  public static StringBufferExtended makeAlpha(StringBufferExtended str) {
    int strLen = str.getLength();
    char[] array = str.getCharArray();
    int i = strLen;
    while (i-- > 0) {
      char ch = array[i];
      if (ch > ' ' && ch <= 127)
        continue;
      array[i] = ' ';
    }
    return str;
  }

  public static String makeAlpha(String str) {
    return makeAlpha(new StringBufferExtended(str)).toString();
  }

  public static String makeIndex(String str) {
    return makeIndex(str, str.length());
  }

  /**
   * Builds a search key: ASCII letters are upper-cased, digits, '%' and '_' are kept, accented
   * Latin letters are folded to the base letter the branches assign, and every other character is
   * dropped. The result is then cut to intLength, so "Müller_1!" with length 20 gives "MULLER_1".
   */
  public static String makeIndex(String str, int intLength) {
    int strLen = str.length();
    StringBuffer strb = new StringBuffer(strLen);
    for (int i = 0; i < strLen; i++) {
      char ch = str.charAt(i);
      if (ch >= 'A' && ch <= 'Z')
        strb.append(ch);
      else if (ch >= 'a' && ch <= 'z')
        strb.append((char) (ch - 32));
      else if (ch >= '0' && ch <= '9')
        strb.append(ch);
      else if (ch == '%')
        strb.append(ch);
      else if (ch == '_')
        strb.append(ch);
      else if ((ch >= 192 && ch <= 198) || (ch >= 224 && ch <= 230))
        strb.append('A');
      else if (ch == 199 || ch == 231)
        strb.append('C');
      else if ((ch >= 200 && ch <= 203) || (ch >= 232 && ch <= 235))
        strb.append('E');
      else if ((ch >= 204 && ch <= 207) || (ch >= 236 && ch <= 239))
        strb.append('I');
      else if (ch == 208 || ch == 240)
        strb.append('D');
      else if (ch == 209 || ch == 241)
        strb.append('N');
      else if ((ch >= 210 && ch <= 214) || (ch >= 242 && ch <= 246))
        strb.append('O');
      else if (ch == 216 || ch == 248)
        strb.append('O');
      else if ((ch >= 217 && ch <= 220) || (ch >= 249 && ch <= 252))
        strb.append('U');
      else if ((ch >= 221 && ch <= 222) || (ch >= 253 && ch <= 255))
        strb.append('Y');
      else if (ch == 223)
        strb.append("S");
    }
    if (strb.length() > intLength)
      strb.setLength(intLength);
    return strb.toString();
  }

  /**
   * Extracts a decimal number from free text. Digits are copied, the first '.' or ',' becomes '.',
   * with "0." written when no digit came before it, and any later separators are ignored. A '-'
   * marks the value negative and ends the scan once digits have started. Slot 0 of result is
   * reserved for a leading minus. With trailingMinus, "-1.234,5" gives "1.2345-"; without it, ",5"
   * gives "0.5".
   */
  private static String makeNumber(String str, boolean trailingMinus) {
    int strLen = str.length();
    int off = 1, pos = 1;
    char[] chArr = str.toCharArray();
    char[] result = new char[strLen + 3];
    boolean isNegative = false;
    boolean hasPoint = false, inNumber = false;
    for (int i = 0; i < strLen; i++) {
      char ch = chArr[i];
      if (ch == '-') {
        isNegative = true;
        if (inNumber)
          break;
      } else if (ch >= '0' && ch <= '9') {
        inNumber = true;
        result[pos++] = ch;
      } else if (!hasPoint && (ch == '.' || ch == ',')) {
        hasPoint = true;
        if (inNumber)
          result[pos++] = '.';
        else {
          result[pos++] = '0';
          result[pos++] = '.';
          inNumber = true;
        }
      }
    }
    if (isNegative) {
      if (trailingMinus)
        result[pos++] = '-';
      else {
        off = 0;
        result[0] = '-';
      }
    }
    // off is 1 unless a leading minus was written to slot 0, so the unused reserved slot is left
    // out.
    return new String(result, off, pos - off);
  }

  public static String makeNumberBook(String str) {
    return makeNumber(str, true);
  }

  public static String makeNumberJava(String str) {
    return makeNumber(str, false);
  }

  /**
   * Keeps only digits and '.', with no check on how many points appear.
   */
  public static String makeNumeric(String str) {
    int strLen = str.length();
    int pos = 0;
    char[] chArr = str.toCharArray();
    char[] result = new char[strLen];
    for (int i = 0; i < strLen; i++) {
      char ch = chArr[i];
      if ((ch >= '0' && ch <= '9') || ch == '.')
        result[pos++] = ch;
    }
    return new String(result, 0, pos);
  }

  /**
   * Case-insensitive match of s against the template s1, where '*' in the
   * template stands for any sequence of characters.
   */
  public static final boolean matches(String s, String s1) {
    String str1 = HelperFormat.toLowerCase(s);
    String cmp  = HelperFormat.toLowerCase(s1);
    // Without any '*' the comparison is plain equality of the lower-cased strings.
    int wildcard = cmp.indexOf('*');
    if (wildcard == -1) {
      return str1.equals(cmp);
    }
    int cmp_len = cmp.length();
    int strPos = 0;
    int cmpPos = 0;
    int str_len = str1.length();
    boolean wildcardSet = false;
    // Walks the template one literal segment at a time. A segment reached without a preceding '*'
    // can only be the first one, so it must match at position 0. A segment after a '*' is searched
    // forward from strPos, and the last segment must sit at the end of s. For example,
    // "Report.TXT" against "rep*.txt": "rep" matches at 0 and strPos becomes 3; ".txt" is last and
    // ends the string at 6, which is at least 3, so strPos becomes 10, the length, and the match
    // succeeds.
    while (cmpPos < cmp_len) {
      if (cmp.charAt(cmpPos) == '*') {
        wildcardSet = true;
        cmpPos++;
        continue;
      }
      wildcard = cmp.indexOf('*', cmpPos);
      if (wildcard == -1)
        wildcard = cmp_len;
      String ncmp = cmp.substring(cmpPos, wildcard);
      cmpPos = wildcard;
      if (wildcardSet) {
        if (cmpPos == cmp_len)
          wildcard = (str_len - ncmp.length() >= strPos && str1.endsWith(ncmp)) ? str_len - ncmp.length() : -1;
        else
          wildcard = str1.indexOf(ncmp, strPos);
        if (wildcard == -1) {
          return false;
        }
        strPos = wildcard + ncmp.length();
      }
      else {
        if (!str1.regionMatches(false, 0, ncmp, 0, ncmp.length())) {
          return false;
        }
        strPos += ncmp.length();
      }
      wildcardSet = false;
    }
    // A template that ends in '*' accepts any remainder of s.
    if (wildcardSet)
      return true;
    return (strPos == str_len);
  }

  /**
   * Word-wraps s to lines of at most intMargin characters, with 0 meaning 40. Double line
   * separators mark paragraphs and are held as the \001 marker while single separators become
   * spaces. Words longer than the margin are hard-split first. len counts each word plus one for
   * its trailing space. With margin 10, "aaaa bbbb cccc" reaches 10 after "bbbb", then 14 with
   * "cccc", so the trailing space is dropped and a separator is inserted before "cccc".
   */
  public static String reflow(String s, int intMargin) {
    String strSeparator = System.getProperty("line.separator");
    String strLine = null;
    StringBuffer strb = new StringBuffer();
    String strText;
    StringTokenizer strt;
    if (intMargin == 0)
      intMargin = 40;
    if (s.length() < intMargin)
      return s;
    int len = 0;
    strText = replaceMore(s, "  ", " ");
    strText = replaceMore(strText, strSeparator + strSeparator, "\001");
    strText = replaceMore(strText, strSeparator, " ");
    strt = new StringTokenizer(strText, " ");
    while (strt.hasMoreTokens()) {
      for (strLine = strt.nextToken().trim(); strLine.length() > intMargin; strLine = strLine.substring(intMargin))
        strb.append(strLine.substring(0, intMargin)).append(strSeparator);
      // A token holding the paragraph marker keeps everything up to the first marker and restarts
      // the line count from the text after the last one.
      if (strLine.indexOf("\001") != -1) {
        strb.append(strLine.substring(0, strLine.indexOf("\001") + 1));
        strLine = strLine.substring(strLine.lastIndexOf("\001"));
        strb.append(strLine).append(" ");
        len = strLine.length() + 1;
      }
      else {
        len += strLine.length();
        if (len > intMargin) {
          strb.setLength(strb.length() - 1);
          strb.append(strSeparator).append(strLine).append(" ");
          len = strLine.length() + 1;
        }
        else {
          strb.append(strLine).append(" ");
          len++;
        }
      } ;
    }
    // Turns the paragraph markers back into line separators.
    return replaceMore(strb.toString(), "\001", strSeparator);
  }

  /**
   * Wraps text to the pixel width of component c minus 50, measuring words with the component's
   * font metrics. The text is returned unchanged for empty input, a null component, a width that
   * leaves no room, or when the metrics cannot be obtained.
   */
  public static String reflowPixelWidth(String str, java.awt.Component c) {
    if (str.length() == 0)
      return str;
    if (c == null)
      return str;
    String strText = str;
    String strLine = null;
    StringBuffer strb = new StringBuffer();
    FontMetrics fm = null;
    StringTokenizer strt;
    int len = 0;
    String strNL = System.getProperty("line.separator");
    int intXWidth = c.getSize().width;
    if (intXWidth == 0)
      return str;
    intXWidth -= 50;
    if (intXWidth <= 0)
      return str;
    strText = replaceMore(strText, "  ", " ");
    strText = replaceMore(strText, "\r\n\r\n", "\n");
    strText = replaceMore(strText, "\n\n", "\n");
    strText = replaceMore(strText, "\r\r", "\r");
    strText = replaceMore(strText, "\r\n", " ");
    try {
      fm = c.getToolkit().getFontMetrics(c.getFont());
    }
    catch (Exception e) {
      return str;
    }
    strt = new StringTokenizer(strText, " ");
    while (strt.hasMoreTokens()) {
      for (strLine = strt.nextToken(); strLine.length() > intXWidth; strLine = strLine.substring(intXWidth))
        strb.append(strLine.substring(0, intXWidth)).append(strNL);
      // A token that starts with a newline begins a new line, so the running width is reset.
      if (strLine.startsWith("\n")) {
        strb.append(strLine);
        len = 0;
      }
      else {
        len += fm.stringWidth(strLine);
        if (len > intXWidth) {
          strb.setLength(strb.length() - 1);
          strb.append(strNL);
          strb.append(strLine);
          strb.append(" ");
          len = fm.stringWidth(strLine) + fm.stringWidth(strNL);
        }
        else {
          strb.append(strLine).append(" ");
          len++;
        }
      } ;
    }
    return strb.toString();
  }

  /**
   * Removes one pair of surrounding double quotes and then trims the result.
   */
  public static String removeHK(String str) {
    if (str.startsWith("\"") && str.endsWith("\""))
      str = str.substring(1, str.length() - 1);
    return str.trim();
  }

  public static String removeSpaces(String str) {
    return new StringBufferExtended(str).stripSpaces().toString();
  }
  

  /**
   * Replaces every occurrence of strFind, ignoring case, by comparing against a lower-cased copy
   * of strOrg while copying from the original so the case of the untouched text is kept. An empty
   * strFind returns strOrg as is.
   */
  public static String replaceMore(String strOrg, String strFind, String strReplace) {
    int intPos1 = 0;
    int intPos2 = 0;
    StringBuffer strb = new StringBuffer();
    String strCmp = strFind.toLowerCase();
    if (strCmp.length() == 0) {
      return strOrg;
    }
    while ((intPos1 = strOrg.toLowerCase().indexOf(strCmp, intPos1)) != -1) {
      strb.append(strOrg.substring(intPos2, intPos1));
      strb.append(strReplace);

      intPos1 += strFind.length();
      intPos2 = intPos1;
    }

    strb.append(strOrg.substring(intPos2));
    // An empty buffer can only come from an empty input, or from matches replaced by empty text;
    // strOrg is returned in that case.
    return strb.length() == 0 ? strOrg : strb.toString();
  }

  public static String reverse(String s) {
    StringBuffer strb = new StringBuffer(s);
    return strb.reverse().toString();
  }

  public static String rset(int value, int length, char filler) {
    return rset(Integer.toString(value), length, filler);
  }

  /**
   * Right-justifies copyStr in length characters with filler on the left. Over-long text keeps its
   * leading characters, so rset("12345", 3, '0') gives "123" and rset("ab", 4, '0') gives "00ab".
   */
  public static String rset(String copyStr, int length, char filler) {
    int copyLen = copyStr.length();
    if (copyLen > length)
      copyLen = length;
    char[] buffer = new char[length];
    for (int i = 0; i < (length - copyLen); i++)
      buffer[i] = filler;
    for (int i = 0; i < copyLen; i++)
      buffer[i + (length - copyLen)] = copyStr.charAt(i);
    return new String(buffer);
  }

  public static String rtrim(String s) {
    // Drops trailing characters up to ' ' and returns "" when the whole string is blank.
    for (int l = s.length(), i = l; ;) {
      if (i > 0 && (s.charAt(i - 1) <= ' '))
        i--;
      else
        return i > 0 ? s.substring(0, i) : "";
    }
  }

  /**
   * Splits s into lines using BufferedReader.readLine, which accepts \n, \r and \r\n and leaves
   * out the terminators.
   */
  public static Vector string2vector(String s) {
    Vector v = new Vector();
    try {
      BufferedReader br = new BufferedReader(new StringReader(s));
      String strBuffer = null;
      while ((strBuffer = br.readLine()) != null) {
        v.addElement(strBuffer);
      }
      br.close();
      br = null;
    }
    catch( IOException e ) {
    }
    return v;
  }

  /**
   * Expands tabs to the next multiple of intTabSize using a running column count. With size 4,
   * "ab\tc" has column 2 at the tab, so two spaces are inserted.
   */
  public static String tab2space(String strIn, int intTabSize) {
    int intCol      = 0;
    int intLength   = strIn.length();    
    int intTabs;
    StringBuffer strb = new StringBuffer(intLength * 2);
    for(int i = 0; i < intLength; ++i) {
      switch(strIn.charAt(i)) {
        case '\t':
          intTabs = intTabSize - (intCol % intTabSize);
          for(int t = 0; t < intTabs; ++t) {
            strb.append(' ');
            intCol++;
          }
          break;
        default:
          strb.append(strIn.charAt(i));
          ++intCol;
      }
    }
    return strb.toString();
  }

  public static String toHTML(String value) {
    HTMLCodec htmlCodec = new HTMLCodec();
    return htmlCodec.encode(value);
  }

  /**
   * Joins the elements with '\n' after each one, including the last, so string2vector reading the
   * result returns the same lines.
   */
  public static String vec2string(Vector v) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      s.append((String) v.elementAt(i));
      s.append('\n');
    }
    return s.toString();
  }
}
