/*
 * Checks HTTP basic-auth credentials against URL-prefix rules from the vhost ini. processREQ
 * collects the "auth" entries, may append more lines through readInclude, then tests each
 * "prefix,user,pass" rule against the request URL. Matching credentials let the request continue
 * and record the user in imd.strAuthUser; a protected URL without them gets a 401 challenge, and
 * true tells the caller the module answered.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperPath;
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

/**
 * A module for simple basic authentication.
 */
public class Mod_Auth extends Mod_Base {

    public Mod_Auth(Configuration cnfConfig, LogContext logContext) {
        super(cnfConfig, logContext);
    }


    /**
     * Here, we perform access check
     */
    public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        // Defaults to true, so the module runs unless the ini disables it.
        if (!isEnabled(imd, true)) return false;
        String[]	strAuth = imd.iniVHOST.getPropertiesString(MOD_NAME, "auth", new String[0]);
        if (strAuth.length == 0) return false;	// nothing to protect

        // here: 1..n AUTH definitions found
        String strIncludeFile = imd.iniVHOST.getPropertyString(MOD_NAME, "include", "");
        if (strIncludeFile.length() != 0) {
            // A relative include path is resolved against imd.strConfigDir.
            if (!HelperPath.isAbsolutePath(strIncludeFile)) strIncludeFile = HelperPath.pathFixup(imd.strConfigDir+File.separator+strIncludeFile,File.separator);
            File flInclude = new File(strIncludeFile);
            // A missing include is only logged; the inline rules still apply.
            if (!flInclude.exists()) logContext.write("! Requested AUTH-Include "+strIncludeFile+" not found");
            else strAuth = this.readInclude(strAuth, flInclude);
        }

        StringTokenizer strt;
        String	strProtectURL, strUser, strPass;
        // Becomes true once any well-formed rule covers the URL without the credentials passing
        // it.
        boolean blnProtected = false;
        for (int i = 0; i < strAuth.length; i++) {
            strt = new StringTokenizer(strAuth[i],",");
            if (!strt.hasMoreTokens()) continue;
            strProtectURL = strt.nextToken().trim();
            if (strProtectURL.length() == 0) continue;
            // Case-insensitive prefix test: a rule "/Admin,bob,pw" covers "/admin/x" and also
            // "/administration".
            if (httpREQ.strURL.toLowerCase().startsWith(strProtectURL.toLowerCase())) {
                // Rules lacking a user or password are skipped and protect nothing.
                if (!strt.hasMoreTokens()) continue;
                strUser = strt.nextToken().trim();
                if (strUser.length() == 0) continue;
                if (!strt.hasMoreTokens()) continue;
                strPass = strt.nextToken().trim();
                if (strPass.length() == 0) continue;
		
                // here we got an valid regular Protection-Expression
                if (httpREQ.strAuthorization_User.length() != 0 && 
                    httpREQ.strAuthorization_User.equals(strUser)) 
                {
                    // The first rule with the same user and password ends the check at once, so
                    // several rules for one prefix can admit several users.
                    if (httpREQ.strAuthorization_Pass.equals(strPass)) {
                        imd.strAuthUser = strUser;
                        return false;	// we can continue
                    }
                }
                // Also reached when the user matched but the password did not.
                blnProtected = true;
            }
        }
        if (blnProtected) {
            // broken login / fresh login
            httpRES.intStatusCode = 401;
            httpRES.strWWWAuthenticate_Method = "Basic";
            // Control characters are removed so the URL cannot break the challenge header line.
            httpRES.strWWWAuthenticate_Space = httpREQ.strURL.replaceAll("[\\x00-\\x1F\\x7F]", "");
            return true;
        }
        return false;	// as we got here, this request is not for us
    }

		
    /**
     * Authentication needs no response processing.
     */
    public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
        return false;
    }


    private String[] readInclude(String[] strAuth, File flInclude) {
        try {
            // Inline entries come first and include lines follow, keeping rule order.
            VectorString v = new VectorString(strAuth.length+10, 5);
            for (int i = 0; i < strAuth.length; i++) v.addElement(strAuth[i]);
            BufferedReader br = new BufferedReader(new FileReader(flInclude));
            String strBuffer = "";
            while ((strBuffer = br.readLine()) != null) {
                strBuffer = strBuffer.trim();
                if (strBuffer.length() == 0) continue;
                char ch = strBuffer.charAt(0);
                // Lines starting with '!', '#' or ';' are skipped.
                if (ch == '!' || ch == '#' || ch == ';') continue;	// comment lines
                v.addElement(strBuffer);
            }
            br.close();
            String[] tmp = new String[v.size()];
            v.copyInto(tmp);
            return tmp;
        } catch (IOException e) {
            this.logContext.write("? Error reading AUTH include: "+e.toString());
            // On a read error the input array is returned, dropping any partly read lines.
            return strAuth;
        }
    }

}
