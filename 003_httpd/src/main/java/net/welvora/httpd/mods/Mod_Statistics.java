package net.welvora.httpd.mods;

import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.Statistics;
import net.welvora.httpd.util.Statistics_Record;

/**
* This code creates statistics
*/

public class Mod_Statistics extends Mod_Base {
  private static Hashtable hshVHosts = new Hashtable();
  /**
   * 0 means no dump yet. The first call only records the time.
   */
  private static long lngCPLastSaved = 0;
  // are only to be used by dumpcheckpoints!
  private static Configuration cnfStatic    = null;

  // The requested url part after the statistics url
  protected String strURLPath = null;
  // path where the statistics files are located
  protected String strStatFilePath = null;

  // Output writer
  protected PrintWriter pw = null;

  public Mod_Statistics(final Configuration cnfConfig,final LogContext logContext) {
    super(cnfConfig,logContext);
    // Kept static for dumpCheckpoints
    cnfStatic = cnfConfig;
  }

  /**
   * Writes every record to <date>.chk and <date>.txt, using the date of the previous save. A save
   * interval of 0 means dumps happen only when the date changes. On a date change the counters are
   * reset after writing, so a day's totals end up in that day's file.
   */
  public static final synchronized void dumpCheckpoints(long lngSaveInterval, final LogContext logContext) {
    // No statistics module created yet: nothing to dump
    if(cnfStatic == null)return;

    long lngTime = TimeFactory.getTime();
    if(lngCPLastSaved==0) {
      lngCPLastSaved = lngTime;
      return;
    }

    // Have we to change the checkpoint?
    String strCurrentCP_File = HelperDT.getYYYYMMDD(new Date(lngTime));
    String strCPLastSaved = HelperDT.getYYYYMMDD(new Date(lngCPLastSaved));
    boolean blnDateChange = !strCurrentCP_File.equals(strCPLastSaved);
    if( (lngTime - lngCPLastSaved >= lngSaveInterval && lngSaveInterval!=0) || blnDateChange ) {
      lngCPLastSaved=lngTime;
      // Save each statistic
      PrintWriter pw = null;
      Statistics[] stats = getStatistics();
      logContext.write("D Dumping statistic checkpoints, "+stats.length+" hosts");

      for(int i=0;i<stats.length;i++) {
        try {
          Statistics sr = stats[i];
          // The path might not already exists
          new File(sr.getCheckpointPath()).mkdirs();
          pw = new PrintWriter(new FileWriter(new File(sr.getCheckpointPath(),strCPLastSaved+".chk")));
          sr.export_binary(pw);
          // Closed here before pw is reused for the text file. The finally block closes only the
          // second writer.
          Helper.close(pw);
          // Same file, but as text:
          pw = new PrintWriter(new FileWriter(new File(sr.getCheckpointPath(),strCPLastSaved+".txt")));
          sr.export_text(pw);
          // Reset statistics
          if(blnDateChange) {
            sr.reset();
          }
        } catch(Throwable t) {
          logContext.write("? Error dumping checkpoint "+strCPLastSaved,t);
        } finally {
          Helper.close(pw);
        }
      }
    }
  }

