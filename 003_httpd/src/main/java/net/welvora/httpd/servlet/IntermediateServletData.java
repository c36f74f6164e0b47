/*
 * One servlet call's state in public fields, shared by its request and response objects so that
 * both see the same session, headers and settings.
 */
package net.welvora.httpd.servlet;

import de.norvania.util.LogContext;

import java.util.Hashtable;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.HttpIniManager;

/**
 * Data of one servlet call, shared by its request and response objects.
 */

public class IntermediateServletData {

    /**
     * Decides whether the session id travels in a cookie or in a URL parameter.
     */
    public boolean blnUseCookies = true;

    public Hashtable hshRequestAttribs = null;

    public IntermediateModuleData imd = null;

    public Http_Request reqHTTP = null;

    public Http_Response resHTTP = null;

    /**
     * Set to null once flushBuffer has returned the session to smManager.
     */
    public HttpSession_Impl session = null;

    public ServletContext_Impl srvlContext = null;

    public Configuration cnfGlobal = null;

    public HttpIniManager iniVHOST = null;

    public LogContext logContextGlobal = null;

    public LogContext logContextLocal = null;

    public SessionManager smManager = null;

    public HttpServletRequest_Impl srvlReqHTTP = null;

}
