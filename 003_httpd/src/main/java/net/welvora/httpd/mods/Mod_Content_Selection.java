/*
 * Maps the request URL to a file or classpath resource, trying each candidate path with each
 * language suffix in turn. For a directory the candidates are index.html, index.php and
 * index.shtml; otherwise the path itself is the only candidate. The suffixes come from
 * Accept-Language (or a configured default) followed by a fallback. The first match sets
 * strFileToServe and blnIsFileRequest. A directory without an index file gets 403, and a request
 * with no match and no earlier status gets 404.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;

import java.io.File;
import java.io.InputStream;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.request.QualityRanking;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_Content_Selection extends Mod_Base
{
	public Mod_Content_Selection(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}
	
	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		// if no accept language is defined, create one with default values
		if (httpREQ.qrAccept_Language.length == 0)
		{
			// The default ranking is used only when the client sent no Accept-Language.
			String strQR = imd.iniVHOST.getPropertyString(MOD_NAME, "priority", "en;q=1, de;q=0.9, ch;q=0.8, at;q=0.7, th;q=0.6");
			httpREQ.qrAccept_Language = httpREQ.parseQR(strQR, null);
		}

		QualityRanking[] qrLang; // will sort out if and which language token are tried
		
		if (imd.iniVHOST.getPropertyBoolean(MOD_NAME, "use_content_selection", true))
		{
			// One extra slot holds the fallback with quality 0.0, so it is tried after every
			// client language; an empty fallback tries the bare file name.
			qrLang = new QualityRanking[httpREQ.qrAccept_Language.length+1];
			
			for (int i = 0; i < httpREQ.qrAccept_Language.length; i++)
			{
				qrLang[i] = httpREQ.qrAccept_Language[i];
			}

			qrLang[qrLang.length-1] = new QualityRanking(imd.iniVHOST.getPropertyString(MOD_NAME, "fallback", ""), 0.0);
		}
		else
		{
			// With selection off, only the bare name is tried.
			qrLang = new QualityRanking[1];
			qrLang[0] = new QualityRanking("", 0.0);
		}

		imd.strFileToServe = "";
		String strPath = HelperPath.pathFixup((httpREQ.strURLAbsolute.length() == 0) ? imd.strHTDOCS + File.separator + httpREQ.strURL : httpREQ.strURLAbsolute, File.separator);
		imd.strTriedRessources = new File(strPath).isDirectory()
			? new String[]{strPath + File.separator + "index.html", strPath + File.separator + "index.php", strPath + File.separator + "index.shtml"}
			: new String[]{strPath};
		
		// Candidate files form the outer loop, so index.html in any language is preferred over
		// index.php. For /a.html with languages en and de and an empty fallback, the order is
		// a.html.en, a.html.de, then a.html.
		for (int i = 0; i < imd.strTriedRessources.length; i++)
		{
			for (int intLang = 0; intLang < qrLang.length; intLang++)
			{ 
				String strFile = imd.strTriedRessources[i]; 

				if (qrLang[intLang].strToken.length() > 0)
				{
					strFile += "." + qrLang[intLang].strToken;
				}

				if (Configuration.mode_nofile())
				{ // resource mode
					strFile = HelperPath.buildRessourcePath(strFile);

					// check here and look for index file
					InputStream in = this.getClass().getResourceAsStream(strFile);
					// The resource stream is opened only to test that it exists, and is closed at
					// once.
					Helper.close(in);

					if (in != null)
					{
						imd.strFileToServe = strFile;
						imd.blnIsFileRequest = true;
						return false;
					}
				}
				else
				{ // real file version
					File fl = new File(strFile);

					if (fl.exists() && fl.isFile())
					{ // we have found it
						imd.strFileToServe = strFile;
						imd.blnIsFileRequest = true;
						// and leave
						return false;
					}
				}
			}
		}
		
		// A status below 299 includes 0, meaning no status set yet, so a directory is not turned
		// into a 403 while a redirect or error is already pending.
		if ((imd.strFileToServe.length() == 0) && (httpRES.intStatusCode < 299) && (!Configuration.mode_nofile()))
		{
			// if no file is there and status code is 2xx-succesful
			String strFilePath = "";
			
			if (httpREQ.strURLAbsolute.length() == 0)
			{
				strFilePath = HelperPath.pathFixup(new StringBuffer(imd.strHTDOCS).append(File.separator).append(httpREQ.strURL).toString(), File.separator);
			}
			else
			{
				strFilePath = HelperPath.pathFixup(httpREQ.strURLAbsolute, File.separator);
			}

			if (new File(strFilePath).isDirectory())
			{
				imd.strFileToServe = strFilePath;
				imd.blnIsDirRequest = true;
				httpRES.intStatusCode = 403; // no index file: Mod_Error_Response answers
				return true;
			}
		}
			
		// 404 is set only when no earlier step set a status, so a redirect set earlier is kept.
		if ((imd.strFileToServe.length() == 0) && (httpRES.intStatusCode == 0))
		{
			httpRES.intStatusCode = 404;
			return true;
		}

		return false;
	}

	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}

}
