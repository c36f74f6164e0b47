/*
 * Claims URLs that contain a configured PHP pattern, splits them into script path and extra path,
 * and builds the handler command from the vhost's php_handler, with %php% replaced by the script's
 * path on disk. Mod_CGI then runs it from strCmdArgs.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperFilter;
import de.norvania.util.HelperPath;
import de.norvania.util.IniManager;
import de.norvania.util.LogContext;

import java.io.File;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

public class Mod_PHP extends Mod_CGI
{


	public Mod_PHP(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}


	public boolean processREQ(Http_Request httpREQ,
		IntermediateModuleData imd, Http_Response httpRES)
	{
		if (!super.isEnabled(imd, true))
			return false;

		if (!httpREQ.strURL.endsWith("/") && new File(imd.strHTDOCS + File.separator + httpREQ.strURL).isDirectory())
			httpREQ.strURL += "/"; // a directory named without its slash: its index file was found too
		// A URL ending in "/" gets the name of the file chosen to serve appended, e.g. "/dir/"
		// plus "index.php".
		if (httpREQ.strURL.endsWith("/"))
			httpREQ.strURL = new StringBuffer(httpREQ.strURL)
				.append(HelperPath.splitPath_getFile(imd.strFileToServe))
				.toString();

		String[] strPATTERN = IniManager.toArray(imd.iniVHOST.getPropertyString(
			super.MOD_NAME, "php_pattern", ".php")); // read only: the vhost ini is shared by all instances
		int intPP = -1;
		String strURL = httpREQ.strURL;

		// Each pattern must end the URL or be followed by "/"; with ".php", "/a.phpx/b.php/info"
		// skips the match at 2 (followed by 'x') and takes the one at 9. The first pattern that
		// matches wins.
		for (int i = 0; i < strPATTERN.length; i++)
		{
			intPP = strURL.indexOf(strPATTERN[i]);
			while (intPP != -1 && intPP + strPATTERN[i].length() < strURL.length()
				&& strURL.charAt(intPP + strPATTERN[i].length()) != '/')
				intPP = strURL.indexOf(strPATTERN[i], intPP + 1);
			if (intPP != -1) break;
		}
		if (intPP == -1) return false;
		blnIsRequestForUs = true;

		imd.strCgiScript = httpREQ.strURL;
		// The first "/" after the match splits the path, so the example gives script
		// "/a.phpx/b.php" and extra path "/info".
		int pp = imd.strCgiScript.indexOf("/", intPP);
		if (pp != -1)
		{
			imd.strCgiExtraPath = imd.strCgiScript.substring(pp);
			imd.strCgiScript = imd.strCgiScript.substring(0, pp);
		}

		// Handler command template, empty by default.
		imd.strFileToServe = imd.iniVHOST.getPropertyString(
			super.MOD_NAME, "php_handler", "");
		logContext.write(new StringBuffer("C php_handler: '").append(imd.strFileToServe).append("'").toString());

		// Document root and script path joined and normalized with the platform separator.
		String strParam = HelperPath.pathFixup(
			new StringBuffer(String.valueOf(imd.strHTDOCS))
				.append(File.separator)
				.append(imd.strCgiScript)
				.toString(),
			File.separator);
		logContext.write(new StringBuffer("C strParam: '").append(strParam).append("'").toString());

		strCmdArgs = imd.strFileToServe.trim().split("\\s+"); // arguments for Mod_CGI.startProcess; %php% stays one argument
		// With template "handler -f %php%", the arguments become "handler", "-f" and the script
		// path on disk.
		for (int i = 0; i < strCmdArgs.length; i++)
			strCmdArgs[i] = HelperFilter.replaceMore(strCmdArgs[i], "%php%", strParam);

		// Holds the whole substituted command line as well, which is what gets logged.
		imd.strFileToServe = HelperFilter.replaceMore(
			imd.strFileToServe, "%php%", strParam);
		logContext.write(new StringBuffer("C imd.strFileToServe: '").append(imd.strFileToServe).append("'").toString());

		return true;
	}


}
