/*
 * Rewrites, relocates or redirects request URLs according to the vhost's "alias" rules. processREQ
 * reads each rule as four comma-separated fields: search mode, replace mode, search text and
 * replacement. process matches the lowercased URL against the search text and applies the first
 * rule that fits. A matching rule edits strURL, sets strURLAbsolute, or turns the response into a
 * 302 redirect, and the remaining rules are skipped.
 */
package net.welvora.httpd.mods;

import de.norvania.util.LogContext;

import java.util.StringTokenizer;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

public class
Mod_URL_Transform
  extends Mod_Base
{

  /**
   * Mode codes parsed from the rule text; 0 stands for an unrecognized word, and process then
   * treats the rule as not matching.
   */
  private final static int SEARCHMODE_START     = 1;
  private final static int SEARCHMODE_SOMEWHERE = 2;
  private final static int SEARCHMODE_END       = 3;
  private final static int REPLACEMODE_REPLACE  = 1;
  private final static int REPLACEMODE_ABSOLUTE = 2;
  private final static int REPLACEMODE_REDIRECT = 3;

  public Mod_URL_Transform(Configuration cnfConfig, LogContext logContext) {
    super(cnfConfig,logContext);
  }

  /**
   * Returns false when the rule was applied and true when it did not match or has an unknown mode,
   * so the caller keeps trying rules only on true.
   */
  private boolean process (int intSearchMode, int intReplaceMode, String strSearch, String strReplace, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {

    // Matching is case-insensitive because the caller lowercases strSearch too. The replacement
    // itself is applied to the original-case strURL at the found offset.
    String strCmp = httpREQ.strURL.toLowerCase();

    // Only the first occurrence is examined. For the URL "/a/x/a", a search for "/a" finds pp=0,
    // so END mode reports no match.
    int pp = strCmp.indexOf(strSearch);
    if (pp == -1) return true;

    // check if this is a "start", "somewhere", "end" search
    boolean blnFound = false;
    switch (intSearchMode) {
      case SEARCHMODE_START     : { blnFound = (pp == 0);
                                     break;
                                   }
      case SEARCHMODE_SOMEWHERE : { blnFound = true; // already checked
                                     break;
                                   }
      case SEARCHMODE_END       : { blnFound = (pp == (strCmp.length() - strSearch.length()));
                                     break;
                                   }
      default: return true;
    }

    if (blnFound == false) return true;

    switch (intReplaceMode) {

      // replace the matched part of the url
      case REPLACEMODE_REPLACE  : { httpREQ.strURL = httpREQ.strURL.substring(0, pp)+strReplace+httpREQ.strURL.substring(pp+strSearch.length());
                                    break;
                                  }

      // absolute url: replacement followed by the rest of the url
      case REPLACEMODE_ABSOLUTE : { httpREQ.strURLAbsolute = strReplace+httpREQ.strURL.substring(pp+strSearch.length());
                                    break;
                                  }

      // redirect the client to the replacement
      case REPLACEMODE_REDIRECT : { httpRES.intStatusCode = 302;
                                    httpRES.strStatusCode = "Redirected";
                                    httpRES.strLocation = strReplace;
                                    break;
                                  }

      default: return true;

    }

    // rule applied, stop processing further rules
    return false;
  }

  public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {

    // load redirection rules
    String[] strRules = imd.iniVHOST.getPropertiesString(MOD_NAME, "alias", new String[]{});
    if (strRules.length == 0) return false;

    // process current url against each rule
    for (int i = 0; i < strRules.length; i++) {
      // Example rule: "start,replace,/old,/new". Since commas split fields, no field can contain a
      // comma; a rule with fewer than four fields is skipped.
      StringTokenizer strt = new StringTokenizer(strRules[i],",");

      // read searchmode
      if (! strt.hasMoreTokens()) continue;
      String str = null;
      int intSearchMode = 0;
      str = strt.nextToken().trim().toLowerCase();
      if (str.equalsIgnoreCase("start"))     intSearchMode = SEARCHMODE_START;
      if (str.equalsIgnoreCase("somewhere")) intSearchMode = SEARCHMODE_SOMEWHERE;
      if (str.equalsIgnoreCase("end"))       intSearchMode = SEARCHMODE_END;

      // read replacemode
      if (! strt.hasMoreTokens()) continue;
      int intReplaceMode = 0;
      str = strt.nextToken().trim().toLowerCase();
      if (str.equalsIgnoreCase("replace"))   intReplaceMode = REPLACEMODE_REPLACE;
      if (str.equalsIgnoreCase("absolute"))  intReplaceMode = REPLACEMODE_ABSOLUTE;
      if (str.equalsIgnoreCase("redirect"))  intReplaceMode = REPLACEMODE_REDIRECT;

      // read search string
      if (! strt.hasMoreTokens()) continue;
      String strSearch = strt.nextToken().trim().toLowerCase();

      // read replace string
      if (! strt.hasMoreTokens()) continue;
      String strReplace = strt.nextToken().trim();

      // The first applied rule ends processing; the method returns false whether or not any rule
      // matched.
      if (process (intSearchMode, intReplaceMode, strSearch, strReplace, httpREQ, imd, httpRES) == false) return false;
    }

    return false;
  }

public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
  return false;
}

}
