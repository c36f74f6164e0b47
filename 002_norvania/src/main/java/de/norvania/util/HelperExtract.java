/*
 * Static string helpers: splitting at the first separator, '@' or ':', parsing numbers with a
 * fallback value, trimming plain spaces, and pulling bare addresses out of an RFC 822 style
 * recipient list.
 */
package de.norvania.util;

public class HelperExtract {

  /**
   * If the separator is absent this returns the whole string, whereas getRight returns an empty
   * string in that case.
   */
  public static final String getLeft(String str, String strSeparator) {
    int pp = str.indexOf(strSeparator);
    if (pp == -1) { return str; }
    return str.substring(0, pp);
  }

  /**
   * Any text that Double.valueOf rejects with NumberFormatException leaves dblPreset as the
   * result.
   */
  public static final double getNumeric(String strVal, double dblPreset) {
    double dblVal = dblPreset;
    try {
      dblVal = Double.valueOf(strVal).doubleValue();
    } catch (NumberFormatException e) {}
    return dblVal;
  }

  public static final int getNumeric(String strVal, int intPreset) {
    int intVal = intPreset;
    try {
      intVal = Integer.parseInt(strVal);
    } catch (NumberFormatException e) {}
    return intVal;
  }

  public static final String[] getRFC822_Recipients(String strAddresses) {
    VectorString svecRecipient = new VectorString();
    StringBuffer strbAddress = new StringBuffer();

    boolean blnInQuote = false;
    // Trace for "Doe, J" <u@h>, v@k: spaces are skipped and the quoted name, including its comma,
    // is ignored. '<' clears the buffer and '>' is dropped. The comma flushes "u@h", and the end
    // of input flushes "v@k".
    for (int i = 0; i < strAddresses.length(); i++) {
      char ch = strAddresses.charAt(i);
      if (ch == ' ') { continue; }

      if (ch == '"') {
        blnInQuote = !blnInQuote;
      } else if (!blnInQuote && ch == '<') {
        strbAddress.setLength(0);
      } else if (!blnInQuote && ch != '<' && ch != '>') {
        // quoted display names and angle brackets are skipped
        if (ch == ',' && strbAddress.length() > 0) {
          svecRecipient.addElement(strbAddress.toString());
          strbAddress.setLength(0);
        } else {
          strbAddress.append(ch);
        }
      }
    }
    if (strbAddress.length() > 0) {
      svecRecipient.addElement(strbAddress.toString());
    }

    String[] s = new String[svecRecipient.size()];
    svecRecipient.copyInto(s);
    return s;
  }

  public static final String getRight(String str, String strSeparator) {
    int pp = str.indexOf(strSeparator);
    if (pp == -1) { return ""; }
    return str.substring(pp + strSeparator.length());
  }

  public static final String limit(String str, int len) {
    return (str.length() > len) ? str.substring(0, len) : str;
  }

  public static final String ltrim(String str) {
    int pp = 0;
    int len = str.length();
    // Only ' ' characters count as whitespace here and in rtrim; tabs and other blanks are kept.
    while (pp < len && str.charAt(pp) == ' ') {
      pp++;
    }
    return (pp > 0) ? str.substring(pp, len) : str;
  }

  public static final String rtrim(String str) {
    int pp = str.length();
    while (pp > 0 && str.charAt(pp - 1) == ' ') {
      pp--;
    }
    // A string of only spaces returns empty.
    return (pp > 0) ? str.substring(0, pp) : "";
  }

  public static final String splitIP_getHost(String str) {
    int pp = str.indexOf(":");
    if (pp == -1) { return str; }
    return str.substring(0, pp);
  }

  /**
   * Example: "host:8080" gives 8080; no colon, or a non-numeric part after it, gives
   * intDefaultPort.
   */
  public static final int splitIP_getPort(String str, int intDefaultPort) {
    int pp = str.indexOf(":");
    if (pp == -1) { return intDefaultPort; }
    try {
      return Integer.parseInt(str.substring(pp + 1));
    } catch (NumberFormatException e) {
      return intDefaultPort;
    }
  }

  /**
   * Splits at the first '@'; with no '@' the domain is empty, and splitUserName_getUser returns
   * the whole string.
   */
  public static final String splitUserName_getDomain(String str) {
    int pp = str.indexOf("@");
    if (pp == -1) {
      return "";
    }

    return str.substring(pp + 1);
  }

  public static final String splitUserName_getUser(String str) {
    int pp = str.indexOf("@");
    if (pp == -1) {
      return str;
    }

    return str.substring(0, pp);

  }
}
