/*
 * Counts requests and bytes for one URL and response-code pair, with the same NUL-separated export
 * and import as the per-host record.
 */
package net.welvora.httpd.util;

import java.util.StringTokenizer;

/**
 * class holding informations per URL and Response_Code.
 * this handles an urls requests that matter and its results from
 * the requets.
 */
// --------------------------------------------------------------------
public final class Statistics_byURL
{
	String		strURL			= "";
	int			intResponseCode	= 0;
	int			intAccess		= 0;
	long		lngBytes		= 0;

	private static final char SEP = '\0';


	public Statistics_byURL()
	{
	}

	public Statistics_byURL(String strLine)
	{
		data_import(strLine);
	}


	public void addResponse(Statistics_byURL sbu)
	{
		// Unlike the host record there is no null check, so a null argument throws
		// NullPointerException, and bytes are added even when negative.
		intAccess += sbu.intAccess;
		lngBytes += sbu.lngBytes;
	}

	private String data_export()
	{
		StringBuffer	strb	= new StringBuffer();

		strb.append(strURL);
		strb.append(SEP);
		strb.append(intResponseCode);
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

		// All four tokens are required; an empty URL is dropped by StringTokenizer, so the code is
		// read as the URL and the fourth nextToken throws NoSuchElementException.
		strURL 			= strt.nextToken();
		intResponseCode	= Integer.parseInt(strt.nextToken());
		intAccess	= Integer.parseInt(strt.nextToken());
		lngBytes	= Long.parseLong(strt.nextToken());
	}

	public String toString()
	{
		return data_export();
	}

}
