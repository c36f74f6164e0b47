package net.welvora.httpd.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

// --------------------------------------------------------------------
/**
 * abstract base class for the statistics engine.
 * To have more statistics version, i concentrate them in this
 * abstract base class.<br>
 */

// --------------------------------------------------------------------
public abstract class Statistics
{
	/**
	 * A fixed key string, declared here and not used in this class.
	 */
	public static final String GLOBALSTATISTICSKEY	= "@globalstatistics@";

	private String				strCP_Path	= null;

	public static final int		DETAILLEVEL_MIN	= 0;
	public static final int		DETAILLEVEL_MED	= 1;
	public static final int		DETAILLEVEL_MAX	= 2;
	/**
	 * export_text prints hourly totals above DETAILLEVEL_MIN and the per-URL table only at
	 * DETAILLEVEL_MAX.
	 */
	private int					intDetailLevel	= DETAILLEVEL_MAX;

	/** total time spent in all requests */
	public volatile long		lngTotalRequestTime			= 0;
	/** total number of requests serverd so far */
	public volatile long		lngTotalRequestCount		= 0;
	/** hourly statistics of number of requests */
	protected int []			intHourRequest	= new int[24];
	/** hourly statistics of transferred bytes */
	protected long []			lngHourBytes	= new long[24];


	public abstract void addResponse(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES);
	public abstract void export_binary(PrintWriter pw);
	public abstract void export_text(PrintWriter pw);
	public abstract void import_binary(BufferedReader br) throws IOException;
	public abstract void reset();


	public String getCheckpointPath()
	{
		return strCP_Path;
	}

	public int getDetailLevel()
	{
		return intDetailLevel;
	}

	public void setCheckpointPath(String strPath)
	{
		strCP_Path	= strPath;
	}

	public void setDetailLevel(int intLevel)
	{
		intDetailLevel	= intLevel;
	}

}
