package de.norvania.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Helper methods for string formating.
 */
public class HelperFormat {

	/**
	 * ASCII case difference
	 */
	private static final int CASEDIFF = 32; // 'a' - 'A';

	/**
	 * Object for thread synchronization
	 */
	private static final Object objLock = new Object();

	/**
	 * This class has only a static interface.
	 */
	private HelperFormat() {
	}

	/**
	 * Compose ID.
	 *
	 * @param intNb		counter
	 * @param intMaxNb	max. couter value
	 *
	 * @return ID [ intNB / intMaxNb ]
	 */
	public static final String buildID(
		final int intNb, final int intMaxNb
	) {
		// Pads intNb with leading zeros to the digit count of intMaxNb, e.g. buildID(7, 120) gives
		// "[007/120]".
		final byte fillChar = '0';


		final String strNumber1	= String.valueOf(intNb);
		final String strNumber2	= String.valueOf(intMaxNb);

		final int len2 = strNumber2.length();
		int copyLen = strNumber1.length();

		// A counter with more digits than the maximum keeps only its leading digits:
		// buildID(12345, 99) gives "[12/99]".
		if (copyLen > len2) {
			copyLen = len2;
		}

		final byte buffer[] = new byte[len2];

		for (int i = 0; i < len2 - copyLen; i++) {
			buffer[i] = fillChar;
		}
		for (int i = 0; i < copyLen; i++) {
			// The byte cast is lossless because String.valueOf(int) yields only ASCII digits and
			// '-'.
			buffer[i + len2 - copyLen] = (byte) strNumber1.charAt(i);
		}

		return new StringBuffer("[").append(new String(buffer)).append("/").
			append(strNumber2).append("]").toString();
	}

	/**
	 * Remove back space characters.
	 *
	 * @param strMsg Text string
	 *
	 * @return Filtert string
	 */
	public static final String filterBackspace(
		String strMsg
	) {
		// The length is read on every pass because the string shrinks as backspaces are removed.
		for (int i = 0; i < strMsg.length(); i++) {
			final char ch = strMsg.charAt(i);

			if (ch == '\b') {
				// Each backspace removes itself and the character before it, e.g. "ab\bc" becomes
				// "ac". A backspace at index 0 removes only itself.
				strMsg = new StringBuffer(strMsg.substring(0, Math.max(i - 1, 0))).
					append(strMsg.substring(i + 1)).toString();
				// restart the scan at the first character
				i = -1;
			}
		}

		return strMsg;
	}

	/**
	 * Format memory value to KB.
	 *
	 * @param lngSize Memory size.
	 *
	 * @return Human readable string of value.
	 */
	public static final String formatMemoryString(
		final long lngSize
	) {
		double res = lngSize;
		String postfix = " Bt";

		if (lngSize > (1024l * 1024 * 1024 * 1024)) {
			res = lngSize / (1024d * 1024 * 1024 * 1024);
			postfix = " TB";
		} else if (lngSize > (1024 * 1024 * 1024)) {
			res = lngSize / (1024d * 1024 * 1024);
			postfix = " GB";
		} else if (lngSize >= (1024 * 1024)) {
			res = lngSize / (1024d * 1024);
			postfix = " MB";
		} else if (lngSize >= 1024) {
			res = lngSize / 1024d;
			postfix = " KB";
		}

		if (!postfix.equals(" Bt")) {
			// Rounds to two decimals, e.g. 1536 bytes gives 1.5, which the padding below turns
			// into "1.50 KB".
			res = Math.round(100 * res) / 100d;

			String ret = String.valueOf(res);
			int point = ret.indexOf('.');

			if (point == -1) {
				ret = new StringBuffer(ret).append(".00").toString();
			} else {
				int diff;

				// diff counts the point plus the fraction digits, so 2 means one decimal (pad with
				// "0") and more than 3 means extra digits (cut).
				if ((diff = (ret.length() - point)) < 3) {
					ret = new StringBuffer(ret).append("0").toString();
				} else if (diff > 3) {
					ret = ret.substring(0, point + 3);
				}
			}

			return new StringBuffer().append(ret).append(postfix).toString();
		}

		// Values below 1024, including negative ones, are printed as the raw integer, e.g. "512
		// Bt".
		return new StringBuffer().append(lngSize).append(postfix).toString();
	}

