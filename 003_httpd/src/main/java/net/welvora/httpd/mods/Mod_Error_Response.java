/*
 * Writes error and redirect responses once the request modules have set only a status. For any
 * nonzero status outside 2xx, it fills in a missing reason phrase, builds a small HTML page,
 * resets the content headers to fit that page and writes header and body. processREQ never handles
 * a request, and processRES returns true only when it has written the response.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperHTML;
import de.norvania.util.LogContext;

import java.io.IOException;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Writes the whole response for the status codes (other than 2xx) that the
 * request modules only set: status line, headers and a small HTML page.
 */
public class Mod_Error_Response extends Mod_Base
{
	public Mod_Error_Response(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}

	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}

	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		// Status 0 means no status was set, and 2xx responses carry their own body, so both are
		// left to other modules.
		if ((httpRES.intStatusCode == 0) || (httpRES.intStatusCode / 100 == 2))
			return false;

		// Only an empty phrase is replaced, so a phrase set by a module wins. For example, 404
		// with no phrase gives the title "404 Not Found".
		if (httpRES.strStatusCode.length() == 0)
			httpRES.strStatusCode = getReasonPhrase(httpRES.intStatusCode);

		String strTitle = httpRES.intStatusCode + " " + httpRES.strStatusCode;
		StringBuffer strb = new StringBuffer("<html><head><title>").append(strTitle).append("</title></head><body><h1>")
			.append(strTitle).append("</h1>");
		if (httpRES.strLocation.length() != 0)
			strb.append("<p><a href=\"").append(HelperHTML.toHTML(httpRES.strLocation)).append("\">").append(HelperHTML.toHTML(httpRES.strLocation)).append("</a></p>");
		strb.append("<hr>").append(httpRES.strServer).append("</body></html>").append(CRLF);
		// The content length set below is taken from these bytes, not from the string, since they
		// are what gets sent.
		byte[] bytBody = strb.toString().getBytes();

		// Clears the content headers another module had prepared, because they would describe a
		// body that is not sent. The length must equal bytBody exactly.
		httpRES.strContentType = "text/html";
		httpRES.strContentEncoding = "";
		httpRES.strContentRange = "";
		httpRES.lngLastModified = -1;
		httpRES.lngContentLength = bytBody.length;
		writeResponseHeader(httpREQ, imd, httpRES);
		try
		{
			// A HEAD request gets the same headers, including the page length, but no body.
			if (!httpREQ.strAction.equals("HEAD"))
			{
				httpRES.osResponse.write(bytBody);
				httpRES.lngTransferredBytes += bytBody.length;
			}
			httpRES.osResponse.flush();
		}
		catch (IOException e)
		{ // client has gone
		}
		// Returns true even when the client has gone, since the response is finished either way.
		return true;
	}

	private static String getReasonPhrase(int intStatusCode)
	{
		switch (intStatusCode)
		{
			case 302: return "Found";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 408: return "Request Timeout";
			case 500: return "Internal Server Error";
			case 503: return "Service Unavailable";
			// Any code not listed gets the generic phrase, so 418 becomes "418 Error".
			default: return "Error";
		}
	}
}
