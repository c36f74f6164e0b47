/*
 * Parses one text rule line into a command code and up to three string arguments. parse tries
 * three syntaxes in order: a bare keyword (the boolean connectors and action), then
 * key=value[,value], then "key name=value". Each splitter overwrites all three argument fields, so
 * after a rejected line they hold whatever the last splitter left.
 */
package net.welvora.httpd.util;

/**
 * class for RuleSet: line entry
 */
// --------------------------------------------------------------------
public class RuleSetLine
{
	public static final int	BLN_OR = 0;
	public static final int	BLN_AND = 1;
	public static final int	BLN_ORNOT = 2;
	public static final int	BLN_ANDNOT = 3;

	public static final int	CMP_ENVIRONMENT = 10;
	public static final int	CMP_HEADER = 11;
	public static final int	CMP_REMOTE_IP = 12;

	public static final int	ACT_ACTION = 99;
	public static final int	ACT_HTDOCS_REPLACE = 100;
	public static final int	ACT_HTDOCS_APPEND = 101;
	public static final int	ACT_SET_STATUS = 102;
	public static final int	ACT_SET_HEADER = 103;
	public static final int	ACT_SERVE_DOCUMENT_VIRTUAL = 104;
	public static final int	ACT_SERVE_DOCUMENT_FILE = 105;
	public static final int	ACT_REDIRECT = 106;

	/**
	 * The raw line as given to parse; only toString reads it.
	 */
	private String 			strOrg = "";
	/**
	 * Stays -1 until parse matches a keyword, and is set even when parse then returns false
	 * because an argument is missing.
	 */
	public int				intCmd = -1;
	public String			strArg0 = "";
	public String			strArg1 = "";
	public String			strArg2 = "";


	/**
	 * parse a ruleset line of the syntax arg0=arg1,arg2
	 */
	private void line_segmented_argument(String s)
	{
		int pp;

		// All three fields are cleared first, so any part absent from the line reads as null,
		// which parse uses to reject the line.
		strArg0 = null;
		strArg1 = null;
		strArg2 = null;

		pp = s.indexOf("=");
		if (pp == -1)
		{
			return;
		}
		// Only the key is lowercased; values keep their case, e.g. "Set_Header = X-Foo , bar"
		// gives "set_header", "X-Foo", "bar".
		strArg0 = s.substring(0, pp).trim().toLowerCase();
		String strLine = s.substring(pp+1).trim();

		// Splits at the first comma only, so "redirect=/a,b,c" gives arg1 "/a" and arg2 "b,c".
		pp = strLine.indexOf(",");
		if (pp == -1)
		{
			strArg1 = strLine;
			return;
		}

		strArg1 = strLine.substring(0, pp).trim();
		strArg2 = strLine.substring(pp+1).trim();
	}

	/**
	 * parse a ruleset line of the syntax arg0 arg1=arg2
	 */
	private void line_segmented_command(String s)
	{
		int pp;

		strArg0 = null;
		strArg1 = null;
		strArg2 = null;

		pp = s.indexOf(" ");
		if (pp == -1)
		{
			return;
		}
		// Splits at the first space, e.g. "header User-Agent = x" gives "header", "User-Agent",
		// "x"; with no '=' after the word both values stay null.
		strArg0 = s.substring(0, pp).trim().toLowerCase();
		String strLine = s.substring(pp+1).trim();

		pp = strLine.indexOf("=");
		if (pp == -1)
		{
			return;
		}

		strArg1 = strLine.substring(0, pp).trim();
		strArg2 = strLine.substring(pp+1).trim();
	}

	private void line_single_command(String strLine)
	{
		// The whole untrimmed line is the keyword, so "and " with a trailing space is not a
		// connector; a null line throws NullPointerException here.
		strArg0 = strLine.toLowerCase();
		strArg1 = null;
		strArg2 = null;
	}

	public boolean parse(String strLine)
	{
		strOrg = strLine;

		line_single_command(strLine);
		if (strArg0 == null)
			return false;

		if (strArg0.equals("and"))
		{
			intCmd = BLN_AND;
			return true;
		}
		if (strArg0.equals("or"))
		{
			intCmd = BLN_OR;
			return true;
		}
		if (strArg0.equals("ornot"))
		{
			intCmd = BLN_ORNOT;
			return true;
		}
		if (strArg0.equals("andnot"))
		{
			intCmd = BLN_ANDNOT;
			return true;
		}
		if (strArg0.equals("action"))
		{
			intCmd = ACT_ACTION;
			return true;
		}

		// Reached only when the line is not a bare keyword.
		line_segmented_argument(strLine);
		if (strArg0 == null)
			return false;

		if (strArg0.equals("htdocs_replace"))
		{
			intCmd = ACT_HTDOCS_REPLACE;
			// Single-value actions need only arg1; text after a comma is kept in arg2 but not
			// required.
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("htdocs_append"))
		{
			intCmd = ACT_HTDOCS_APPEND;
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("set_status"))
		{
			intCmd = ACT_SET_STATUS;
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("set_header"))
		{
			intCmd = ACT_SET_HEADER;
			// set_header needs both parts, as in "set_header=name,value".
			if (strArg1 != null && strArg2 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("serve_document_virtual"))
		{
			intCmd = ACT_SERVE_DOCUMENT_VIRTUAL;
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("serve_document_file"))
		{
			intCmd = ACT_SERVE_DOCUMENT_FILE;
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("redirect"))
		{
			intCmd = ACT_REDIRECT;
			if (strArg1 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("remote_ip"))
		{
			intCmd = CMP_REMOTE_IP;
			if (strArg1 != null && strArg2 != null)
				return true;
			else
				return false;
		}

		// Reached when the line has no '=' or an unknown key before it; "environment PATH=/bin"
		// lands here because its key parsed as "environment path".
		line_segmented_command(strLine);
		if (strArg0 == null)
			return false;

		if (strArg0.equals("environment"))
		{
			intCmd = CMP_ENVIRONMENT;
			if (strArg1 != null && strArg2 != null)
				return true;
			else
				return false;
		}
		if (strArg0.equals("header"))
		{
			intCmd = CMP_HEADER;
			if (strArg1 != null && strArg2 != null)
				return true;
			else
				return false;
		}

		// An unknown keyword leaves intCmd at its previous value.
		return false;
	}

	public String toString()
	{
		// Null arguments print as "null".
		return new StringBuffer(String.valueOf(strOrg)).append(" [").append(strArg1)
					.append("/").append(strArg2).append("]").toString();
	}

}