	/**
	 * Get command line argument.
	 *
	 * @param str String with command and argument
	 *
	 * @return Command argument
	 */
	public static final String getArg(
		final String str
	) {
		// Only the first space splits command from argument: "copy a b" gives argument "a b". A
		// null input throws.
		int pp = str.indexOf(" ");

		if (pp == -1) {
			return null;
		} else {
			return str.substring(pp + 1).trim();
		}
	}

	/**
	 * Get command from a command line.
	 *
	 * @param str String with command and argument.
	 *
	 * @return Command string
	 */
	public static final String getCmd(
		final String str
	) {
		// A line with a leading space, such as " ls", gives an empty command.
		int pp = str.indexOf(" ");

		if (pp == -1) {
			return str.trim();
		} else {
			return str.substring(0, pp).trim();
		}
	}

	/**
	 * Cuts the given string to the given length.
	 *
	 * @param str		string
	 * @param intLength	length of new string
	 *
	 * @return new string
	 */
	public static final String limit(
		final String str, final int intLength
	) {
		// A negative intLength makes substring throw.
		return str.length() > intLength ? str.substring(0, intLength) : str;
	}

	/**
	 * Fill string to the given length with the specified filler and adjust
	 * the string to left.
	 *
	 * @param value		Value to adjust.
	 * @param length	Length of new string.
	 * @param filler	Filler character.
	 *
	 * @return Filled string.
	 */
	public static String lset(
		final long value,
		final int length, final char filler
	) {
		return lset(Long.toString(value), length, filler);
	}

	/**
	 * Fill string to the given length with the specified filler and adjust
	 * the string to left.
	 *
	 * @param copyStr	String to adjust.
	 * @param length	Length of new string.
	 * @param filler	Filler character.
	 *
	 * @return Filled string.
	 */
	public static String lset(
		final String copyStr,
		final int length, final char filler
	) {

		// Left-justifies: lset("ab", 5, '.') gives "ab...". Longer input keeps its first length
		// characters. A negative length throws.
		int copyLen = copyStr.length();

		if (copyLen > length) {
			copyLen = length;
		}

		final char[] buffer = new char[length];
		int i;

		for (i = 0; i < copyLen; i++) {
			buffer[i] = copyStr.charAt(i);
		}

		for (i = copyLen++; i < length; i++) {
			buffer[i] = filler;
		}

		return new String(buffer);
	}

