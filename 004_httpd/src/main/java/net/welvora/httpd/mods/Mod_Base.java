/*
 * Base class of the request modules: it stores the configuration and log and derives MOD_NAME from
 * the class's simple name in upper case, which subclasses such as Mod_Auth use as their section
 * name in the vhost ini. It also builds the CGI environment table from request and per-request
 * data, and writes response headers to the response stream.
 */
package net.welvora.httpd.mods;

import de.norvania.util.LogContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public abstract class Mod_Base
{
	protected static final String CRLF = "\r\n";

	protected Configuration cnfConfig = null;
	protected LogContext logContext = null;

	protected String MOD_NAME = "you forgot to call super(....)";

	/**
	 * Cleared by reset() between requests.
	 */
	protected boolean blnIsRequestForUs = false;


	public Mod_Base(Configuration cnfConfig, LogContext logContext)
	{
		this.cnfConfig = cnfConfig;
		this.logContext = logContext;

		// For example net.welvora.httpd.mods.Mod_Auth becomes MOD_AUTH.
		String s = getClass().getName();
		int pp = s.lastIndexOf(".");

		if (pp != -1)
		{
			MOD_NAME = s.substring(pp + 1).toUpperCase();
		}
		else
		{
			MOD_NAME = s.toUpperCase();
		}
	}

	/**************************************************************************/

	protected static final Hashtable createEnvironment(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpR)
	{
		// Hashtable rejects null values, so every request field placed below and imd.inaLOG_INA
		// must be non-null or this throws NullPointerException.
		Hashtable h = new Hashtable();
		h.put("SERVER_SOFTWARE", "WelvoRa::HTTPD 1.30");
		h.put("SERVER_NAME", imd.strServerName);
		h.put("SERVER_PORT", String.valueOf(imd.intServerPort));
		h.put("SERVER_ROOT", new File("").getAbsolutePath());
		h.put("GATEWAY_INTERFACE", "CGI/1.1");
		h.put("SERVER_PROTOCOL", httpREQ.strProtocol);
		h.put("REQUEST_METHOD", httpREQ.strAction);
		h.put("REQUEST_URI", Helper.pathFixup(httpREQ.strURL, File.separator));
		h.put("PATH_INFO", imd.strCgiExtraPath);

		// SCRIPT_NAME and SCRIPT_FILENAME appear only when a CGI script was set, and QUERY_STRING
		// only for a non-empty query.
		if (imd.strCgiScript.length() > 0)
		{
			h.put("SCRIPT_NAME", imd.strCgiScript);
			h.put("SCRIPT_FILENAME", Helper.pathFixup(imd.strHTDOCS + File.separator + imd.strCgiScript, File.separator));
		}

		h.put("DOCUMENT_ROOT", imd.strHTDOCS);

		if (httpREQ.strQuery.length() > 0)
		{
			h.put("QUERY_STRING", httpREQ.strQuery);
		}

		h.put("CONTENT_LENGTH", String.valueOf(httpREQ.lngContentLength));
		h.put("CONTENT_TYPE", httpREQ.strContentType);
		// getHostName may perform a reverse DNS lookup for the client address.
		h.put("REMOTE_HOST", imd.inaLOG_INA.getHostName());
		h.put("REMOTE_ADDR", imd.inaLOG_INA.getHostAddress());

		h.put("HTTP_ACCEPT", httpREQ.qrtoString(httpREQ.qrAccept));
		h.put("HTTP_REFERER", httpREQ.strReferer);
		h.put("HTTP_COOKIE", httpREQ.strCookies);
		h.put("HTTP_USER_AGENT", httpREQ.strUserAgent);
		h.put("HTTP_HOST", httpREQ.strHost);
		h.put("HTTP_VHOST", httpREQ.strVHost);

		return h;
	}

	/**************************************************************************/

	/**
	 * Process REQ-->RES
	 * true: request was handled by this module
	 */
	public abstract boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES);


	/**
	 * Process RES-->ret
	 */
	public abstract boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES);

	/**
	 * Reset for next round
	 */
	public void reset()
	{
		// Clears the per-request flag so the next request starts with it false.
		blnIsRequestForUs = false;
	}

	/**
	 * Information
	 */
	public String toString()
	{
		return MOD_NAME;
	}

	/**************************************************************************/

	protected boolean writeResponseHeader(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		try
		{
			// Each header line is written as bytes in the platform default charset and logged with
			// the "H O:" prefix; an IOException returns false, possibly after some lines were
			// already sent.
			String[] strHeader = httpRES.getHeader();

			for (int i = 0; i < strHeader.length; i++)
			{
				httpRES.osResponse.write(strHeader[i].getBytes());
				logContext.write("H O:" + strHeader[i]);
			}

			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**************************************************************************/
}
