package net.welvora.httpd.mods;

import de.norvania.util.LogContext;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.servlet.LoadedServlet;

/**
* CGI Servlet support
* Servlets are kind of external CGI-Scripts, right?
*/
public class Mod_Servlet extends Mod_CGI {
  /**
  * URLPart the servlet is mapped to (or similar) after url_match
  */
  private String strUsedURLPart = null;
  private LoadedServlet ms = null;

  public Mod_Servlet(final Configuration cnfConfig,final LogContext logContext) {
    super(cnfConfig,logContext);
  }

  /**
  * Checks if the servlet is actually registered in the servlet map & if the URL matches
  */
  public boolean processREQ(final Http_Request httpREQ, final IntermediateModuleData imd,final Http_Response httpRES) {
    // The flag is instance state, so it is cleared first; otherwise a previous request's match
    // would leak into processRES.
    super.blnIsRequestForUs = false;

    if(!super.cnfConfig.blnUseServlets)return false;

    // Loop thru all servlets
    LoadedServlet[] msLoaded = imd.iniVHOST.getServletContext()._getReachableServlets();
    ms = null;

    for(int i=0;i<msLoaded.length;i++) {
      // URL part the servlet is mapped to
      strUsedURLPart = msLoaded[i].strURLPart;

      // Servlets are tried in array order and the first match wins.
      if(url_match(httpREQ.strURL,strUsedURLPart)) {
        ms = msLoaded[i];
        break;
      }
    }
    // No match?
    if(ms==null)return false;

    super.blnIsRequestForUs=true;
    imd.strCgiScript = httpREQ.strURL;
    // Strip path portion
    int pp = strUsedURLPart.indexOf("*");
    if(pp!=-1) {
      imd.strCgiScript = httpREQ.strURL.substring(pp);
    }
    // Store extra path
    pp = imd.strCgiScript.indexOf("/",1);
    if(pp!=-1) {
      imd.strCgiExtraPath = imd.strCgiScript.substring(pp);
      imd.strCgiScript = imd.strCgiScript.substring(0,pp);
    }

    return blnIsRequestForUs;
  }

  public boolean processRES(final Http_Request httpREQ, final IntermediateModuleData imd,final Http_Response httpRES) {
    if(!super.blnIsRequestForUs)return false;

    // Should not happen, but one can never be sure...
    if(ms.srvlMain==null) {
      super.logContext.write("? Servlet Array 'ms.srvlMain' is null!");
      // The request is still reported as handled, so no other module answers it.
      httpRES.intStatusCode = 499; // Fatal Error
      return true;
    }

    // Ok, we can start
    httpRES.intStatusCode = 200;
    httpRES.strStatusCode = "OK";
    // Default type: HTML; Servlet need not set type
    httpRES.strContentType = "text/html";
    return imd.iniVHOST.getServletContext()._execSRVL(ms,httpREQ,imd,httpRES);
  }
}