	/**
	 * Create an index string for a key field.
	 *
	 * @param s String to code.
	 * @param blnKeepSpace <code>true</code> keep spaces, <code>false</code>
	 * 		delete spaces.
	 *
	 * @return Index string.
	 */
	public static String makeIndex(
		final String s, final boolean blnKeepSpace
	) {
		// Trimming first means only inner spaces are kept or dropped.
		final String str = s.trim();
		final int strLen = str.length();
		final StringBuffer strb = new StringBuffer(strLen);
		char ch;
		int i;

		// ASCII letters are uppercased, digits, '%' and '_' are kept, and Latin-1 accented letters
		// map to their base capital. Every other character is dropped, so different inputs can
		// share an index, e.g. "Müller_1" gives "MULLER_1".
		for (i = 0; i < strLen; i++) {
			ch = str.charAt(i);

			if (ch == ' ') {
				if (blnKeepSpace) {
					strb.append(ch);
				}
			} else if ((ch >= 'A') && (ch <= 'Z')) {
				strb.append(ch);
			} else if ((ch >= 'a') && (ch <= 'z')) {
				strb.append((char) (ch - CASEDIFF));
			} else if ((ch >= '0') && (ch <= '9')) {
				strb.append(ch);
			} else if (ch == '%') {
				strb.append(ch);
			} else if (ch == '_') {
				strb.append(ch);
			} else if (ch == 0xdf) {
				strb.append("S");
			} else if (((ch >= 0xc0 && ch <= 0xc6) ||
					(ch >= 0xe0 && ch <= 0xe6))) {
				strb.append('A');
			} else if (((ch == 0xc7 || ch == 0xe7))) {
				strb.append('C');
			} else if (((ch >= 0xc8 && ch <= 0xcb) || (ch >= 0xe8 && ch <= 0xeb))) {
				strb.append('E');
			} else if (((ch >= 0xcc && ch <= 0xcf) || (ch >= 0xec && ch <= 0xef))) {
				strb.append('I');
			} else if (((ch == 0xd0 || ch == 0xd0))) {
				strb.append('D');
			} else if (((ch == 0xd1 || ch == 0xf1))) {
				strb.append('N');
			} else if (((ch >= 0xd2 && ch <= 0xd6) || (ch >= 0xf2 && ch <= 0xf6))) {
				strb.append('O');
			} else if (((ch == 0xd8 || ch == 0xf8))) {
				strb.append('O');
			} else if (((ch >= 0xd9 && ch <= 0xdc) || (ch >= 0xf9 && ch <= 0xfc))) {
				strb.append('U');
			} else if (((ch >= 0xdd && ch <= 0xde) ||
					(ch >= 0xfd && ch <= 0xff))) {
				strb.append('Y');
			}
		}

		if (strb.length() > str.length()) {
			strb.setLength(str.length());
		}

		return strb.toString();
	}

	/**
	 * Format number.
	 *
	 * @param dbl   value
	 * @param intNKS number of fraction digits
	 *
	 * @return formatted number
	 */
	public static final String number(
		final double dbl, final int intNKS
	) {
		final DecimalFormatSymbols decfs = new DecimalFormatSymbols();

		decfs.setDecimalSeparator('.');
		decfs.setGroupingSeparator(',');

		// Fixed symbols make the output independent of the default locale. The pattern "0" has no
		// grouping, so this prints exactly intNKS fraction digits, e.g. number(3.14159, 2) gives
		// "3.14".
		final DecimalFormat decf = new DecimalFormat("0", decfs);

		decf.setMinimumIntegerDigits(1);
		decf.setMinimumFractionDigits(intNKS);

		return decf.format(dbl);
	}

