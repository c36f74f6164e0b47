package de.norvania.util;

import de.norvania.codecs.HTMLFormatCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 div. String-Werkzeuge

 */

public final class StrTool {
	public static String limit(String str, int length) {
		return HelperExtract.limit(str, length);
	}

	/**
	 Alignes the int value the best way into the string.  More or less same as setLSNN used in VB/Delphi
	 @param value   Value to be aligned
	 @param length  Length that the target string has
	 @param filler  complete with this char
	 */
	public static String lset(int value, int length, char filler) {
		return lset(Integer.toString(value), length, filler);
	}

	/**
	 Alignes the copyStr the best way into the string.  More or less same as setLSNN used in VB/Delphi
	 @param copyStr   Value to be aligned
	 @param length  Length that the target string has
	 @param filler  complete with this char
	 */
	public static String lset(String copyStr, int length, char filler) {
		// Left-aligns and pads on the right, e.g. lset("42", 5, '0') gives "42000". Input longer
		// than length is cut to its first length characters.
		char fillChar = filler;
		int copyLen = copyStr.length();
		if (copyLen > length) copyLen = length;
		char[] buffer = new char[length];

		for (int i = 0; i < copyLen; i++) buffer[i] = copyStr.charAt(i);
		for (int i = copyLen++; i < length; i++) buffer[i] = fillChar;

		return new String(buffer);
	}

	/**
	 removes ALL white spaces to the left
	 */
	public static String ltrim(String str) {
		return HelperExtract.ltrim(str);
	}

	public static StringBufferExtended makeAlpha(StringBufferExtended str) {
		int strLen = str.getLength();
		char[] array = str.getCharArray();

		// Works in place on the buffer's own array. Control characters, space and anything above
		// 0x7F become a space.
		for (int i = strLen; i-- > 0;) {
			char ch = array[i];
			if (ch <= 0x20 || ch > 0x7F) array[i] = 0x20;
		}

		return str;
	}

	/** replaces characters of a string that are less than unicode 33
	 * or greater than unicode 127 with spaces.
	 * @param str         Source string to format
	 * @return the formatted result string
	 */
	public static String makeAlpha(String str) {
		return makeAlpha(new StringBufferExtended(str)).toString();
	}

	/**
	 * converts one String to a simple comparable String.
	 * @param str      Source string
	 * @return string is transformed to table index form
	 */
	public static String makeIndex(String str) {
		return makeIndex(str, str.length());
	}

	/**
	 * converts one String to a simple comparable String like the '#'-column at a book register.
	 * @param str      Source string
	 * @param intLength    Max length of the resulting string
	 * @return string is transformed to table index form
	 */
	public static String makeIndex(String str, int intLength) {
		int strLen = str.length();
		StringBuffer strb = new StringBuffer(strLen);

		// Letters are upper-cased, Latin-1 accented letters map to their base letter, ß becomes S,
		// digits, % and _ are kept, and everything else is dropped. For example, "Éclair 2!" gives
		// "ECLAIR2".
		for (int i = 0; i < strLen; i++) {
			char ch = str.charAt(i);
			if (//Uppercase A-Z
				(ch >= 65 && ch <= 90) // A-Z

				) {
				strb.append(ch);
			} else if ((ch >= 97 && ch <= 122) //a-z
				) {
				strb.append((char) (ch - 32));
			} else if (//0-9 % _
				(ch >= 48 && ch <= 57) // 0-9

				|| ch == '%'
				|| ch == '_'

				) {
				strb.append(ch);
			} else if ((ch >= 192 && ch <= 198) //À-Æ
				|| (ch >= 224 && ch <= 230) //à-æ

				) {
				strb.append('A');
			} else if ((ch == 199) //Ç
				|| (ch == 231) //ç

				) {
				strb.append('C');
			} else if ((ch >= 200 && ch <= 203) //È-Ë
				|| (ch >= 232 && ch <= 235) //è-ë

				) {
				strb.append('E');
			} else if ((ch >= 204 && ch <= 207) //Ì-Ï
				|| (ch >= 236 && ch <= 239) //ì-ï

				) {
				strb.append('I');
			} else if ((ch == 208) //Ð
				|| (ch == 208) //Ð

				) {
				strb.append('D');
			} else if ((ch == 209) //Ñ
				|| (ch == 241) //ñ

				) {
				strb.append('N');
			} else if ((ch >= 210 && ch <= 214) //Ò-Ö
				|| (ch >= 242 && ch <= 246) //ò-ö

				) {
				strb.append('O');
			} else if ((ch == 216) //Ø
				|| (ch == 248) //ø

				) {
				strb.append('O');
			} else if ((ch >= 217 && ch <= 220) //Ù-Ü
				|| (ch >= 249 && ch <= 252) //ù-ü

				) {
				strb.append('U');
			} else if ((ch >= 221 && ch <= 222) //Ý-Þ
				|| (ch >= 253 && ch <= 255) //ý-ÿ

				) {
				strb.append('Y');
			} else if (ch == 223) //ß
				strb.append("S");
		}

		// The limit applies after dropping, so it counts index characters, not source characters.
		if (strb.length() > intLength) strb.setLength(intLength);
		return strb.toString();
	}

