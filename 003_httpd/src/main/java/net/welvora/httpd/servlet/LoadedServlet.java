package net.welvora.httpd.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

/**
 * One servlet definition of a context: its settings and its pool of
 * servlet instances with a busy flag for each.
 */

public class LoadedServlet {

    public String strSection = null;

    public String strServletName = null;

    public String strServletClass = null;

    public String strURLPart = null;

    public boolean blnUseCookie = true;

    public boolean blnIsSSIServlet = false;

    public boolean blnSingleThreaded = false;

    public ServletConfig srvlConfig = null;

    public Servlet[] srvlMain = null;

    public boolean[] blnBusy = null;

}
