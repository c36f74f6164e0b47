package de.norvania.util;

/**
	<b>HelperPath</b>
	<br>UTIL library<br>
	Collection of functions for path support (length, length limits,
	mixed path operations.

**/

public class HelperPath
{
	// public interface

	// Normalizes the input path to '/' separators and returns it with exactly one leading '/'.
	// Return value: valid resource path
	public static final String buildRessourcePath(String strValue)
	{
		// Example: "a\b" becomes "/a/b", and "//x" becomes "/x".
		String strRes = pathFixup(strValue, "/");
		strRes = removeLeadingSlashes(strRes);
		return new StringBuffer("/").append(strRes).toString();
	}

	// directory up operation for the given path
	// Source: strValue=path to cut
	public static final String dirUp(String strValue)
	{
		// Trailing slashes are cut first, so "a/b/" gives "a/" and not "a/b/". The result keeps
		// its closing separator.
		String strPath = removeTrailingSlashes(strValue);
		strPath = splitPath_getPath(strPath);

		return strPath;
	}

	// returns true, if path is absolute, otherwise false
	public static final boolean isAbsolutePath(String strValue)
	{
		// A leading backslash also counts as absolute.
		if (strValue.startsWith("/") || strValue.startsWith("\\"))
			return true;

		// Drive letter form such as "C:".
		if (strValue.length()>1 && Character.isLetter(strValue.charAt(0)) && strValue.charAt(1)==':')
			return true;

		return false;
	}

	// this routine unifies the path name to one type of shlashes: <primary=''/'' or '\' (or empty=primary is unix '/')>
	// Slashes doubled, current dir segments and slashes to upper dirs are fixed through the correction
	public static final String pathFixup(String strOrg, String strSlash)
	{
		// strCmp uses unified separators to find positions, and every cut is applied to strOrg at
		// the same index. Both strings stay the same length because each replacement swaps one
		// char for one char. With an empty strSlash, strOrg keeps its own separators.
		String strCmp = strOrg;
		char chSlash = ' ';

		if (strSlash.length() == 0)
		{
			strSlash = "/";
			chSlash = '/';
		}
		else
		{
			chSlash = strSlash.charAt(0);

			// unify slashes in first parm.
			String strOrg1 = strOrg.replace('/', chSlash);

			strOrg = strOrg1.replace('\\', chSlash);
		}

		strCmp = strCmp.replace('/', chSlash);
		strCmp = strCmp.replace('\\', chSlash);

		// a trailing current or upper dir segment gets its closing slash, so it is resolved below
		if (strCmp.endsWith(strSlash + ".") || strCmp.endsWith(strSlash + ".."))
		{
			strCmp = strCmp + strSlash;
			strOrg = strOrg + strSlash;
		}

		// all doubles
		String cmp = new StringBuffer(String.valueOf(strSlash)).append(strSlash).toString();

		int pp = 0;
		// Example: "a//b" becomes "a/b". The cut keeps the first slash and drops the second.
		while ((pp = strCmp.indexOf(cmp)) != -1)
		{
			strCmp = new StringBuffer(strCmp.substring(0, pp + 1)).append(strCmp.substring(pp + cmp.length())).toString();
			strOrg = new StringBuffer(strOrg.substring(0, pp + 1)).append(strOrg.substring(pp + cmp.length())).toString();
		}

		// all current dir segments (only inside)
		cmp = new StringBuffer(String.valueOf(strSlash)).append(".").append(strSlash).toString();

		pp = 0;
		// Example: "a/./b" becomes "a/b".
		while ((pp = strCmp.indexOf(cmp)) != -1)
		{
			strCmp = new StringBuffer(strCmp.substring(0, pp + 1)).append(strCmp.substring(pp + cmp.length())).toString();
			strOrg = new StringBuffer(strOrg.substring(0, pp + 1)).append(strOrg.substring(pp + cmp.length())).toString();
		}

		// all upper shlashes
		cmp = new StringBuffer(String.valueOf(strSlash)).append("..").append(strSlash).toString();

		pp = 0;
		// Example: "a/b/../c" becomes "a/c". The segment before ".." is removed together with it.
		while ((pp = strCmp.indexOf(cmp)) != -1)
		{
			// find the shlash before the found shlash.
			boolean blnFound = false;
			for (int i = pp - 1; i >= 0; i--)
			{
				if (strCmp.charAt(i) == chSlash)
				{
					strCmp = new StringBuffer(strCmp.substring(0, i + 1)).append(strCmp.substring(pp + cmp.length())).toString();
					strOrg = new StringBuffer(strOrg.substring(0, i + 1)).append(strOrg.substring(pp + cmp.length())).toString();
					blnFound = true;
					break;
				}
			}

			if (!blnFound)
			{
				// Without a previous separator, everything up to and including "/../" is dropped.
				// At position 0 the leading slash is kept, so "/../x" becomes "/x" and "a/../x"
				// becomes "x".
				int cut = (pp + cmp.length()) - ((pp == 0) ? 1 : 0);
				strCmp = strCmp.substring(cut);
				strOrg = strOrg.substring(cut);
			}
		}

		// avoid the normal slash swallow on incomplete upper dir change on path starts
		if (strOrg.startsWith(new StringBuffer(".").append(strSlash).toString()))
			strOrg = strCmp.substring(1);

		if (strOrg.startsWith(new StringBuffer("..").append(strSlash).toString()))
			strOrg = strCmp.substring(2);

		// all double slashes again
		cmp = new StringBuffer(String.valueOf(strSlash)).append(strSlash).toString();

		// The cuts above can leave new doubled separators, so they are collapsed once more.
		while ((pp = strCmp.indexOf(cmp)) != -1)
		{
			strCmp = new StringBuffer(strCmp.substring(0, pp + 1)).append(strCmp.substring(pp + cmp.length())).toString();
			strOrg = new StringBuffer(strOrg.substring(0, pp + 1)).append(strOrg.substring(pp + cmp.length())).toString();
		}

		return strOrg;
	}

