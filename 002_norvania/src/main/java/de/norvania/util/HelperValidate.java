package de.norvania.util;

/**
	<b>HelperValidate</b>
	<br>UTIL library<br>
	Collection of data validation functions.

**/

public class HelperValidate
{
	/**
	 * Accepts only four dot-separated decimal parts of 0..255 with no trailing dot. An empty
	 * string or empty parts such as "1..2" fail, and leading zeros pass.
	 */
	public static final boolean isIP(final String str)
	{
		int hitDots = 0;

		char data[] = str.toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			char c = data[i];
			if (c < '0' || c > '9')
				return false;

			int b = 0;
			while (c != '.')
			{
				if (c < '0' || c > '9')
					return false;

				b = b * 10 + c - '0';

				if (++i < data.length)
					c = data[i];
				else
					break;
			}

			if (b > 255)
				return false;
			// Counts parts, not dots.
			hitDots += 1;
		}

		if (hitDots == 4 && !str.endsWith("."))
			return true;
		else
			return false;
	}

	public static boolean isNumeric(char c)
	{
		// A dot counts as numeric, so "1.2.3" and "." pass. Signs fail.
		return  (Character.isDigit(c) || c == '.') ? true : false;
	}

	public static boolean isNumeric(String strToTest)
	{
		if (strToTest == null || strToTest.length() == 0)
			return false;

		for (int i = 0; i < strToTest.length(); i++)
		{
			if (!isNumeric(strToTest.charAt(i)))
				return false;
		}
		return true;
	}

	// --
	// -- FILES
	// --

	// checks, if a filename contains only valid chars, returns filename or null
	public static final String validateFileName(String strInput)
	{
		// The result is trimmed; null input throws.
		String strName = strInput.trim();
		if (strName.length() == 0)
			return null;

		boolean blnValid = true;
		for (int i = 0; i < strName.length() && blnValid; i++)
		{
			char ch = strName.charAt(i);
			// Only printable ASCII from ' ' to '~' is allowed.
			if (ch < ' ')
				return null;

			if (ch > '~')
				return null;

			if (ch == '/' || ch == '\\')
				return null;
		}

		if (strName.equals(".") || strName.equals(".."))
			return null;

		return strName;
	}

	// --
	// -- RFC 822 Validation functions
	// --

	// returns only a RFC-822 DOMAIN validated name, or null at failure
	public static final String validateRFC822_Domain(String strInput)
	{
		// A bracketed IP returns the input untouched. Every other domain is returned lowercased
		// and trimmed.
		String strOrg = strInput;
		String strDomain = strInput.toLowerCase().trim();

		// IP in square brakets allowed? then checks it
		if (strDomain.startsWith("[") && strDomain.endsWith("]"))
		{
			strDomain = strDomain.substring(1);
			strDomain = strDomain.substring(0, strDomain.length() - 1);

			if (isIP(strDomain))
				return strOrg; // returns the bare, given domain
			else
				return null;
		}

		// Domainname contains only chars from "0-9", "a-z", "-", "."
		for (int i = 0; i < strDomain.length(); i++)
		{
			char ch = strDomain.charAt(i);
			// Allowed are '-', '.', digits and lowercase letters; the input is already lowercased.
			if (ch < '0')
			{
				if (ch == '-' || ch == '.')
					continue;

				return null;
			}

			if (ch > '9' && ch < 'a')
				return null;

			if (ch > 'z')
				return null;
		}

		// must contain a '.', with at least one character before and two after the first '.'
		int pp = strDomain.indexOf(".");
		if (pp == -1)
			return null;
		// The first '.' needs at least two chars after it: "a.bc" passes and "a.b" fails.
		if (strDomain.length() - pp < 3)
			return null;
		if (pp < 1)
			return null;

		return strDomain; // returns the lowercased, trimmed domain
	}

	// returns only a RFC-822 USER-NAME validated name, or null at failure
	public static final String validateRFC822_User(String strInput)
	{
		String strUser = strInput.toLowerCase().trim();
		int pp1 = strUser.indexOf("%");
		int pp2 = strUser.indexOf("@");

		// a '%' is taken as the '@' separator when no '@' is present
		if (pp1 != -1 && pp2 == -1)
			strUser = strUser.replace('%', '@');

		String strDom = HelperValidate.validateRFC822_Domain(HelperExtract.splitUserName_getDomain(strUser));
		if (strDom == null)
			return null;

		String strUsr = HelperExtract.splitUserName_getUser(strUser);
		// The user part allows chars 32..'z', so '{', '|', '}' and '~' fail.
		for (int i = 0; i < strUsr.length(); i++)
		{
			char ch = strUsr.charAt(i);

			if (ch < 32) // no control characters
				return null;

			if (ch > 'z') // nothing above 'z'
				return null;
		}

		return new StringBuffer(strUsr).append("@").append(strDom).toString();
	}
}
