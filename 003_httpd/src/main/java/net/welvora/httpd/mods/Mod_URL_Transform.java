package net.welvora.httpd.mods;

import de.norvania.util.LogContext;

import java.util.StringTokenizer;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Rewrites or redirects request URLs according to the "alias" rules of the virtual host.
 *
 * <p>Rule syntax: search mode, replace mode, search string, replacement</p>
 * Example:
 *  alias.01=start, replace, /one, /ONE   -- /one/file.html => /ONE/file.html
 *
 * <p>Search Modes</p>
 * <br>* start
 * <br>* somewhere
 * <br>* end
 * <br>* equal
 *
 *
 * <p>Replace Modes</p>
 * <br>* replace
 * <br>* absolute
 * <br>* redirect
 *
 * @see #process(int, int, String, String, net.welvora.httpd.request.Http_Request,
 *      net.welvora.httpd.mods.IntermediateModuleData,
 *      net.welvora.httpd.response.Http_Response)
 */
public class Mod_URL_Transform extends Mod_Base {

    private static final int SEARCHMODE_START = 1;
    private static final int SEARCHMODE_SOMEWHERE = 2;
    private static final int SEARCHMODE_END = 3;
    private static final int SEARCHMODE_EQUAL = 4;

    private static final int REPLACEMODE_REPLACE = 1;
    private static final int REPLACEMODE_ABSOLUTE = 2;
    private static final int REPLACEMODE_REDIRECT = 3;

    public Mod_URL_Transform(Configuration cnfConfig, LogContext logContext) {
        super(cnfConfig, logContext);
    }

    /**
     * <p>Examples</p>
     * <br>* for /one/file.html to /ONE/file.html
     * <br>intSearchMode = SEARCHMODE_START;
     * <br>intReplaceMode = REPLACEMODE_REPLACE;
     * <br>strSearch = "/one";
     * <br>strReplace = "/ONE";
     * <br><br>
     * <br>* for /two/file.html to /TWO/file.html
     * <br>intSearchMode = SEARCHMODE_START;
     * <br>intReplaceMode = REPLACEMODE_REPLACE;
     * <br>strSearch = "/two/";
     * <br>strReplace = "/TWO/";
     *
     * @param intSearchMode
     *      SEARCHMODE_START = the URL starts with the given String
     *      SEARCHMODE_SOMEWHERE = the URL contains the given String
     *      SEARCHMODE_END = the first occurrence of the given String is at the end of the URL
     *      SEARCHMODE_EQUAL = the URL is equal to the given String
     * @param intReplaceMode
     *      REPLACEMODE_REPLACE = replace found String in the URL by given replacement String
     *      REPLACEMODE_ABSOLUTE = set the absolute URL to the replacement String followed by the rest of the URL after the found String
     *      REPLACEMODE_REDIRECT = answer with HTTP Status 302 and the replacement String as location
     *
     * @return false if the rule was applied, true to go on with the next rule
     */
    private boolean process(int intSearchMode, int intReplaceMode, String strSearch, String strReplace, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        // Matching runs on a lowercased copy, and processREQ lowercases strSearch, so rules match
        // regardless of case. The position pp found in the copy is then used as an index into the
        // original strURL.
        String strCmp = httpREQ.strURL.toLowerCase();

        int pp;

        // A rule whose string occurs nowhere is skipped before its mode is looked at. For END only
        // the first occurrence counts: "/a" in "/a/b/a" is found at 0, not 4, so it does not
        // match.
        pp = strCmp.indexOf(strSearch);
        if (pp == -1) {
            return true;
        }

        boolean blnFound = false;

        switch(intSearchMode) {
            case SEARCHMODE_START:
                blnFound = pp == 0;
                break;
            case SEARCHMODE_SOMEWHERE:
                blnFound = true;
                break;
            case SEARCHMODE_END:
                // For example, "/x/index.html" (13) with "index.html" (10) matches only if the
                // string is found at 3.
                blnFound = pp == (strCmp.length() - strSearch.length());
                break;
            case SEARCHMODE_EQUAL:
                blnFound = strCmp.equals(strSearch);
                break;
            // Mode 0 comes from an unrecognised keyword; such a rule is not applied and the chain
            // goes on.
            default:
                return true;
        }

        if (!blnFound) {
            return true;
        }

        switch(intReplaceMode) {
            case REPLACEMODE_REPLACE:
                // Only the first occurrence is replaced. For example, "/one/file.html" with "/one"
                // at 0 becomes "" + "/ONE" + "/file.html".
                httpREQ.strURL =
                    new StringBuffer(httpREQ.strURL.substring(0, pp))
                        .append(strReplace)
                        .append(httpREQ.strURL.substring(pp + strSearch.length()))
                        .toString();
                break;
            case REPLACEMODE_ABSOLUTE:
                // strURL stays unchanged and only strURLAbsolute is set. For example,
                // "/one/x.html" with "/one" and "/var/www" gives "/var/www/x.html".
                httpREQ.strURLAbsolute =
                    new StringBuffer(strReplace)
                        .append(httpREQ.strURL.substring(pp + strSearch.length()))
                        .toString();
                break;
            case REPLACEMODE_REDIRECT:
                // The location is the replacement as written; nothing of the matched URL is
                // appended.
                httpRES.intStatusCode = 302;
                httpRES.strStatusCode = "Redirected";
                httpRES.strLocation = strReplace;
                break;
            default:
                return true;
        }

        return false; // break the chain
    }

