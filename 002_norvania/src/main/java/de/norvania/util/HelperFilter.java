/*
 * String clean-up helpers: applying backspace characters, removing surrounding quotes, stripping
 * spaces, and replacing every occurrence of a substring regardless of case.
 */
package de.norvania.util;

public class HelperFilter {

  public static final String filterBackspace(String strMsg) {
    for (int i = 0; i < strMsg.length(); i++) {
      char ch = strMsg.charAt(i);
      if (ch == (char) 8) {
        // drop the backspace and the character before it, then rescan
        strMsg =
          new StringBuffer(String.valueOf(strMsg.substring(0, Math.max(i - 1, 0))))
            .append(strMsg.substring(i + 1))
            .toString();
        // Example: "ab\bc" becomes "ac", and a backspace at index 0 removes only itself. Setting i
        // to -1 restarts the scan at 0 after the loop increment.
        i = -1;
      }
    }
    return strMsg;
  }

  public static String removeHK(String str) {
    if (str.startsWith("\"") && str.endsWith("\"")) {
      str = str.substring(1, str.length() - 1);
    }

    return str.trim();
  }

  public static String removeSpaces(String str) {
    return new StringBufferExtended(str).stripSpaces().toString();
  }

  public static String replaceMore(
    String strOrg,
    String strFind,
    String strReplace) {

    int intPos1 = 0;
    int intPos2 = 0;
    StringBuffer strb = new StringBuffer();

    String strCmp = strFind.toLowerCase();
    if (strCmp.length() == 0) {
      return strOrg;
    }
    // Matching runs on lowercased copies, so replaceMore("Foo foo", "FOO", "x") gives "x x"; the
    // replacement text is inserted unchanged.
    while ((intPos1 = strOrg.toLowerCase().indexOf(strCmp, intPos1)) != -1) {
      strb.append(strOrg.substring(intPos2, intPos1));
      strb.append(strReplace);
      intPos1 += strFind.length();
      intPos2 = intPos1;
    }

    strb.append(strOrg.substring(intPos2));
    return strb.toString();
  }
}