  /**
   * Records are created lazily. If today's checkpoint file exists it is loaded first, so counts
   * continue after a restart. imd is not used for the global key, and statAdd passes null for it.
   */
  private final Statistics getStatisticRecord(String strKey,final IntermediateModuleData imd) {
    // Search in h-table
    Statistics sr = (Statistics)hshVHosts.get(strKey);
    if(sr!=null)return sr;

    // Create a new Hosts Statistics from a checkpoint:
    // There is a node item "checkpoint_dir" in the ini-File to set where to search these files
    String strCP_Dir = null;

    // Is this a global statistics check point?
    if( strKey.equals("@globalstatistics@") ) {
      strCP_Dir = HelperPath.pathFixup(super.cnfConfig.strServerCheckpointDir,File.separator);
      sr = new GlobalStatistics_Record();
    }

    if(strCP_Dir==null) {
      strCP_Dir = imd.iniVHOST.getPropertyString(super.MOD_NAME,"checkpoint_dir","statistics");
      // Relative to the host's config dir
      strCP_Dir = HelperPath.pathFixup(imd.strConfigDir+File.separator+strCP_Dir,File.separator);
      sr = new Statistics_Record();
    }

    // Filename is CURRENT DATE.chk
    String strCP_File = HelperDT.getYYYYMMDD(new Date(TimeFactory.getTime()))+".chk";

    File flCP = new File(strCP_Dir,strCP_File);
    // Files of 0 or 1 byte are treated as having no checkpoint.
    if(flCP.exists() && flCP.length()>1) {
      BufferedReader br    = null;
      try {
        br = new BufferedReader(new FileReader(flCP));
        sr.import_binary(br);
      } catch(Throwable e) {
        super.logContext.write("? Error loading checkpointfile "+flCP.getPath(),e);
      } finally {
        Helper.close(br);
      }
    }

    sr.setCheckpointPath(strCP_Dir);
    hshVHosts.put(strKey,sr);
    return sr;
  }

  public static final Statistics[] getStatistics() {
    Statistics[] stats = new Statistics[hshVHosts.size()];

    int i=0;
    Enumeration e = hshVHosts.elements();
    while(e.hasMoreElements()) {
      stats[i++] = (Statistics)e.nextElement();
    }

    return stats;
  }

  /**
  * Checks whether the request is for the statistics URL
  */
  public boolean processREQ(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    super.blnIsRequestForUs = false;

    // Only answers if no earlier module has already set a status.
    if(httpRES.intStatusCode!=0)return false;

    // Is this a statistics URL
    String strStatURL = imd.iniVHOST.getPropertyString(super.MOD_NAME,"statistics_url","/statistics/");

    // An empty statistics_url turns the page off. With "/statistics/", URL "/statistics/200405"
    // selects the prefix "200405".
    if(strStatURL.length()!=0 && httpREQ.strURL.startsWith(strStatURL)) {
      // OK, this is the URL
      strURLPath = httpREQ.strURL.substring(strStatURL.length());
      strStatFilePath = imd.strConfigDir+File.separator+imd.iniVHOST.getPropertyString(super.MOD_NAME,"checkpoint_dir","statistics");
      // Remove trailing slashes
      strStatFilePath = HelperPath.removeTrailingSlashes(strStatFilePath);
      super.blnIsRequestForUs=true;
      return true;
    }

    return false;
  }

  public boolean processRES(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    if(!super.blnIsRequestForUs)return false;
    httpRES.intStatusCode = 200;
    httpRES.strStatusCode = "OK";
    httpRES.strConnection = "close";
    httpRES.strContentType= "text/html";
    writeResponseHeader(httpREQ,imd,httpRES);

    pw = new PrintWriter(httpRES.osResponse);
    pw.println("<html><head><title>Usage statistics</title></head>");
    pw.println("<body>");

    // Do the real work
    sd_handleContent(imd);

    pw.println("</body></html>");
    pw.flush();
    return true;
  }

  /**
  * Collect filenames into an array
  * Files will be sorted by name! (Collecting logfiles)
  * Files are read from strStatFilePath!
  */
  private String[] sd_collectStatFiles(final IntermediateModuleData imd,final String strSelection) {
    Vector v = null;
    int intCmpLen = strSelection.length();

    switch(intCmpLen) {
      // Everything
      case 0:
        v = new Vector(31*24,31*12);
        break;
      // Year only
      case 4:
        v = new Vector(31*12);
        break;
      // Month only
      case 6:
        v = new Vector(31);
        break;
      // Day
      case 8:
        v = new Vector(1);
        break;
      // Any other selection
      default:
        v = new Vector();
        break;
    }

    File f = new File(strStatFilePath);
    String[] s = f.list();
    // A missing or unreadable directory gives an empty list.
    if(s==null || s.length==0)return new String[0];

    for(int i=0;i<s.length;i++) {
      if(s[i].endsWith(".chk")==false)continue;
      if(s[i].startsWith(strSelection)) {
        v.addElement(s[i]);
      }
    }

    s = new String[v.size()];
    v.copyInto(s);

    // Sort
    HelperSort.quick(s,new ComparatorString());
    return s;
  }

