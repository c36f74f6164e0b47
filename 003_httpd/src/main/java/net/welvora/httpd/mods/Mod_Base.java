package net.welvora.httpd.mods;

import de.norvania.util.Application;
import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Abstract Base class for all modules used by the HTTP-Part of WelvoRa.
 * The return value of processREQ() tells whether the module handles the request.
 */
public abstract class Mod_Base extends Application {
	protected static final String CRLF = "\r\n";

    protected Configuration cnfConfig = null;
    protected LogContext logContext = null;
	/**
	 * The constructor overwrites this with the upper-cased simple class name, e.g. Mod_Auth
	 * becomes "MOD_AUTH". That name is used as the module's ini section.
	 */
	protected String MOD_NAME = "you forgot to call super(....)";
    protected boolean blnIsRequestForUs = false;	// in a new request, this value is reset 


    public Mod_Base(Configuration cnfConfig, LogContext logContext) {
        this.cnfConfig = cnfConfig;
        this.logContext = logContext;
		String s = this.getClass().getName();
		int pp = s.lastIndexOf(".");
		if (pp != -1)
			this.MOD_NAME = s.substring(pp+1).toUpperCase();
		else
			this.MOD_NAME = s.toUpperCase();
    }


    /**
     * Creates environment variables that are conform to the CGI- Interface. Can be used by all modules.
     */
    protected Hashtable createEnvironment(Http_Request	httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        // Hashtable rejects null keys and values, so every value put here must be non-null. A
        // field left null, such as strHTDOCS, throws NullPointerException.
        Hashtable h = new Hashtable();
        h.put("SERVER_SOFTWARE", "WelvoRa::HTTPD 1.63");
        h.put("SERVER_NAME", imd.strLocalServerName);
        h.put("SERVER_IP", imd.strLocalServerAddress);
        h.put("SERVER_PORT", String.valueOf(imd.intLocalServerPort));
        // SERVER_ROOT is the process working directory, not the vhost directory.
        h.put("SERVER_ROOT", new File("").getAbsolutePath());
        h.put("GATEWAY_INTERFACE", "CGI/1.1");
        h.put("SERVER_PROTOCOL", httpREQ.strProtocol);
        h.put("REQUEST_METHOD", httpREQ.strAction);
        h.put("REQUEST_URI", httpREQ.strURL);
        h.put("REQUEST_URL", httpREQ.getRequestURL(imd.intLocalServerPort));

        // PATH_INFO is always present, possibly empty. PATH_TRANSLATED is added only when there is
        // extra path.
        h.put("PATH_INFO", imd.strCgiExtraPath);
        if (imd.strCgiExtraPath.length() > 0) {
            h.put("PATH_TRANSLATED", HelperPath.pathFixup(imd.strHTDOCS+File.separator+imd.strCgiExtraPath, File.separator));
        }
        if (imd.strCgiScript.length() > 0) {
            h.put("SCRIPT_NAME", imd.strCgiScript);
            h.put("SCRIPT_FILENAME", HelperPath.pathFixup(imd.strHTDOCS+File.separator+imd.strCgiScript, File.separator));
        }
        h.put("DOCUMENT_ROOT", imd.strHTDOCS);
        if (httpREQ.strQuery.length() > 0) {
            h.put("QUERY_STRING", httpREQ.strQueryUnEscaped); // strQueryUnEscaped holds the raw query
            h.put("QUERY_STRING_UNESCAPED", httpREQ.strQuery);
        }
        
        h.put("AUTH_TYPE", httpREQ.strAuthorization_Type);
        h.put("REMOTE_USER", httpREQ.strAuthorization_User);
        // REMOTE_IDENT is not provided
        h.put("CONTENT_LENGTH", String.valueOf(httpREQ.lngContentLength));
        h.put("CONTENT_TYPE", httpREQ.strContentType);
        h.put("REMOTE_HOST", imd.strRemoteServerName);
        h.put("REMOTE_ADDR", imd.strRemoteServerAddress);
        h.put("HTTP_ACCEPT", httpREQ.qrtoString(httpREQ.qrAccept));
        h.put("HTTP_ACCEPT_LANGUAGE", httpREQ.qrtoString(httpREQ.qrAccept_Language));
        h.put("HTTP_ACCEPT_ENCODING", httpREQ.qrtoString(httpREQ.qrAccept_Encoding));
        h.put("HTTP_ACCEPT_CHARSET", httpREQ.qrtoString(httpREQ.qrAccept_Charset));
        h.put("HTTP_REFERER", httpREQ.strReferer);
        h.put("HTTP_COOKIE", httpREQ.strCookies);
        h.put("HTTP_USER_AGENT", httpREQ.strUserAgent);
        h.put("HTTP_HOST", httpREQ.strHost);
        h.put("HTTP_VHOST", httpREQ.strVHost);
        h.put("HTTP_VHOST_CONFIGDIR", HelperPath.removeTrailingSlashes(imd.strConfigDir));
		
		// Each entry has the form "NAME,value", split at the first comma, so the value may itself
		// contain commas. These entries override the built-in variables of the same name.
		String[] strEnv = imd.iniVHOST.getPropertiesString(this.MOD_NAME, "env_param", new String[0]);
		for (int i = 0; i < strEnv.length; i++) {
			int pp = strEnv[i].indexOf(",");
			if (pp == -1) continue;	// this property is wrong
			h.put(strEnv[i].substring(0, pp).trim(), strEnv[i].substring(pp+1).trim());
		}
		
		// get the variables from the include file
		String strInclude = imd.iniVHOST.getPropertyString(this.MOD_NAME, "env_include");
		if (strInclude.length() > 0) {
			Properties prp = new Properties();
			try {
				// The include path is always taken relative to the config dir. Entries from this
				// file are added last and so override both the built-in variables and env_param.
				try (FileInputStream fis = new FileInputStream(HelperPath.pathFixup(imd.strConfigDir+File.separator+strInclude, File.separator))) {
					prp.load(fis);
				}
				Enumeration e = prp.keys();
				while (e.hasMoreElements()) {
					String strKey = (String)e.nextElement();
					h.put(strKey, prp.getProperty(strKey));
				}
			} catch (IOException e) {
				this.logContext.write("? Cannot read init_include "+strInclude);
			}
		}	
        return h;
    }

	
	public void dispose() {
		this.blnDisposed = true;
	}

	
    /**
     * Reads the property "enabled" of this module from the vhost ini-file
     */
    protected boolean isEnabled(IntermediateModuleData imd, boolean blnDefault) {
        // The value is looked up per vhost, in the section named MOD_NAME.
        return imd.iniVHOST.getPropertyBoolean(this.MOD_NAME, "enabled", blnDefault);
    }


