/*
 * Lets a query parameter pick a language, keeps that choice in a cookie, and puts the cookie's
 * language first in the request's Accept-Language ranking with quality 1.0 so that later modules
 * prefer it. Both hooks return false, so the request always goes on to other modules.
 */
package net.welvora.httpd.mods;

import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.util.Hashtable;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.request.QualityRanking;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_Language_Cookie extends Mod_Base
{


	public Mod_Language_Cookie(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}


	public boolean processREQ(Http_Request httpREQ,
		IntermediateModuleData imd, Http_Response httpRES)
	{
		super.blnIsRequestForUs = false;
		if (!super.isEnabled(imd, true)) return false;

		// Names of the query parameter and the cookie come from the vhost settings, both "setlang"
		// by default.
		String strQueryMagic = imd.iniVHOST.getPropertyString(MOD_NAME, "query_magic", "setlang");
		String strCookieMagic = imd.iniVHOST.getPropertyString(MOD_NAME, "cookie_magic", "setlang");
		// The browser's first Accept-Language entry counts as the default; it is empty when none
		// was sent.
		String strLanguageDefault = (httpREQ.qrAccept_Language.length != 0)
			? httpREQ.qrAccept_Language[0].strToken.toLowerCase() : "";
		String strLanguageCookie = (String) httpREQ.getCookies().get(strCookieMagic);
		if (strLanguageCookie == null) strLanguageCookie = "";

		Hashtable hsh = Helper.parseQueryString(httpREQ.strQuery);
		String[] s = (String[]) hsh.get(strQueryMagic);
		String strLanguageRequested = ((s != null) && (s.length > 0)) ? s[0].toLowerCase() : "";
		// Values containing CR, LF, ';' or ',' are discarded so they cannot break the Set-Cookie
		// header.
		if (!strLanguageRequested.matches("[^\\r\\n;,]*")) strLanguageRequested = "";
		// With no request and no cookie, the ranking is left as the browser sent it.
		if ((strLanguageRequested.length() == 0) && (strLanguageCookie.length() == 0)) return false;

		// RESET //
		if ((strLanguageRequested.equals("reset")) || ((strLanguageRequested.length() != 0) && strLanguageRequested.equals(strLanguageDefault)))
		{
			// Either "reset" or asking for the browser's own default expires the cookie at date 0
			// and leaves the ranking alone. With Accept-Language "de,en", "?setlang=de" deletes
			// the cookie.
			httpRES.addMultipleHeader("Set-Cookie", new StringBuffer(String.valueOf(strCookieMagic))
				.append("=;expires=")
				.append(Helper.toHTTPDate(0))
				.append("; path=/").toString());
			return false;
		}

		// SET COOKIE //
		if ((strLanguageRequested.length() != 0) && (!strLanguageCookie.equals(strLanguageRequested)))
		{
			// Written only when the choice changes; the long literal keeps one year,
			// 31,536,000,000 ms, from overflowing int.
			StringBuffer strb = new StringBuffer();
			strb.append(strCookieMagic);
			strb.append("=");
			strb.append(strLanguageRequested);
			strb.append("; expires=");
			strb.append(Helper.toHTTPDate(TimeFactory.getTime() + (1000L * 60 * 60 * 24 * 365)));
			strb.append("; path=/");
			httpRES.addMultipleHeader("Set-Cookie", strb.toString());
			// The new choice takes effect in this same request.
			strLanguageCookie = strLanguageRequested;
			// -1 keeps the client's If-Modified-Since value from applying to a response whose
			// language has just changed.
			httpREQ.lngIfModifiedSince = -1;
		}

		// COOKIE TO MEMORY //
		QualityRanking[] qrLang = new QualityRanking[httpREQ.qrAccept_Language.length + 1];
		// Existing entries move up one place, e.g. ["de","en"] with cookie "fr" become ["fr" at
		// 1.0, "de", "en"].
		for (int i = 1; i < qrLang.length; i ++)
		{
			qrLang[i] = httpREQ.qrAccept_Language[i-1];
		}
		qrLang[0] = new QualityRanking(strLanguageCookie, 1.0);
		httpREQ.qrAccept_Language = qrLang;
		return false;
	}


	public boolean processRES(Http_Request httpREQ,
		IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}


} // END Mod_Language_Cookie
