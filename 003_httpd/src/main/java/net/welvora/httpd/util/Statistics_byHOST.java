/*
 * Counts requests and bytes for one virtual host and turns them into a single text line and back,
 * so the counts can be saved and reloaded. addResponse merges another record's counts into this
 * one.
 */
package net.welvora.httpd.util;

import java.util.StringTokenizer;

/**
 * class holding informations per HOST.
 * this handles a hosts name and the reqest/transferred bytes to that host
 */
public final class Statistics_byHOST
{
	String		strHost		= "";
	int			intAccess	= 0;
	long		lngBytes	= 0;

	/**
	 * Every exported field, including the last, is followed by this NUL character.
	 */
	private static final char SEP = '\0';


	public Statistics_byHOST()
	{
	}

	public Statistics_byHOST(String strLine)
	{
		data_import(strLine);
	}


	public void addResponse(Statistics_byHOST sbh)
	{
		// A null record is ignored; its access count is always added, but its bytes only when
		// positive.
		if (sbh == null)
			return;

		intAccess += sbh.intAccess;
		if (sbh.lngBytes > 0)
			lngBytes += sbh.lngBytes;
	}

	private String data_export()
	{
		StringBuffer	strb	= new StringBuffer();

		strb.append(strHost);
		strb.append(SEP);
		strb.append(intAccess);
		strb.append(SEP);
		strb.append(lngBytes);
		strb.append(SEP);

		return strb.toString();
	}

	private void data_import(String strLine)
	{
		StringTokenizer strt = new StringTokenizer(strLine, String.valueOf(SEP));

		// StringTokenizer skips empty tokens, so a line that starts with the separator keeps the
		// host empty and reads the next two tokens as counts, e.g. empty host, 5, 100. Missing
		// fields keep their defaults.
		if (strLine.length() > 0 && strLine.charAt(0) == SEP)	strHost	= "";
		else if (strt.hasMoreTokens())		strHost 	= strt.nextToken();
		if (strt.hasMoreTokens())		intAccess	= Integer.parseInt(strt.nextToken());
		if (strt.hasMoreTokens())		lngBytes	= Long.parseLong(strt.nextToken());
	}

	public String toString()
	{
		return data_export();
	}

}
