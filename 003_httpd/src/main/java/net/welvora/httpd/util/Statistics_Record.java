package net.welvora.httpd.util;

import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * This class holds the statistic information and is considered
 * to be serializable to files.<br>
 * it is therefore a single serializable class collection all
 * necessary statistics informations and providing functionality
 * to export/import them to text files or a serialized format,
 * in a "binary" file.<br>
 */

// --------------------------------------------------------------------
public class Statistics_Record
extends Statistics
{
	private Hashtable	hshResponses	= new Hashtable();
	private Hashtable	hshHosts		= new Hashtable();
	private String []	strHosts		= null;
	/**
	 * Stays 100 unless import_binary reads a checkpoint header. reset sets it back to 100.
	 */
	private int			intVersion		= 100;


	/**
	 * add one new response into the statistics.
	 * @param	httpREQ		the HTTP-Request from the client
	 * @param	imd			the IntermediateModuleData
	 * @param	httpRES		the HTTP-Response form the server
	 */
	public void addResponse(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		// The hour bucket comes from TimeFactory.getTime(), not from the request's own timestamps.
		Calendar	cal = Calendar.getInstance();
		cal.setTime(new Date(TimeFactory.getTime()));
		int intHour	= cal.get(Calendar.HOUR_OF_DAY);

		lngTotalRequestCount++;
		lngTotalRequestTime += (httpRES.lngRequestFinished - httpREQ.lngRequestStarted);

		// The host list is read from the VHOST configuration once, on the first response.
		if (strHosts == null)
			strHosts = imd.iniVHOST.getPropertiesString("VHOST", "server_name");

		// -------------------------------------------
		// add accounting of documents and returncodes
		// sync needed because of multithread access!
		Statistics_byHOST statHOST = null;
		synchronized (hshHosts)
		{
			statHOST = (Statistics_byHOST)hshHosts.get(httpREQ.strVHost);
			if (statHOST == null)
			{
				statHOST = new Statistics_byHOST();
				statHOST.strHost = httpREQ.strVHost;
				hshHosts.put(httpREQ.strVHost, statHOST);
			}

			statHOST.intAccess++;
			// Zero or negative byte counts are not added, so unknown sizes do not lower the
			// totals.
			if (httpRES.lngTransferredBytes > 0)
				statHOST.lngBytes += httpRES.lngTransferredBytes;
		}

		// ------------------------------
		// add accounting of hours of day
		intHourRequest[intHour]++;
		if (httpRES.lngTransferredBytes > 0)
			lngHourBytes[intHour] += httpRES.lngTransferredBytes;

		// ------------------------------------------
		// add entry for displays in internal browser
		Statistics_byURL statURL = null;
		synchronized (hshResponses)
		{
			// The key joins URL and status code, so one URL with different codes gets separate
			// entries. import_binary builds the same key and must stay in step with this.
			String strKey = new StringBuffer()
						.append(httpREQ.strURL).append("\0x0")
						.append(String.valueOf(httpRES.intStatusCode)).toString();

			statURL = (Statistics_byURL)hshResponses.get(strKey);
			if (statURL == null)
			{
				statURL = new Statistics_byURL();
				statURL.strURL = httpREQ.strURL;
				statURL.intResponseCode = httpRES.intStatusCode;
				hshResponses.put(strKey, statURL);
			}

			statURL.intAccess++;
			if (httpRES.lngTransferredBytes > 0)
				statURL.lngBytes += httpRES.lngTransferredBytes;
		}
	}

	/**
	 * add new responses from the additional statistics.
	 * <br>this will add all informations from the additional statistics
	 * into the current statistic.
	 * <br>
	 * the blnLastRun should be set by the caller, if it is guaranteed
	 * that this is this statistic has no others to be added to.<br>
	 * this is used to overwrite parts of the statistic. like groups
	 * of hosts overwrite the current hshHosts values.<br>
	 *
	 * @param	sr			the additional Statistics_Record object
	 * @param	blnLastRun	flag is this object should be completed
	 */
	public void addResponse(Statistics_Record sr, boolean blnLastRun)
	{
		// strHosts is built from the hosts held here before sr's hosts are merged in.
		if (blnLastRun)
		{
			// ------------------------------------
			// create vector of known server names.
			// this is later shown in text-export
			Vector v = new Vector();
			Enumeration e = hshHosts.keys();
			while (e.hasMoreElements())
			{
				v.addElement(e.nextElement());
			}

			strHosts = new String[v.size()];
			v.copyInto(strHosts);

			// ----------------------------------------------
			// overwrite current global counters of requests
			lngTotalRequestCount = sr.lngTotalRequestCount;
			lngTotalRequestTime = sr.lngTotalRequestTime;
		}

		// --------------------------
		// process list of all hosts
		// depending on if the old is already present i have to
		// replace or add
		Enumeration e = sr.hshHosts.keys();
		while (e.hasMoreElements())
		{
			String strVHost = (String)e.nextElement();

			Statistics_byHOST statHOSTLocal = (Statistics_byHOST)hshHosts.get(strVHost);
			Statistics_byHOST statHOSTAdd   = (Statistics_byHOST)sr.hshHosts.get(strVHost);

			// A missing host or URL is created under the same key as in sr, so the next merge
			// finds it.
			if (statHOSTLocal == null)
			{
				// ------------------------------------------------------
				// new host not already part of the statistics, create it
				statHOSTLocal = new Statistics_byHOST();
				statHOSTLocal.strHost = strVHost;
				hshHosts.put(strVHost, statHOSTLocal);
			}

			// ----------------------------
			// add data values to the host
			statHOSTLocal.addResponse(statHOSTAdd);
		}

		// ---------------------------------------------------------------
		//  add hourly accounting of requests

		for (int i=0; i<intHourRequest.length; i++)
			intHourRequest[i] += sr.intHourRequest[i];

		// ---------------------------------------------------------------
		//  add hourly accounting of bytes

		for (int i=0; i<lngHourBytes.length; i++)
			lngHourBytes[i] += sr.lngHourBytes[i];

		// ------------------------------------------
		// add entry for displays in internal browser
		// based on url and http-responsecode
		Enumeration e1 = sr.hshResponses.keys();
		while (e1.hasMoreElements())
		{
			String strKey = (String)e1.nextElement();

			Statistics_byURL statURLLocal = (Statistics_byURL)hshResponses.get(strKey);
			Statistics_byURL statURLAdd   = (Statistics_byURL)sr.hshResponses.get(strKey);

			if (statURLLocal == null)
			{
				// ------------------------------------------------------
				// new URL not already part of the statistics, create it
				statURLLocal = new Statistics_byURL();
				statURLLocal.strURL = statURLAdd.strURL;
				statURLLocal.intResponseCode = statURLAdd.intResponseCode;
				hshResponses.put(strKey, statURLLocal);
			}

			// -----------------------------
			// add data values to the URL
			statURLLocal.addResponse(statURLAdd);
		}
	}


	// ----------------------------------------------------------------
	/**
	 *	method to export a binary version of Statistics.
	 *
	 */
	// ----------------------------------------------------------------
	public void export_binary(PrintWriter pw)
	{
		// import_binary reads the version from this header after its first two characters: "cp101"
		// gives 101. Only versions above 100 carry the two totals at the end.
		pw.println("cp101");
		// This line is written only so import_binary can skip it.
		pw.println(0);

		// dump the documents/response hashtable
		pw.println(hshResponses.size());

		Enumeration e = hshResponses.elements();
		while (e.hasMoreElements())
		{
			Statistics_byURL stat = (Statistics_byURL)e.nextElement();
			pw.println(stat.toString());
		}

		// dump the host hashtable
		pw.println(hshHosts.size());

		Enumeration e1 = hshHosts.elements();
		while (e1.hasMoreElements())
		{
			Statistics_byHOST stat = (Statistics_byHOST)e1.nextElement();
			pw.println(stat.toString());
		}

		// dump the hourly access values
		for (int i=0; i<intHourRequest.length; i++)
		{
			pw.print(intHourRequest[i]);
			pw.print(",");
		}
		pw.println();

		// dump the hourly bytes values
		for (int i=0; i<lngHourBytes.length; i++)
		{
			pw.print(lngHourBytes[i]);
			pw.print(",");
		}
		pw.println();

		pw.println(lngTotalRequestTime);
		pw.println(lngTotalRequestCount);

		pw.flush();
	}

	// ----------------------------------------------------------------
	/**
	 *	method to export a textversion of Statistics.
	 *
	 */
	// ----------------------------------------------------------------
	public void export_text(PrintWriter pw)
	{
		NumberFormat nf	= NumberFormat.getInstance();
		nf.setGroupingUsed(true);

		pw.print("VHosts covered: ");
		if (strHosts != null)
		{
			for (int i=0; i<strHosts.length; i++)
			{
				pw.print(strHosts[i]);
				pw.print(" ");
			}
		}

		pw.println();
		pw.println(new StringBuffer("Total number of requests served so far: ").append(nf.format(lngTotalRequestCount)).toString());
		if (lngTotalRequestCount > 0)
		{
			// Integer division, so 1,005 ms over 2 requests prints 502ms. The guard above avoids
			// division by zero.
			pw.println(new StringBuffer("Average in request: ").append(lngTotalRequestTime / lngTotalRequestCount) .append("ms").toString());
		}

		pw.println("VHost Accesses Bytes");
		pw.println("-----------------------------------------------------------------------------");

		// export the host access hashtable
		Enumeration e = hshHosts.elements();
		while (e.hasMoreElements())
		{
			Statistics_byHOST stat = (Statistics_byHOST)e.nextElement();
			pw.println(new StringBuffer(String.valueOf(stat.strHost)).append(" ")
					.append(nf.format(stat.intAccess)).append(" ")
					.append(nf.format(stat.lngBytes)).toString());
		}

		if (getDetailLevel() > 0)
		{
			// export the hourly access values and bytes
			pw.println("");
			pw.println("Hour / Acesses / Bytes");
			pw.println("----------------------");
			for (int i=0; i<intHourRequest.length; i++)
			{
				// Pads the hour to two digits, 7 becomes "07", so the rows line up.
				pw.print(HelperFormat.rset(i, 2, '0'));
				pw.print(": ");

				pw.print(nf.format(intHourRequest[i]));
				pw.print(" / ");
				pw.print(nf.format(lngHourBytes[i]));

				pw.println();
			}

			pw.println("-----------------------------------------------------------------------------");
		}

		if (getDetailLevel() > 1)
		{
			long lngRequests = 0;
			long lngBytes = 0;

			// export the documents/response hashtable
			pw.println("");
			pw.println("URL Response_Code Accesses Bytes");
			pw.println("-----------------------------------------------------------------------------");

			Enumeration e1 = hshResponses.elements();
			while (e1.hasMoreElements())
			{
				Statistics_byURL stat = (Statistics_byURL)e1.nextElement();
				pw.println(new StringBuffer(String.valueOf(stat.strURL)).append(" ")
					.append(stat.intResponseCode).append(" ")
					.append(nf.format(stat.intAccess)).append(" ")
					.append(nf.format(stat.lngBytes)).toString());

				// These sums cover the per-URL table only, not lngTotalRequestCount.
				lngRequests += stat.intAccess;
				lngBytes += stat.lngBytes;
			}

			pw.println("-----------------------------------------------------------------------------");
			pw.println(new StringBuffer("Requests served  : ").append(nf.format(lngRequests)).toString());
			pw.println(new StringBuffer("Body Bytes served: ").append(HelperFormat.formatMemoryString(lngBytes)).toString());
		}

		pw.flush();
	}


	// ----------------------------------------------------------------
	/**
	 * returns the statistic version idetifier of this object.<br>
	 * <br>
	 * NOTE: the version is only imported from persistent records.
	 * for all other instances of statistics, the version always
	 * remains "100"
	 *
	 */
	// ----------------------------------------------------------------
	public int getVersion()
	{
		return intVersion;
	}

	/**
	 *	method to read back a binary version of Statistics.
	 * but this only stores our internal statics, loaded from fiel
	 * or so. the settings and so are restored from the outside.
	 *
	 * @param	br			the BufferedReader containing the data in binary form
	 * @exception	IOException
	 */
	public void import_binary(BufferedReader br) throws IOException
	{
		int		i=0;

		// --------------------------
		// reading the checkpoint fil
		intVersion = Integer.parseInt(br.readLine().substring(2));
		// Skips the placeholder line written by export_binary.
		br.readLine();

		// load the hashtable of documents
		hshResponses = new Hashtable();
		int intURL = Integer.parseInt(br.readLine());
		for (i=0; i<intURL; i++)
		{
			Statistics_byURL stat = new Statistics_byURL(br.readLine());
			String strKey = new StringBuffer()
						.append(stat.strURL).append("\0x0")
						.append(String.valueOf(stat.intResponseCode)).toString();
			hshResponses.put(strKey, stat);
		}

		// load the hashtable of hosts access
		hshHosts = new Hashtable();
		int intHOST = Integer.parseInt(br.readLine());
		for (i=0; i<intHOST; i++)
		{
			Statistics_byHOST stat = new Statistics_byHOST(br.readLine());
			hshHosts.put(stat.strHost, stat);
		}

		// load the hourly access values
		StringTokenizer strtAccess = new StringTokenizer(br.readLine(), ",");
		// Reads exactly 24 tokens per line. A shorter line throws NoSuchElementException.
		for (i=0; i<intHourRequest.length; i++)
			intHourRequest[i] = Integer.parseInt(strtAccess.nextToken());

		// load the hourly bytes values
		StringTokenizer strtBytes = new StringTokenizer(br.readLine(), ",");
		for (i=0; i<lngHourBytes.length; i++)
			lngHourBytes[i] = Long.parseLong(strtBytes.nextToken());


		// Version 100 checkpoints have no total lines, so the totals keep their current values.
		if (intVersion > 100)
		{
			// load the total time+count spent in all requests ;)
			lngTotalRequestTime	= Long.parseLong(br.readLine());
			lngTotalRequestCount = Long.parseLong(br.readLine());
		}
	}

	/**
	 *	reset all contents of our statistics object
	 *
	 */
	public void reset()
	{
		hshResponses.clear();
		hshHosts.clear();
		intHourRequest	= new int[intHourRequest.length];
		lngHourBytes	= new long[lngHourBytes.length];
		intVersion		= 100;
	}

}