	/**
	 * Format number.
	 *
	 * @param dbl   value
	 * @param intVKS number of fix digits
	 * @param intNKS number of fraction digits
	 *
	 * @return formatted number
	 */
	public static final String number_rset(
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
			// The width adds one column for the decimal point when there are fraction digits, e.g.
			// (3.5, 4, 2) gives "   3.50" in 7 columns.
			return rset(decf.format(dbl), intVKS + (intNKS == 0 ? 0 : 1) +
				intNKS, ' ');
		}
	}

	/**
	 * Fill string to the given length with the specified filler and adjust
	 * the string to right.
	 *
	 * @param value	Value to filler.
	 * @param length	New length of string.
	 * @param filler Filler character.
	 *
	 * @return Extended string.
	 */
	public static String rset(
		final long value,
		final int length, final char filler
	) {
		return rset(Long.toString(value), length, filler);
	}

	/**
	 * Fill string to the given length with the specified filler and adjust
	 * the string to right.
	 *
	 * @param copyStr	String to filler.
	 * @param length	New length of string.
	 * @param filler	Filler character.
	 *
	 * @return Extended string.
	 */
	public static String rset(
		final String copyStr,
		final int length, final char filler
	) {

		// Right-justifies. Input longer than length keeps its leading characters: rset("12345", 3,
		// ' ') gives "123".
		int copyLen = copyStr.length();

		if (copyLen > length) {
			copyLen = length;
		}

		final char[] buffer = new char[length];
		int i;

		for (i = 0; i < length - copyLen; i++) {
			buffer[i] = filler;
		}

		for (i = 0; i < copyLen; i++) {
			buffer[i + length - copyLen] = copyStr.charAt(i);
		}

		return new String(buffer);
	}

	/**
	 * Translate tabulator to space characters.
	 *
	 * @param strIn String to convert.
	 * @param intTabSize Size of a tabulator.
	 *
	 * @return Resulting string.
	 */
	public static String tab2space(
		final String strIn, final int intTabSize
	) {
		final int intLength = strIn.length();
		final StringBuffer strb = new StringBuffer(intLength * 2);
		int intCol = 0;
		int t;
		int intTabs;

		for (int i = 0; i < intLength; i++) {
			switch (strIn.charAt(i)) {
				case '\t':
					// Pads to the next multiple of intTabSize, e.g. "ab\tc" with size 4 gives "ab
					// c". The column is counted from the start of the string and is not reset at
					// line breaks. A size of 0 throws ArithmeticException.
					intTabs = intTabSize - (intCol % intTabSize);

					for (t = 0; t < intTabs; t++) {
						strb.append(' ');
						intCol++;
					}
					break;
				default:
					strb.append(strIn.charAt(i));
					intCol++;
			}
		}

		return strb.toString();
	}

	/**
	 * Converts any upper case characters to lower case.
	 * This implementation is not locale specific.
	 *
	 * @param str The string to convert.
	 *
	 * @return The lower cased string.
	 */
	public static final String toLowerCase(
		final String str
	) {
		final char ch[] = str.toCharArray();

		// Changes only 'A' to 'Z'. All other characters, accented ones included, are left as they
		// are.
		toLowerCase(ch);

		return new String(ch);
	}

	/**
	 * Converts any upper case characters to lower case in place.
	 * This implementation is not locale specific.
	 *
	 * @param chars The characters to convert.
	 */
	public static final void toLowerCase(
		final char[] chars
	) {
		final int len = chars.length;
		char ch;

		for (int i = 0; i < len; i++) {
			ch = chars[i];
			if ((ch >= 'A') && (ch <= 'Z')) {
				// This modifies the caller's array in place.
				chars[i] += 32;
			}
		}
	}

	/**
	 * Check domain name string.
	 *
	 * @param strDomain Domain string.
	 *
	 * @return <code>null</code> domain name not valide, otherwise valide
	 * 	domain name.
	 */
	public static final String validateDomainName(
		final String strDomain
	) {
		// The input is lowered before the check, so only 0-9, a-z, '-' and '.' pass the range
		// tests below.
		final String s = toLowerCase(strDomain.trim());

		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);

			if (ch < '0') {
				if (ch != '-' && ch != '.') {
					return null;
				}
			}
			if (ch > '9') {
				if (ch < 'a') {
					return null;
				}
			}
			if (ch > 'z') {
				return null;
			}
		}

		final int pp = s.indexOf(".");

		if (pp == -1) {
			return null;
		}

		// At least two characters must follow the first dot. Together with pp >= 2, "ab.de" passes
		// and "a.de" fails.
		if ((s.length() - pp) < 3) {
			return null;
		}

		if (pp < 2) {
			return null;
		}

		return s;
	}

	/**
	 * Check user name string.
	 *
	 * @param s String to check.
	 *
	 * @return <code>null</code> if string is not valide, otherwise the
	 * 	valide string.
	 */
	public static final String validateName(
		final String s
	) {
		final String strName = s.trim();

		if (strName.length() == 0) {
			return null;
		}

		boolean blnValid = true;

		char ch;

		for (int i = 0; (i < strName.length()) && blnValid; i++) {
			ch = strName.charAt(i);

			// Only 0-9 and a-z pass. The input is not lowered, so uppercase letters fail.
			if (ch < '0') {
				blnValid = false;
			}
			if (ch > '9') {
				if (ch < 'a') {
					blnValid = false;
				}
			}
			if (ch > 'z') {
				blnValid = false;
			}
		}

		return blnValid ? strName : null;
	}

}
