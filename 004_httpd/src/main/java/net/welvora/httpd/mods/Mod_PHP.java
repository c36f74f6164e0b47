/*
 * Claims requests whose URL contains a configured PHP pattern and prepares them for the CGI code
 * of Mod_CGI. It splits off the script path and builds the command from the vhost's php_handler,
 * replacing %php% with the script's file path under the document root.
 */
package net.welvora.httpd.mods;

import de.norvania.util.LogContext;
import de.norvania.util.StrTool;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

/**
 * Just a mapping in .ini file
 * 
 */
public class Mod_PHP
extends 	   Mod_CGI {

	public Mod_PHP(Configuration cnfConfig, LogContext logContext) {
		super(cnfConfig, logContext);
	}

	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {

		// is PHP allowed?
		if (!imd.iniVHOST.getPropertyBoolean(MOD_NAME,"php_allowed",true)) {
			return false;
		}

		// match pattern
		String[] strPATTERN = imd.iniVHOST.getPropertyStringAsArray(MOD_NAME,"php_pattern",new String[]{".php"});
		int intPP = -1;
		String strURL = httpREQ.strURL;
		for (int i = 0; i < strPATTERN.length; i++) {
			// A match counts only at the end of the URL or before a '/': "/a.php/x" matches,
			// "/a.phpx" does not.
			intPP = strURL.indexOf(strPATTERN[i]);
			while (intPP != -1 && intPP + strPATTERN[i].length() < strURL.length()
				&& strURL.charAt(intPP + strPATTERN[i].length()) != '/')
				intPP = strURL.indexOf(strPATTERN[i], intPP + 1);
			if (intPP != -1) break;
		}
		if (intPP == -1) {
			return false;
		}

		blnIsRequestForUs = true;


		// Script and extrapath
		imd.strCgiScript = httpREQ.strURL;
		// "/a.php/x" gives script "/a.php" and extra path "/x".
		int pp = imd.strCgiScript.indexOf("/",intPP);
		if (pp != -1) {
			imd.strCgiExtraPath = imd.strCgiScript.substring(pp);
			imd.strCgiScript = imd.strCgiScript.substring(0,pp);
		}
		// fix-up rest, php-handler is maybe a conf value
		imd.strFileToServe = imd.iniVHOST.getPropertyString(MOD_NAME,"php_handler","");
		String strParam = new StringBuffer(String.valueOf(imd.strHTDOCS))
			.append(java.io.File.separator)
			.append(imd.strCgiScript)
			.toString();
		strParam = Helper.pathFixup(strParam,java.io.File.separator);
		imd.strFileToServe = StrTool.replaceMore(imd.strFileToServe,"%php%",strParam);
		
		return true;

	}

}