	/**
	 removes characters from a string that are not part of a number including the
	 controll characters
	 @param str        Source string to format
	 @param trailingMinus     add the minus char to the end of the result string
	 @return the formatted result string
	 */
	private static String makeNumber(String str, boolean trailingMinus) {
		int strLen = str.length();
		// Index 0 is reserved for a leading minus, and off skips it when none is written. strLen +
		// 3 leaves room for the minus and a "0" before a leading point, e.g. "-,5" gives "-0.5".
		int off = 1, pos = 1;
		char[] chArr = str.toCharArray();
		char[] result = new char[strLen + 3];
		boolean isNegative = false;
		boolean hasPoint = false;
		boolean inNumber = false;

		for (int i = 0; i < strLen; i++) {
			char ch = chArr[i];

			// Any minus makes the result negative wherever it stands, and a minus after digits
			// also ends the scan. For example, "12-34" gives "-12" in Java form and "12-" in book
			// form.
			if (ch == '-') {
				isNegative = true;
				if (inNumber) break;
			} else if (ch >= '0' && ch <= '9') {
				inNumber = true;
				result[pos++] = ch;
			} else if (
				(!hasPoint) //only one decimal point
				&& ((ch == '.' || ch == ','))
				) {
				// Only the first '.' or ',' becomes the point; later ones are dropped, so
				// "1.234,5" gives "1.2345".
				hasPoint = true;

				if (inNumber) result[pos++] = '.';
				//.1 -> 0.1
				else {
					result[pos++] = '0';
					result[pos++] = '.';
					inNumber = true;
				}
			}
		} // for

		if (isNegative)
			if (trailingMinus) result[pos++] = '-';
			else {
				off = 0;
				result[0] = '-';
			}

		return new String(result, off, pos - off);
	}

	/**
	 removes characters from a string that are not part of a number including the controll characters
	 This method is ment for code and natural numbers written in books or consumer based programs
	 This method adds a trailing minus char instead of a leading one
	 the first '.' or ',' is taken as decimal separator and written as '.', further ones are ignored
	 @param str        Source string to format
	 @return the formatted result string
	 */
	public static String makeNumberBook(String str) {
		return makeNumber(str, true);
	}

	/**
	 removes characters from a string that are not part of a number including the controll characters
	 this method is ment to handle numbers like java generates them.  The first '.' or ','
	 is taken as decimal separator and written as '.', further ones are ignored
	 This method adds a leading minus char instead of a trailing one, which is suitable for "Double" and other Java Types
	 @param str        Source string to format
	 @return the formatted result string
	 */
	public static String makeNumberJava(String str) {
		return makeNumber(str, false);
	}

	/**
	 removes characters from a string that are not part of a numeric string
	 @param str        Source string to format
	 @return the formatted result string
	 */
	public static String makeNumeric(String str) {
		int strLen = str.length();
		int pos = 0;
		char[] chArr = str.toCharArray();
		char[] result = new char[strLen];

		for (int i = 0; i < strLen; i++) {
			char ch = chArr[i];

			// Every point is kept, so "1.2.3" stays "1.2.3"; commas and minus signs are dropped.
			if ((ch >= '0' && ch <= '9')
				|| //Zahl
				ch == '.') result[pos++] = ch;
		}

		return new String(result, 0, pos);
	}

	/**
	 Compares a string for matching a wildcard search like '*ABC*E'.    The comparison text is
	 always compared case insensitive and dispatched to match or not.
	 @param str, the string that will be compared
	 @param pattern, the search text that may contain the wildcard '*'
	 @return true, if the string matches the wildcard search
	 */
	public static final boolean matches(String str, String pattern) {
		String lowerStr = HelperFormat.toLowerCase(str);
		String templ = HelperFormat.toLowerCase(pattern);

		//no wild cards -> use String routinge
		int wildPos = templ.indexOf('*');

		// Without a '*' the compare is a plain case-insensitive equality.
		if (wildPos == -1) return lowerStr.equals(templ);

		//idea: probe and crawl the Strings
		int templLen = templ.length();
		int strLen = lowerStr.length();
		int templIndex = 0;
		int strIndex = 0;

		String templPart;
		boolean wildCard = false;

		while (templIndex < templLen) {
			//concentrate on wildcards in row: use only one of them
			if (templ.charAt(templIndex) == '*') {
				wildCard = true;
				templIndex++;
				continue;
			}

			//----TEST A----
			//cut a simple string with no wildcards
			int nextWild = templ.indexOf('*', templIndex);

			if (nextWild == -1) nextWild = templLen;

			templPart = templ.substring(templIndex, nextWild);
			templIndex = nextWild;

			//----TEST B----
			//find the position of probe string behind the already matched part;
			//the last part has to match at the end of the string
			if (wildCard) {
				// After a wildcard, the last part is searched from the end so it can sit at the
				// tail; a middle part takes its first occurrence at or after strIndex. A position
				// below strIndex, including -1, fails.
				int pos = (templIndex == templLen) ? lowerStr.lastIndexOf(templPart) : lowerStr.indexOf(templPart, strIndex);

				if (pos < strIndex) return false;

				strIndex = pos + templPart.length();
			}
			//----TEST C-----
			else if (
				lowerStr.regionMatches(false, strIndex, templPart, 0, templPart.length()
				))
				strIndex += templPart.length();
			else return false;

			wildCard = false;
		}

		//template ends with a wild card

		if (wildCard) return true;

		//template ends with no wild card -> string must end at this point, too
		else return strIndex == strLen;
	}