	// removes all leading slashes from a string
	public static final String removeLeadingSlashes(String strValue)
	{
		// An empty string is returned as is; null throws.
		if (strValue.length() == 0)
			return strValue;

		while (true)
		{
			if (strValue.startsWith("/") || strValue.startsWith("\\"))
				strValue = strValue.substring(1);
			else
				return strValue;
		}
	}

	// removes all trailing slashes for a string
	public static final String removeTrailingSlashes(String strValue)
	{
		if (strValue.length() == 0)
			return strValue;

		while (true)
		{
			if (strValue.endsWith("/") || strValue.endsWith("\\"))
				strValue = strValue.substring(0, strValue.length() - 1);
			else
				return strValue;
		}
	}

	// returns the File content of the given string
	public static final String splitPath_getFile(String strValue)
	{
		if (strValue.length() == 0)
			return strValue;

		// Both separator kinds are searched and the later one wins. Example: "a/b\c.txt" gives
		// "c.txt". Without any separator the whole string is returned.
		int pp1 = strValue.lastIndexOf("/");
		int pp2 = strValue.lastIndexOf("\\");

		int pp = (pp1 < pp2) ? pp2 : pp1;
		return strValue.substring(pp + 1);
	}

	// returns the Path content of the given string
	public static final String splitPath_getPath(String strValue)
	{
		if (strValue.length() == 0)
			return strValue;

		int pp1 = strValue.lastIndexOf("/");
		int pp2 = strValue.lastIndexOf("\\");

		// Without any separator this gives "./". Otherwise the closing separator is kept: "a/b/c"
		// gives "a/b/".
		if (pp1 == -1 && pp2 == -1)
			return "./";

		int pp = (pp1 < pp2) ? pp2 : pp1;
		return strValue.substring(0, pp + 1);
	}
}