    /**
     * Determines if the given request is for this module
     * @param httpREQ Request to be processed
     * @param imd tells the Module vital information about the virtual server the request was posted to
     * @param httpRES response that may be modified
     * @return whether this module is responsible for this request
     */
    public abstract boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES);


    /**
     * Tells the response-object to modify it's data.
     * @param httpREQ Request that has been answered
     * @param imd tells the Module vital information about the virtual server the request was posted to
     * @param httpRES response that may be modified
     * @return whether this module has expected the response to change
     */	
    public abstract boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES);


    /**
     * Clears the per-request flag. It must run before each new request, or the previous request's
     * state leaks into it.
     */
    public void reset() {
        this.blnIsRequestForUs = false;		
    }


    public String toString() {
        return this.MOD_NAME;
    }
	
	
	/**
	 * Writes the response header to the response output stream and logs each header line
	 */
	protected boolean writeResponseHeader(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
		// Lines are written as given, with no separator added and using the platform default
		// charset. If an IOException occurs, false is returned, though earlier lines may already
		// have been sent.
		try {
			String[] strHeader = httpRES.getHeader();
			for (int i = 0; i < strHeader.length; i++) {
				httpRES.osResponse.write(strHeader[i].getBytes());
				this.logContext.write("H O:"+strHeader[i]);
			}
			return true;
		} catch (IOException e) { 
			return false; 
		}
	}

}
