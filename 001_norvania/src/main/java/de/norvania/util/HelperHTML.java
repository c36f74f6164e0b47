package de.norvania.util;

import de.norvania.codecs.HTMLCodec;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Helper methods for HTML transformations.
 */
public class HelperHTML {

	/**
	 * Object for thread synchronization.
	 */
	private static final Object objLock = new Object();

	/**
	 * HTML codec.
	 */
	private static final HTMLCodec htmlCodec = new HTMLCodec();

	/**
	 * Constructor. This class has only a static interface.
	 */
	private HelperHTML() {
	}

	/**
	 * Translate HTML string to normal string.
	 *
	 * @param s Pure html string.
	 *
	 * @return Normal string.
	 */
	public static final String fromHTML(
		final String s
	) {
		return htmlCodec.decode(s);
	}

	/**
	 * Fill document string.
	 *
	 * @param s String to adjust.
	 * @param intLength Length of new string.
	 *
	 * @return Filled string.
	 */
	public static final String lset(
		final String s, final int intLength
	) {
		final String str = s.trim();
		final StringBuffer strb = new StringBuffer();
		strb.append(str);

		// Each "&nbsp;" counts as one column, measured on the trimmed text, e.g. lset("ab", 4)
		// gives "ab&nbsp;&nbsp;". Longer text is never cut.
		for (int i = 0; i < Math.max(intLength - str.length(), 0); i++) {
			strb.append("&nbsp;");
		}

		return strb.toString();
	}

	/**
	 * Format number string.
	 *
	 * @param dbl   value
	 * @param intVKS number of fix digits
	 * @param intNKS number of fraction digits
	 *
	 * @return formatted number
	 */
	public static final String rset(
		final double dbl, final int intVKS, final int intNKS
	) {
		final DecimalFormatSymbols decfs = new DecimalFormatSymbols();

		decfs.setDecimalSeparator('.');
		decfs.setGroupingSeparator(',');

		final DecimalFormat decf = new DecimalFormat("0", decfs);

		decf.setMinimumIntegerDigits(1);
		decf.setMinimumFractionDigits(intNKS);

		if (intVKS == 0) {
			return decf.format(dbl);
		} else {
			// Uses the same width rule as HelperFormat.number_rset, but pads with "&nbsp;" and
			// never truncates.
			return rset(decf.format(dbl), intVKS + (intNKS == 0 ? 0 : 1) +
				intNKS);
		}
	}

	/**
	 * Fill document string.
	 *
	 * @param s String to adjust.
	 * @param intLength Length of new string.
	 *
	 * @return Filled string.
	 */
	public static final String rset(
		final String s, final int intLength
	) {
		final String str = s.trim();
		final StringBuffer strb = new StringBuffer();

		// Padding goes in front, so the text is right-aligned. Text already at or above intLength
		// is returned trimmed but otherwise whole.
		for (int i = 0; i < Math.max(intLength - str.length(), 0); i++) {
			strb.append("&nbsp;");
		}

		strb.append(str);

		return strb.toString();
	}

	/**
	 * Translate normal string to an HTML string.
	 *
	 * @param s Normal string.
	 *
	 * @return pure html string.
	 */
	public static final String toHTML(
		final String s
	) {
		return htmlCodec.encode(s);
	}

}
