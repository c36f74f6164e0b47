package net.welvora.httpd.mods;

import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_Cleanup_URL extends Mod_Base
{
	public Mod_Cleanup_URL(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}
	
	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{ // This module cleans up the URL from elements which could lead to undesired behaviour or other possible threats
		// The URL is decoded first, so encoded forms of removed characters are caught too. The
		// change check below also compares against this decoded form, so decoding alone does not
		// redirect.
		String strURL = Helper.fromHexURL(httpREQ.strURL);
		String strURLorg = strURL;
		
		// strip off all double slashes, resolve
		strURL = HelperPath.pathFixup(strURL, "/");
		
		if (strURL.length() == 0)
		{ // the resulting URL cannot be empty
			strURL = "/";
		}
		
		// strip off colon
		if (imd.iniVHOST.getPropertyBoolean(MOD_NAME, "remove_colon", true))
		{
			String strColon = ":";
			
			int pp = -1;
			while ((pp = strURL.indexOf(strColon)) != -1)
			{
				strURL = new StringBuffer(strURL.substring(0, pp)).append(strURL.substring(pp+1)).toString();
			}
		}
		
		// strip off disallowed strings, such as ../
		String[] strBad = imd.iniVHOST.getPropertyStringAsArray(MOD_NAME, "remove_content", new String[0]);
		
		// The lowercase copy is edited in step with strURL, so match positions from the copy stay
		// valid for the original.
		String strCmp = strURL.toLowerCase();
		
		for (int i = 0; i < strBad.length; i++)
		{
			int pp = -1;
			
			while ((pp = strCmp.indexOf(strBad[i].toLowerCase())) != -1)
			{
				strURL	= new StringBuffer(strURL.substring(0, pp)).append(strURL.substring(pp+1)).toString();
				strCmp	= new StringBuffer(strCmp.substring(0, pp)).append(strCmp.substring(pp+1)).toString();
			}
		}
		
		// check if URL has changed
		boolean blnURLChanged = (strURL.equals(strURLorg) == false);
			
		// set modified URL
		httpREQ.strURL = strURL;

		if (blnURLChanged)
		{ // send HTTP 302
			// Control characters are stripped so that no decoded CR or LF reaches the Location
			// header.
			httpRES.strLocation		= new StringBuffer("http://").append(httpREQ.strHost).append(httpREQ.strURL.replaceAll("[\\x00-\\x1F\\x7F]", "")).toString();
			httpRES.intStatusCode	= 302;
			httpRES.strStatusCode	= "Redirected";

			imd.blnIsFileRequest	= true;

			// Later modules still run; the 302 and blnIsFileRequest are picked up there.
			return false; // continue processing this request here!
		}

		return false;
	}
	
	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}
}
