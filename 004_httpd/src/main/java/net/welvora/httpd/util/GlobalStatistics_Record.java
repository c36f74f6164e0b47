/*
 * Accumulates server-wide request statistics: each addResponse call counts a request, adds its
 * elapsed time, and buckets the request and its transferred bytes by the current hour of day.
 * export_binary writes the counters as a line-based checkpoint that import_binary reads back in
 * the same order. export_text prints a readable summary, and its per-hour table appears only when
 * getDetailLevel from the inherited Statistics is above zero. reset zeroes the counters but not
 * the static start time.
 */
package net.welvora.httpd.util;

import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.StringTokenizer;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

public class GlobalStatistics_Record extends Statistics
	{
	/** When the server was started */
	public static volatile long lngServerStarted = 0;
	
	/** Total spent time in the request */
	public volatile long lngTotalRequestTime = 0;

	/** Total-Requests served */
	public volatile long lngTotalRequestCount = 0;

	/** Accesses and Bytes per hour */
	private int[] intHourRequest = new int[24];
	/**
	 * Both arrays are indexed by hour of day, 0 to 23, and each request touches one slot of each.
	 */
	private long[] lngHourBytes = new long[24];

	// ========================================================================
	// Public
	// ========================================================================

	public void addResponse(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new java.util.Date(TimeFactory.getTime()));

		// This can be from 0 to 23
		int intHour = cal.get(Calendar.HOUR_OF_DAY);

		lngTotalRequestCount++;
		// Elapsed time is the response's finish stamp minus the request's start stamp, so a start
		// of 1200 and a finish of 1500 add 300.
		lngTotalRequestTime += httpRES.lngRequestFinished-httpREQ.lngRequestStarted;
		intHourRequest[intHour]++;
		// Transferred bytes stay at -1 when no size was recorded, so only positive counts are
		// added.
		if(httpRES.lngTransferredBytes>0)
			lngHourBytes[intHour] += httpRES.lngTransferredBytes;
		} // addResponse()

	/**
	 * Export the global-statistics
	 */
	public void export_binary(PrintWriter pw)
		{
		// The line order (checkpoint, total time, count, hourly requests, hourly bytes) must match
		// import_binary exactly; each array line ends with a trailing comma, such as "3,0,5,".
		pw.println("cp100"); // checkpoint
		pw.println(lngTotalRequestTime);
		pw.println(lngTotalRequestCount);
		
		for(int i=0;i<intHourRequest.length;i++)
			{
			pw.print(intHourRequest[i]);
			pw.print(",");
			} // for()
		pw.println();
	
		for(int i=0;i<lngHourBytes.length;i++)
			{
			pw.print(lngHourBytes[i]);
			pw.print(",");
			} // for()
		pw.println();
	
		pw.flush();
		} // export_binary()

	public void export_text(PrintWriter pw)
		{
	    java.util.Date d = new java.util.Date(lngServerStarted);
	    java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
	    
	    nf.setGroupingUsed(true);

		pw.println("Server started    : "+HelperDT.getDDMMYYYY(d)+" "+HelperDT.getHHMMSS(d));
	    pw.println("Requests served   : "+nf.format(lngTotalRequestCount));

	    // Integer division truncates, so 1000ms over 3 requests prints 333ms; the guard avoids
	    // dividing by zero before any request is served.
	    if(lngTotalRequestCount>0)
			pw.println("Average in request: "+((lngTotalRequestTime)/lngTotalRequestCount)+"ms");

		// Per hour
		if(getDetailLevel()>0)
			{
			pw.println("");
			pw.println("Hour / Acesses / Bytes");
			pw.println("----------------------");
			
			for(int i=0;i<intHourRequest.length;i++)
				{
				pw.print(HelperFormat.rset(i, 2, '0'));
				pw.print(": ");
				pw.print(nf.format(intHourRequest[i]));
				pw.print(" / ");
				pw.print(nf.format(lngHourBytes[i]));
				pw.println();
				} // for()
			} // if()

		pw.flush();
		} // export_text()

	/**
	 * Import the global-statistics
	 * @throws IOException
	 */
	public void import_binary(java.io.BufferedReader br) throws java.io.IOException
		{
		br.readLine(); // read the checkpoint
		
		lngTotalRequestTime = Long.parseLong(br.readLine());
		lngTotalRequestCount = Long.parseLong(br.readLine());

		// StringTokenizer ignores the trailing comma, so 24 tokens are read; a line with fewer
		// values throws NoSuchElementException.
		StringTokenizer strtAccess = new StringTokenizer(br.readLine(), ",");
		for(int i=0;i<intHourRequest.length;i++)
			{
			intHourRequest[i] = Integer.parseInt(strtAccess.nextToken());
			} // for()

		StringTokenizer strtBytes = new StringTokenizer(br.readLine(), ",");
		for(int i=0;i<lngHourBytes.length;i++)
			{
			lngHourBytes[i] = Long.parseLong(strtBytes.nextToken());
			} // for()
		} // import_binary()

	/** Clears all counters */
	public void reset()
		{
		lngTotalRequestCount = 0;
		lngTotalRequestTime = 0;
		// The arrays are replaced with new zeroed ones of the same length rather than cleared in
		// place.
		intHourRequest = new int[intHourRequest.length];
		lngHourBytes = new long[lngHourBytes.length];
		} // reset()
	} // class GlobalStatistics_Record
