/*
 * Enforces HTTP Basic authentication for a vhost from "url,user,pass" rules kept under this
 * module's section in the vhost ini, optionally extended by an include file. If the request URL
 * starts, case-insensitively, with any rule's prefix and no rule with a matching prefix has
 * matching credentials, it answers 401 with a Basic challenge and reports the request as handled.
 * processRES never acts.
 */
package net.welvora.httpd.mods;

import de.norvania.util.LogContext;
import de.norvania.util.VectorString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_Auth extends Mod_Base
{
	public Mod_Auth(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}

	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		// check possible keywords
		String[] strAuth = imd.iniVHOST.getPropertiesString(MOD_NAME, "auth", new String[0]);

		// No rules means nothing is protected, so the request passes on unhandled.
		if (strAuth.length == 0) return false;

		// include file must be read at this time
		String strIncludeFile = imd.iniVHOST.getPropertyString(MOD_NAME, "include", "");

		// A relative include path is resolved against the vhost's config directory; a missing
		// include file is logged and only the inline rules apply.
		if (strIncludeFile.length() != 0)
		{
			if (Helper.isAbsolutePath(strIncludeFile) == false)
			{
				strIncludeFile = Helper.pathFixup(imd.strConfigDir + File.separator + strIncludeFile, File.separator);
			}

			File flInclude = new File(strIncludeFile);

			if (flInclude.exists() == false)
			{
				logContext.write("! Requested AUTH-Include " + strIncludeFile + " not found");
			}
			else
			{
				strAuth = readInclude(strAuth, flInclude);
			}
		}

		boolean blnProtected = false;

		// Each rule needs at least three comma-separated tokens and is skipped otherwise; extra
		// tokens are ignored, and StringTokenizer drops empty tokens, so "a,,b" has only two.
		for (int i = 0; i < strAuth.length; i++)
		{
			StringTokenizer strt = new StringTokenizer(strAuth[i], ",");

			if (strt.hasMoreTokens() == false)
			{
				continue;
			}

			// file/directory
			String strURL = strt.nextToken().trim().toLowerCase();

			if (strt.hasMoreTokens() == false)
			{
				continue;
			}

			// user
			String strUser = strt.nextToken().trim();

			if (strt.hasMoreTokens() == false)
			{
				continue;
			}

			// pass
			String strPass = strt.nextToken().trim();

			// Any matching prefix marks the URL protected, yet a later rule can still grant
			// access; for rules "/admin,bob,x" and "/admin/tools,eve,y", a request for
			// /admin/tools/a passes with either bob/x or eve/y.
			if (httpREQ.strURL.toLowerCase().startsWith(strURL) == true) blnProtected = true;

			// Basic auth
			if (httpREQ.strURL.toLowerCase().startsWith(strURL) == true &&
				httpREQ.strAuthorization_User.length() != 0 &&
				httpREQ.strAuthorization_User.equals(strUser) == true &&
				httpREQ.strAuthorization_Pass.equals(strPass) == true)
			{
				// Returning false means not handled, so valid credentials let the request continue
				// to the other modules.
				return false;
			}
		}

		if (blnProtected == false) return false;

		httpRES.intStatusCode = 401;
		httpRES.strWWWAuthenticate_Method = "Basic";
		// The realm in the challenge is the requested URL.
		httpRES.strWWWAuthenticate_Space = httpREQ.strURL;

		return true;
	}

	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}

	private String[] readInclude(String[] strAuth, File flInclude)
	{
		try
		{
			// Inline rules come first and file lines follow; blank lines and lines starting with
			// '!', '#' or ';' are skipped, and on an IOException only the original rules are
			// returned.
			VectorString v = new VectorString(strAuth.length + 10, 5);

			for (int i = 0; i < strAuth.length; i++)
			{
				v.addElement(strAuth[i]);
			}

			BufferedReader br = new BufferedReader(new FileReader(flInclude));
			String strBuffer = "";

			while ((strBuffer = br.readLine()) != null)
			{
				strBuffer = strBuffer.trim();

				if (strBuffer.length() == 0)
				{
					continue;
				}

				char ch = strBuffer.charAt(0);

				// comment ?
				if (ch == '!' || ch == '#' || ch == ';')
				{
					continue;
				}

				v.addElement(strBuffer);
			}

			br.close();
			String[] tmp = new String[v.size()];
			v.copyInto(tmp);

			return tmp;
		}
		catch (IOException e)
		{
			logContext.write("? Error reading AUTH include: " + e.toString());
		}

		return strAuth;
	}
}