    public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        // The rules are read in array order, and the first one that applies stops the loop, so
        // earlier rules win.
        String strRules[] = imd.iniVHOST.getPropertiesString(super.MOD_NAME, "alias", new String[] {});
        StringTokenizer strt;

        if (strRules.length == 0) {
            return false; // leave processing
        }

        for (int i = 0; i < strRules.length; i++) {
            // Fields are split on commas, so no field may contain a comma. Rules with fewer than
            // four fields are skipped, and fields beyond the fourth are ignored.
            strt = new StringTokenizer(strRules[i], ",");

            //<editor-fold defaultstate="collapsed" desc=" Syntax ">

            if (! strt.hasMoreTokens()) {
                continue;
            }

            // mode
            int intSearchMode;

            String str = strt.nextToken().trim().toLowerCase();
            // This stays 0 when the keyword is unknown.
            intSearchMode = 0;

            if (str.equalsIgnoreCase("start")) intSearchMode = SEARCHMODE_START;
            if (str.equalsIgnoreCase("somewhere")) intSearchMode = SEARCHMODE_SOMEWHERE;
            if (str.equalsIgnoreCase("end")) intSearchMode = SEARCHMODE_END;
            if (str.equalsIgnoreCase("equal")) intSearchMode = SEARCHMODE_EQUAL;

            //</editor-fold>

            if (! strt.hasMoreTokens()) {
                continue;
            }

            //<editor-fold defaultstate="collapsed" desc=" Syntax ">

            int intReplaceMode;

            str = strt.nextToken().trim().toLowerCase();
            intReplaceMode = 0;

            if (str.equalsIgnoreCase("replace")) intReplaceMode = REPLACEMODE_REPLACE;
            if (str.equalsIgnoreCase("absolute")) intReplaceMode = REPLACEMODE_ABSOLUTE;
            if (str.equalsIgnoreCase("redirect")) intReplaceMode = REPLACEMODE_REDIRECT;

            //</editor-fold>

            if (! strt.hasMoreTokens()) {
                continue;
            }

            String strSearch = strt.nextToken().trim().toLowerCase(); // search not case-sensitive
            String strReplace;

            if (! strt.hasMoreTokens()) {
                continue;
            }

            strReplace = strt.nextToken().trim();
            // process returns false once a rule has applied, so at most one rule changes a
            // request.
            if (! process(intSearchMode, intReplaceMode, strSearch, strReplace, httpREQ, imd, httpRES)) {
                break;
            }
        }

        // A redirect only fills in the response fields; this module never ends processing itself.
        return false; // module always !=  ProcessFinished
    }

    /**
     * @return ProcessFinished               = true;
     *          ProcessUnFinished / ignore   = false
     */
    public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        return false;
    }
}
