/*
 * Plain public holder for an array of parsed rule lines plus a file size, a file date and a use
 * flag, all filled in by callers.
 */
package net.welvora.httpd.util;

/**
 * class for RuleSet
 */
// --------------------------------------------------------------------
public class RuleSet
{
	public RuleSetLine[]	rsl		= null;
	public long				lngFileSize = -1;
	public long				lngFileDate = -1;
	public boolean			blnUseIt	= false;

	public RuleSet()
	{
	}

	public String toString()
	{
		// A null array gives the fixed not-initialized text; an empty array still reports 0 rule
		// lines.
		if (rsl == null)
			return "RuleSet empty/not initalized";

		return new StringBuffer("RuleSet with ").append(rsl.length)
				.append(" rule lines, use: ").append(blnUseIt).toString();
	}

}