  /**
  * Generate a summarized array of all checkpoints
  */
  private Statistics_Record[] sd_cumulateStatFiles(final String[] strStatFiles,String strURLPart) throws IOException {
    Vector vecSum = new Vector(31);
    int intCBLength = 0;

    switch(strURLPart.length()) {
      // Nothing selected, cumulate to years
      case 0: intCBLength=4; break;
      // Year selected, cumulate to months
      case 4: intCBLength=6; break;
      // Month selected, cumulate to days
      case 6: intCBLength=8; break;
      // Exact day. Do it anyway, this will let the rest unchanged
      default: intCBLength=strURLPart.length(); break;
    }

    String strCurrentCBValue = "";
    BufferedReader br    = null;
    Statistics_Record srSum = null;
    Statistics_Record srThis = new Statistics_Record();
    for(int i=0;i<strStatFiles.length;i++) {
      if(strCurrentCBValue.equals(strStatFiles[i].substring(0,intCBLength))==false) {
        if(strCurrentCBValue.length()>0)vecSum.addElement(srSum);
        srSum = new Statistics_Record();
        strCurrentCBValue = strStatFiles[i].substring(0,intCBLength);
      }
      try {
        br = new BufferedReader(new FileReader(new File(strStatFilePath,strStatFiles[i])));
        srThis.reset();
        // srThis is reused for every file. A file that cannot be read is skipped silently.
        srThis.import_binary(br);
      } catch(Throwable e) {
        // This could simply mean that there is no such logfile
      } finally {
        Helper.close(br);
      }
      // The flag is true only for the very last file overall, not for the last file of each group.
      srSum.addResponse(srThis,i==strStatFiles.length-1);
    }
    // Keep in mind we need to append the last accumulated element (if there has been any)
    if(strCurrentCBValue.length()>0)vecSum.addElement(srSum);

    Statistics_Record[] sr = new Statistics_Record[vecSum.size()];
    vecSum.copyInto(sr);
    return sr;
  }

  /**
  * Outputs the statistics for the selected entity
  */
  private void sd_handleContent(final IntermediateModuleData imd) {
    try {
      String[] strStatFiles = sd_collectStatFiles(imd,strURLPath);
      Statistics_Record[] srSum = sd_cumulateStatFiles(strStatFiles,strURLPath);
      sd_outputStatistics(strStatFiles,srSum);
    } catch(IOException e) {
      pw.println("Error processing statistics: "+e.toString());
      super.logContext.write("? Error processing statistics",e);
    }
  }

  /**
  * Outputs the range of strStatFiles and the cumulated contents of srSum
  */
  private void sd_outputStatistics(final String[] strStatFiles,final Statistics_Record[] srSum) {
    // srSum is non-empty only when files were found, so indexing strStatFiles below is in range.
    if(srSum==null || srSum.length==0)return;

    pw.println("Statistics from "+strStatFiles[0]+" to "+strStatFiles[strStatFiles.length-1]);
    pw.print("<pre>");
    for(int i=0;i<srSum.length;i++) {
      // Set detail Level
      srSum[i].setDetailLevel(1);
      srSum[i].export_text(pw);
      pw.print("<hr>");
    }
    pw.print("</pre>");
  }

  /**
  * Adds the response to the host's and to the global statistics
  */
  public void statAdd(final Http_Request httpREQ,final IntermediateModuleData imd,final Http_Response httpRES) {
    // A host with create_statistics off is also left out of the global statistics.
    if(imd.iniVHOST.getPropertyBoolean(super.MOD_NAME,"create_statistics",true)==false)return;

    getStatisticRecord(imd.iniVHOST.getFileName(),imd).addResponse(httpREQ,imd,httpRES);
    // Also statistics on a global level
    getStatisticRecord("@globalstatistics@",null).addResponse(httpREQ,imd,httpRES);
  }
}