	/**
	 invert the order of letters of the string
	 @return Der String in umgekehrter Reihenfolge
	 @param  str Eingangsstring
	 */
	public static String reverse(String str) {
		StringBuffer strb = new StringBuffer(str);
		return strb.reverse().toString();
	}

	/**
	 Alignes the int value the best way into the string.  More or less same as setRSNN used in VB/Delphi
	 @param value   Value to be aligned
	 @param length  Length that the target string has
	 @param filler  complete with this char
	 */
	public static String rset(int value, int length, char filler) {
		return rset(Integer.toString(value), length, filler);
	}

	/**
	 Alignes the copyStr the best way into the string.  More or less same as setRSNN used in VB/Delphi
	 @param copyStr   Value to be aligned
	 @param length  Length that the target string has
	 @param filler  complete with this char
	 */
	public static String rset(String copyStr, int length, char filler) {
		// Right-aligns and pads on the left, e.g. rset("42", 5, '0') gives "00042". Input longer
		// than length keeps its first length characters.
		char fillChar = filler;
		int copyLen = copyStr.length();
		if (copyLen > length) copyLen = length;
		char[] buffer = new char[length];

		for (int i = 0; i < length - copyLen; i++) buffer[i] = fillChar;

		for (int i = 0; i < copyLen; i++) buffer[i + length - copyLen] = copyStr.charAt(i);

		return new String(buffer);
	}

	/**
	 * Trims white space from right of the string (BOTH linefeed chars + space included).
	 * @param str          Zeichenkette, die bearbeitet wird
	 * @return String             bearbeitete Zeichenkette
	 */
	public static String rtrim(String str) {
		return HelperExtract.rtrim(str);
	}

	/**
	 * @param str   einzeilige oder mehrzeilige Zeichenfolge
	 * @return wandelt eine Mehrzeilige Zeichenfolge in eine Vector
	 */
	public static Vector string2vector(String str) {
		Vector v = new Vector();

		try {
			BufferedReader br = new BufferedReader(new StringReader(str));
			String strBuffer = null;

			while ((strBuffer = br.readLine()) != null) v.addElement(strBuffer);

			br.close();
			br = null;
		} catch (IOException e) {
			//ignored
		}

		return v;
	}

	/** replaces a tabulator (char 9) with spaces, but maintains the column layout.
	 * The count of spaces is depending on the tab settings per tabulator stop.
	 * @param strIn,  a multiline String with tabulator chars
	 * @param intTabSize, characters space between two tab settings
	 */
	public static String tab2space(String strIn, int intTabSize) {
		int intLength = strIn.length();
		int intCol = 0;
		StringBuffer strb = new StringBuffer(intLength * 2);

		for (int i = 0; i < intLength; i++)
			switch (strIn.charAt(i)) {
				//---- CASE a: tab char reached => align ----
				case '\t':
					// Pads up to the next multiple of intTabSize, e.g. size 4 at column 6 inserts
					// 2 spaces.
					int intTabs = intTabSize - intCol % intTabSize;
					for (int t = 0; t < intTabs; t++) {
						strb.append(' ');
						intCol++;
					}
					break;

				//---- CASE b: normal char ----
				default :
					strb.append(strIn.charAt(i));
					// A \n or \r starts a new column count, so each line is aligned on its own.
					intCol = (strIn.charAt(i) == '\n' || strIn.charAt(i) == '\r') ? 0 : intCol + 1;
					break;
			}

		return strb.toString();
	}

	/**
	 converts any character to a valid html sequence specified by the w3c
	 @param value    string to be replaced
	 @return HTML-format
	 */
	public static String toHTML(String value) {
		HTMLFormatCodec htmlCodec = new HTMLFormatCodec();
		return htmlCodec.encode(value);
	}

	/**
	 * @param v    Vector of strings
	 * @return list of all elements with a linefeed character after every one
	 */
	public static String vec2string(Vector v) {
		StringBuffer s = new StringBuffer();

		for (int i = 0; i < v.size(); i++) {
			s.append((String) v.elementAt(i));
			// Every element, including the last, is followed by '\n'; an empty Vector gives "".
			s.append('\n');
		}

		return s.toString();
	}
}
