/*
 * HTML output helpers. Text is encoded and decoded through one shared HTMLFormatCodec. Other
 * helpers pad text to a width with &nbsp; entities, right-align numbers, and append option
 * elements to a caller's StringBuffer.
 */
package de.norvania.util;

import de.norvania.codecs.HTMLFormatCodec;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class HelperHTML {

  private static final Object objLock = new Object();

  private static final HTMLFormatCodec htmlFormatCodec =
    new HTMLFormatCodec();

  private HelperHTML() {}

  public static final String fromHTML(String s) {
    return htmlFormatCodec.decode(s);
  }

  /**
   * Trims first, then appends one "&nbsp;" per missing character on the right; text already at or
   * over intLength is returned trimmed but not cut.
   */
  public static final String lset(String s, int intLength) {
    String str = s.trim();
    StringBuffer strb = new StringBuffer();

    strb.append(str);
    for (int i = 0, len = Math.max(intLength - str.length(), 0);
      i < len;
      i++) {
      strb.append("&nbsp;");
    }

    return strb.toString();
  }

  public static final void option(
    StringBuffer strb,
    String strValue,
    String strDisplay,
    boolean blnSelected) {

    strb.append("<option ");
    if (blnSelected) { strb.append("selected "); }
    strb.append("value=\"");
    strb.append(strValue);
    strb.append("\">");
    strb.append(strDisplay);
    strb.append("</option>\n");
  }

  /**
   * Uses the same number format and width rule as HelperFormat.number_rset, but pads on the left
   * with "&nbsp;": rset(3.5, 4, 2) gives three "&nbsp;" followed by "3.50".
   */
  public static final String rset(double dbl, int intVKS, int intNKS) {
    DecimalFormatSymbols decfs = new DecimalFormatSymbols();
    decfs.setDecimalSeparator('.');
    decfs.setGroupingSeparator(',');

    DecimalFormat decf = new DecimalFormat("0", decfs);
    decf.setMinimumIntegerDigits(1);
    decf.setMinimumFractionDigits(intNKS);

    if (intVKS == 0) {
      return decf.format(dbl);
    }

    return rset(
      decf.format(dbl),
      intVKS + ((intNKS == 0) ? 0 : 1) + intNKS);
  }

  /**
   * Mirrors lset, with the padding placed before the trimmed text.
   */
  public static final String rset(String s, int intLength) {
    String str = s.trim();
    StringBuffer strb = new StringBuffer();
    for (int i = 0, len = Math.max(intLength - str.length(), 0);
      i < len;
      i++) {
      strb.append("&nbsp;");
    }

    strb.append(str);

    return strb.toString();
  }

  public static final String toHTML(String s) {
    return htmlFormatCodec.encode(s);
  }
}
