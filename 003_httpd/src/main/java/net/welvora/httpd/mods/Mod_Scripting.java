/*
 * Rewrites a request per virtual host using rule files listed in the module's "ruleset" setting.
 * Each file's condition lines are tested against an environment table, the request headers and the
 * client address, and its action lines run when those conditions hold. processREQ fills the shared
 * fields hshEnv and hshHdr, then calls parseRuleFiles, matches and processActions in that order.
 * matches leaves its verdict in each RuleSet's blnUseIt flag, which processActions reads. Rule
 * files are re-read from disk on every request, and processRES does nothing.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperPath;
import de.norvania.util.IP_Network;
import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.RuleSet;
import net.welvora.httpd.util.RuleSetLine;

public class Mod_Scripting extends Mod_Base {

  // Rulesets of the current request
  protected RuleSet[] rsRequestRuleSet  = null;

  // httpREQ-Header as Hashtable
  protected Hashtable hshHdr = null;
  /**
   * Filled by createEnvironment. ENV conditions look names up upper-cased, while replaceEnv looks
   * up the exact text between percent signs.
   */
  protected Hashtable hshEnv = null;

  public Mod_Scripting(final Configuration cnfConfig,final LogContext logContext) {
    super(cnfConfig,logContext);
  }

  /**
   * Each RuleSet starts with blnUseIt true. The method returns true if at least one set still
   * holds after its conditions. For example, AND then ENV true gives true&=true, which is true; a
   * following OR then HDR false gives true|=false, which stays true.
   */
  private boolean matches(final RuleSet[] rsRuleSets,final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    boolean blnOneMatched = false;
    String strTmp = null;

    for(int rs=0;rs<rsRuleSets.length;rs++) {
      RuleSet rsSet = rsRuleSets[rs];
      rsSet.blnUseIt=true;

      // Starts as AND so the first test combines with the initial true. After each combination it
      // becomes -1, so a test with no connective line before it leaves the result unchanged.
      int intLastBoolean=1; // AND
      boolean blnState = false;
      for(int i=0;i<rsSet.rsl.length;i++) {
        RuleSetLine rsl = rsSet.rsl[i];

        // Condition lines end at the first action line, one with a command of 99 or more;
        // processActions handles the rest.
        if(rsl.intCmd>=99)break;
        blnState=false;

        if(rsl.intCmd<10) {
          intLastBoolean=rsl.intCmd;
          continue;
        }
        switch(rsl.intCmd) {
          // ENV:xx
          case 10:
            strTmp=(String)hshEnv.get(rsl.strArg1.toUpperCase());
            // An undefined variable leaves blnState false, so an AND with it fails.
            if(strTmp==null)break;
            blnState = Helper.checkString(strTmp,rsl.strArg2);
            break;
          // HDR:xx
          case 11:
            String[] strHDR = (String[])hshHdr.get(rsl.strArg1.toUpperCase());
            if(strHDR==null)break;
            // A header can carry several values, and the test is true if any one of them matches.
            for(int h=0;h<strHDR.length;h++) {
              blnState |= Helper.checkString(strHDR[h],rsl.strArg2);
            }
            break;
          // Host,Netmask
          case 12:
            try {
              IP_Network ipn = new IP_Network(rsl.strArg1,rsl.strArg2);
              blnState = ipn.match(imd.strRemoteServerAddress);
            } catch(IllegalArgumentException e) {
              // A malformed host or netmask is only logged, and the test counts as false.
              super.logContext.write(new StringBuffer("? Illegal Host, Netmask ").append(rsl.strArg1).append(",").append(rsl.strArg2).toString());
            }
            break;
        } // Switch Cmd

        // Ok, so we've appended one check. Append it to our result
        switch(intLastBoolean) {
          // OR
          case 0: rsSet.blnUseIt |= blnState; intLastBoolean=-1; break;
          // AND
          case 1: rsSet.blnUseIt &= blnState; intLastBoolean=-1; break;
          // OR NOT
          case 2: rsSet.blnUseIt |= !blnState; intLastBoolean=-1; break;
          // AND NOT
          case 3: rsSet.blnUseIt &= !blnState; intLastBoolean=-1; break;
        }
      } // Constraints

      blnOneMatched |= rsSet.blnUseIt;
    }

    return blnOneMatched;
  }

  /**
  * Loads the rulesets configured for the host
  */
  private RuleSet[] parseRuleFiles(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    // Fetch "ruleset" from this host's configfile
    String[] strRuleFiles = imd.iniVHOST.getPropertiesString(super.MOD_NAME,"ruleset", new String[0]);
    // Builds one RuleSet per existing file that yields at least one parsed line. Relative paths
    // are resolved against the host's config directory, and missing files are logged and skipped.
    Vector vecRuleSets = new Vector(strRuleFiles.length);
    super.logContext.write("D Found "+strRuleFiles.length+" rulefiles.");

    for(int i=0;i<strRuleFiles.length;i++) {
      String strRuleFile = strRuleFiles[i];
      // If not absolute: Make absolute
      if(!HelperPath.isAbsolutePath(strRuleFile)) {
        strRuleFile = HelperPath.pathFixup(imd.strConfigDir+File.separator+strRuleFile,File.separator);
      }
      // Now read & parse the file.
      File flRuleFile = new File(strRuleFile);
      if(!flRuleFile.exists()) {
        super.logContext.write("? Ruleset "+strRuleFile+" not found");
      } else {
        // Simple file. Read into memory:
        Vector v = new Vector();
        BufferedReader br    = null;
        try {
          String strBuffer = null;
          int intLine = 0;
          br = new BufferedReader(new FileReader(flRuleFile));
          while((strBuffer=br.readLine())!=null) {
            intLine++;
            // empty or comment?
            strBuffer = strBuffer.trim();
            if(strBuffer.length()==0)continue;
            // Lines starting with #, ! or ; are comments.
            if("#!;".indexOf(strBuffer.charAt(0))!=-1)continue;

            RuleSetLine rsl = new RuleSetLine();
            if(rsl.parse(strBuffer)) {
              v.addElement(rsl);
            } else {
              // A line that fails to parse is logged and dropped, and the rest of the file still
              // loads.
              super.logContext.write("? Cannot parse ruleset "+strRuleFile+" Line "+intLine+": "+strBuffer);
            }
          }
        } catch(Throwable t) {
          // Lines parsed before a read error are kept, because v is still used below.
          super.logContext.write("? Error reading ruleset "+strRuleFile,t);
        } finally {
          Helper.close(br);
        }
        // Copy to array and append
        if(v.size()!=0) {
          RuleSet rs = new RuleSet();
          rs.rsl = new RuleSetLine[v.size()];
          v.copyInto(rs.rsl);
          vecRuleSets.addElement(rs);
        }
      }
    }

    RuleSet[] rs = new RuleSet[vecRuleSets.size()];
    vecRuleSets.copyInto(rs);
    return rs;
  }

  /**
   * Runs only sets whose conditions held, and only their action lines, in file order. A later
   * action can overwrite an earlier one; with two ChangeHTDOCS lines, the last one wins.
   */
  private void processActions(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    for(int rs=0;rs<rsRequestRuleSet.length;rs++) {
      RuleSet rsSet = rsRequestRuleSet[rs];

      if(rsSet.blnUseIt==false)continue;

      for(int i=0;i<rsSet.rsl.length;i++) {
        RuleSetLine rsl = rsSet.rsl[i];

        if(rsl.intCmd<99)continue;

        switch(rsl.intCmd) {
          // ChangeHTDOCS
          case 100:
            imd.strHTDOCS = HelperPath.pathFixup(rsl.strArg1,File.separator);
            imd.strHTDOCS = replaceEnv(imd.strHTDOCS);
            break;
          // AppendHTDOCS
          case 101:
            imd.strHTDOCS = HelperPath.pathFixup(imd.strHTDOCS + File.separator + rsl.strArg1,File.separator);
            imd.strHTDOCS = replaceEnv(imd.strHTDOCS);
            break;
          // Status
          case 102:
            try {
              // A non-numeric status argument throws, the exception is swallowed, and the status
              // code stays as it was.
              httpRES.intStatusCode = Integer.parseInt(rsl.strArg1);
              if(rsl.strArg2!=null)httpRES.strStatusCode=rsl.strArg2;
            } catch(NumberFormatException e) {};
            break;
          // Set Header
          case 103:
            httpRES.setSingleHeader(rsl.strArg1,replaceEnv(rsl.strArg2));
            break;
          // RewriteURL
          case 104:
            httpREQ.strURL = replaceEnv(rsl.strArg1);
            break;
          // RewriteAbsoluteURL
          case 105:
            httpREQ.strURLAbsolute = replaceEnv(rsl.strArg1);
            break;
          // Redirect
          case 106:
            httpRES.intStatusCode = 302;
            httpRES.strStatusCode = "Redirected";
            httpRES.strLocation = replaceEnv(rsl.strArg1);
            break;
        } // Switch Cmd
      } // Constraints
    }
  }

  /**
  * Rewrite
  */
  public boolean processREQ(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    if(!isEnabled(imd,true))return false;

    hshEnv = createEnvironment(httpREQ,imd,httpRES);
    hshHdr = httpREQ.getHeaderAsHashtable();
    Enumeration e = hshHdr.keys();
    while(e.hasMoreElements()) {
      String strKey = (String)e.nextElement();
      // Upper-cases every header key so that HDR conditions, which upper-case their argument,
      // match without regard to case.
      Object objData = hshHdr.remove(strKey);
      hshHdr.put(strKey.toUpperCase(),objData);
    }

    // Parse the rulefiles
    rsRequestRuleSet = parseRuleFiles(httpREQ,imd,httpRES);

    // Process ALL rules
    if(matches(rsRequestRuleSet,httpREQ,imd,httpRES)) {
      // Actions run only if at least one set matched, and even then only in the sets that matched.
      processActions(httpREQ,imd,httpRES);
    }

    // Cleared so the parsed rules are not held between requests.
    rsRequestRuleSet = null;
    // Always returns false. The rewrite works only through the changed request, response and imd
    // fields.
    return false;
  }

  public boolean processRES(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    return false;
  }

  /**
   * Replaces at most five %NAME% tokens, scanning from the left each time. It stops at the first
   * unmatched %, an empty name or an undefined name. For example, with URL=67890, "/%URL%/x"
   * becomes "/67890/x".
   */
  private String replaceEnv(String strArg) {
    int intLoop = 5;

    while(intLoop-->0) {
      int pp1 = strArg.indexOf("%");
      if(pp1==-1)return strArg;
      int pp2 = strArg.indexOf("%",pp1+1);
      if(pp2==-1)return strArg;

      String strSearch = strArg.substring(pp1+1,pp2);
      if(strSearch.length()==0)return strArg;
      String strEnv = (String)hshEnv.get(strSearch);
      if(strEnv == null)return strArg;
      strArg = new StringBuffer(strArg.substring(0,pp1)).append(strEnv).append(strArg.substring(pp2+1)).toString();
    }

    return strArg;
  }

  /**
   * The sample string contains no %, so replaceEnv returns it unchanged.
   */
  public static void _main(final String args[]) {
    Mod_Scripting m = new Mod_Scripting(null,null);
    m.hshEnv = new Hashtable();
    m.hshEnv.put("DOCUMENT_NAME","12345");
    m.hshEnv.put("URL","67890");
    String strArg = "http://DOCUMENT_NAME";
    System.out.println(m.replaceEnv(strArg));
  }
}
