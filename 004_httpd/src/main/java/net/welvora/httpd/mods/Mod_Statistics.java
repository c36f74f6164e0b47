/*
 * Collects response statistics per virtual host and for the whole server, and saves them to daily
 * checkpoint files. statAdd adds each response to two records, one keyed by the vhost ini file
 * name and one under a fixed global key. getStatisticRecord creates each record on first use and
 * reloads today's checkpoint file if one exists. All records live in a static table shared by
 * every instance. The static dumpCheckpoints writes each record to a binary and a text file, and
 * clears the records when the day has changed. The request and response hooks do no work.
 */
package net.welvora.httpd.mods;

import de.norvania.util.HelperDT;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.Statistics;
import net.welvora.httpd.util.Statistics_Record;

public class
Mod_Statistics
	extends Mod_Base
{

  private static Hashtable hshVHosts = new Hashtable();
  /**
   * Time of the last checkpoint save; 0 means none yet, and the first dumpCheckpoints call only
   * records the time.
   */
  private static long lngCPLastSaved = 0;

  private static Configuration cnfStatic = null;

  public Mod_Statistics(Configuration cnfConfig, LogContext logContext) {
    super(cnfConfig, logContext);
    // Assigns the static config, so the most recently constructed instance decides what
    // dumpCheckpoints reads; before any construction, dumpCheckpoints does nothing.
    this.cnfStatic = cnfConfig;
  }

  public static final synchronized void dumpCheckpoints(long lngSaveInterval, LogContext logContext) {
    if (cnfStatic == null) return;
    if (cnfStatic.blnEmbeddedMode) return; // [embedded mode] no stats for embedded httpds

    long lngTime = TimeFactory.getTime();
    if (lngCPLastSaved == 0) { lngCPLastSaved = lngTime; return; }

    String strCurrentCP_File = HelperDT.getYYYMMDD(new Date(lngTime));
    String strCPLastSaved = HelperDT.getYYYMMDD(new Date(lngCPLastSaved));
    boolean blnDateChange  = ! strCurrentCP_File.equals( strCPLastSaved );

    // Saves only when the interval has passed or the day has changed. Example: interval 600000 ms,
    // last save 10:00, now 10:05 on the same day returns; at 10:10 it saves. An interval of 0
    // saves only on a day change.
    if (((lngTime - lngCPLastSaved) < lngSaveInterval || lngSaveInterval == 0)
    && blnDateChange == false) return;
    // strCPLastSaved was computed from the old save time, so the files below carry the previous
    // save's day. A save at 00:05 after a save at 23:55 writes the older day's files and then
    // resets.
    lngCPLastSaved = lngTime;

    PrintWriter pw = null;

    Statistics[] stats = getStatistics();
    logContext.write("D Dumping statistic checkpoints, "+stats.length+" hosts");
    for (int i = 0; i < stats.length; i++) {
      try {
        Statistics sr = stats[i];
        new File(sr.getCheckpointPath()).mkdirs();
        // pw is reused: the .chk writer is closed explicitly, and the finally block closes the
        // .txt writer or whichever writer was open when an error struck. An error skips only that
        // host.
        pw = new PrintWriter(new FileWriter(new File(sr.getCheckpointPath(), strCPLastSaved+".chk")));
        sr.export_binary(pw);
        Helper.close(pw);
        pw = new PrintWriter(new FileWriter(new File(sr.getCheckpointPath(), strCPLastSaved+".txt")));
        sr.export_text(pw);

        // clean up statistics if there is a new day
        if (blnDateChange) sr.reset();

      } catch (Throwable t) {
        logContext.write("? Error dumping checkpoint "+strCPLastSaved, t);
      } finally {
        Helper.close(pw);
      }
    }
  }

  private final Statistics getStatisticRecord(String strKey, IntermediateModuleData imd) {

    // Records are cached after the first lookup, so the checkpoint directory and the initial load
    // are settled once per key.
    Statistics sr = (Statistics) hshVHosts.get(strKey);
    if (sr != null) return sr;

    String strCP_Dir = null;

    // global statistics use the server checkpoint dir, vhosts their own one
    if (strKey.equals("@globalstatistics@")) {
      strCP_Dir = Helper.pathFixup(cnfConfig.strServerCheckpointDir, File.separator);
      sr = new GlobalStatistics_Record();
    }

    if (strCP_Dir == null) {
      // The vhost directory comes from the vhost ini (default "statistics") and is resolved under
      // the vhost's config directory. statAdd passes a null imd for the global key; that branch
      // fills strCP_Dir first, so this branch is skipped.
      strCP_Dir = imd.iniVHOST.getPropertyString(MOD_NAME, "checkpoint_dir", "statistics");

      strCP_Dir = Helper.pathFixup(imd.strConfigDir+File.separator+strCP_Dir, File.separator);
      sr = new Statistics_Record();
    }

    // load checkpoint record, if not loaded already
    String strCP_File = HelperDT.getYYYMMDD(new Date(TimeFactory.getTime()))+".chk";
    // Only the checkpoint named after today's date is reloaded, so a record first created on a new
    // day starts empty.
    File flCP = new File(strCP_Dir, strCP_File);
    // Files of 0 or 1 bytes are treated as having no data. A failed import is logged, and the
    // record is still registered with whatever it holds.
    if (flCP.exists() == true && flCP.length() > 1) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(flCP));
        sr.import_binary(br);

      } catch (Throwable e) {
        logContext.write("? Error loading checkpointfile "+flCP.getPath(),e);
      } finally {
        Helper.close(br);
      }
    }

    sr.setCheckpointPath(strCP_Dir);
    hshVHosts.put(strKey, sr);
    return sr;
  }

  public static final Statistics[] getStatistics() {
    // Returns a snapshot array of the current records; records added afterwards are not in it.
    Statistics[] stats = new Statistics[hshVHosts.size()];
    int i = 0;
    for (Enumeration e = hshVHosts.elements(); e.hasMoreElements(); ) {
      stats[i++] = (Statistics) e.nextElement();
    }
    return stats;
  }

  public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    return false;
  }

  public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    return false;
  }

  public void statAdd(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    if (imd.iniVHOST.getPropertyBoolean(MOD_NAME, "create_statistics", true) == false) return;
    // Each response is counted twice, once for its vhost and once in the global record; a vhost
    // that sets create_statistics to false is left out of both.
    getStatisticRecord(imd.iniVHOST.getFileName(),imd).addResponse(httpREQ, imd, httpRES);
    getStatisticRecord("@globalstatistics@",null).addResponse(httpREQ, imd, httpRES);
  }

}
