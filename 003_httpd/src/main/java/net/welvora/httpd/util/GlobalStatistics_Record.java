package net.welvora.httpd.util;

import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Class encompassing all necessary values needed to do global statistics
 * tracking
 */

public class GlobalStatistics_Record extends Statistics
{

	//
	// Public class members, which are static
	//
	public volatile static long lngServerStarted;

	//
	// Public methods
	//
	/**
	 * This method adds statistics data from the current request including the
	 * request time and the bytes streamed out
	 */
	public void addResponse(Http_Request httpREQ, IntermediateModuleData imd,
							Http_Response httpRES)
	{
		// get the current date and time
		Calendar cal = Calendar.getInstance();
		// Calendar.getInstance uses the JVM default time zone, so the hour buckets follow local
		// time.
		cal.setTime(new Date(TimeFactory.getTime()));
		// now get the current hour
		int intHour = cal.get(Calendar.HOUR_OF_DAY);

		// Some optimistic statistics
		lngTotalRequestCount++;
		lngTotalRequestTime += httpRES.lngRequestFinished -
				httpREQ.lngRequestStarted;
		// The index is HOUR_OF_DAY, 0 to 23, so both hour arrays need at least 24 slots.
		intHourRequest[intHour]++;

		// Information about bytes
		if (httpRES.lngTransferredBytes > 0)
		{
			lngHourBytes[intHour] += httpRES.lngTransferredBytes;
		}
	}

	public void export_binary(PrintWriter pw)
	{
		// import_binary drops the first two characters of this tag and parses the rest as an int,
		// so the tag must stay two characters followed by digits. Each hour row ends with a comma,
		// which StringTokenizer skips when reading.
		pw.println("cp100");
		pw.println(lngTotalRequestTime);
		pw.println(lngTotalRequestCount);
		for (int i = 0; i < intHourRequest.length; i++)
		{
			pw.print(intHourRequest[i]);
			pw.print(",");
		}
		pw.println();
		for (int i = 0; i < lngHourBytes.length; i++)
		{
			pw.print(lngHourBytes[i]);
			pw.print(",");
		}
		pw.println();
		pw.flush();
	}

	public void export_text(PrintWriter pw)
	{
		// format the start date
		java.util.Date d = new java.util.Date(lngServerStarted);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		pw.println("Server started    : " + HelperDT.getDDMMYYYY(d) + " " +
				   HelperDT.getHHMMSS(d));
		pw.println("Requests served   : " +
				   nf.format(lngTotalRequestCount));
		if (lngTotalRequestCount > 0)
		{
			// Integer division over the sum of finished minus started times, guarded against a
			// zero count.
			pw.println("Average in request: " +
					   (lngTotalRequestTime / lngTotalRequestCount) + "ms");
		}
		if (this.getDetailLevel() > 0)
		{
			pw.println("");
			pw.println("Hour / Acesses / Bytes");
			pw.println("----------------------");
			for (int i = 0; i < intHourRequest.length; i++)
			{
				pw.print(HelperFormat.rset(i, 2, '0'));
				pw.print(": ");
				pw.print(nf.format(intHourRequest[i]));
				pw.print(" / ");
				pw.print(nf.format(lngHourBytes[i]));
				pw.println();
			}
		}

		pw.flush();
	}

	public void import_binary(BufferedReader br) throws java.io.IOException
	{
		// we need to read the file format
		Integer.parseInt(br.readLine().substring(2));
		lngTotalRequestTime = Long.parseLong(br.readLine());
		lngTotalRequestCount = Long.parseLong(br.readLine());
		// now read tokenized values for the hits/hour
		StringTokenizer strtAccess = new StringTokenizer(br.readLine(), ",");
		for (int i = 0; i < intHourRequest.length; i++)
		{
			// A row with fewer tokens than slots throws NoSuchElementException; extra tokens are
			// ignored.
			intHourRequest[i] = Integer.parseInt(strtAccess.nextToken());
		}
		StringTokenizer strtBytes = new StringTokenizer(br.readLine(), ",");
		for (int i = 0; i < lngHourBytes.length; i++)
		{
			lngHourBytes[i] = Long.parseLong(strtBytes.nextToken());
		}
	}

	public void reset()
	{
		this.lngTotalRequestCount = 0L;
		this.lngTotalRequestTime = 0L;
		// The arrays are replaced by new zeroed ones of the same length, not cleared in place.
		this.intHourRequest = new int[intHourRequest.length];
		this.lngHourBytes = new long[lngHourBytes.length];
	}

}
