/*
 * Holds one servlet's name, its context and its table of init parameters, all as given to the
 * constructor.
 */
package net.welvora.httpd.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of one servlet definition: its name, context and init parameters.
 */

public class ServletConfig_Impl implements ServletConfig {

    private String strServletName = null;

    private ServletContext_Impl srvlContext = null;

    /**
     * The table that was passed in, not a copy. Values are cast to String when read, so they must
     * be Strings.
     */
    private Hashtable hshInitParams = null;

    public ServletConfig_Impl(String strServletName, ServletContext_Impl srvlContext, Hashtable hshInitParams) {
        this.strServletName = strServletName;
        this.srvlContext = srvlContext;
        this.hshInitParams = hshInitParams;
    }

    public String getInitParameter(String strName) {
        return (String) hshInitParams.get(strName);
    }

    public Enumeration getInitParameterNames() {
        return hshInitParams.keys();
    }

    public ServletContext getServletContext() {
        return srvlContext;
    }

    public String getServletName() {
        return strServletName;
    }
}
