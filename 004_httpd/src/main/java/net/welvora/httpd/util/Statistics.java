package net.welvora.httpd.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Abstract class to update server usage statistics.
 * Please keep implementations thread safe in any case.
 */
public abstract class Statistics
{
  /**
   * The path where to store this objects checkpoint files, if it uses checpoints.
   * Default: null
   */
  private String          strCP_Path       = null;


  /** Minimal level of detail in exports. */
  public static final int DETAILLEVEL_MIN  = 0;


  /** Medium level of detail in exports. */
  public static final int DETAILLEVEL_MED  = 1;


  /** Highest level of detail in exports. */
  public static final int DETAILLEVEL_MAX  = 2;


  /**
   * The detail level of export_text (in logfiles, for example). Should be one of
   * DETAILLEVEL_MAX, DETAILLEVEL_MED, or DETAILLEVEL_MIN.
   * Default: DETAILLEVEL_MAX
   */
  private int             intDetailLevel   = DETAILLEVEL_MAX;

  /**
   * Special identifier in Statistics.
   */
  public static final String GLOBALSTATISTICSKEY = "@globalstatistics@";

  /**
   * Subclasses start with a null checkpoint path and detail level DETAILLEVEL_MAX.
   */
  public Statistics()
  {
    super();
  }

  /**
   * Add a created page to the statistics.
   * @param httpREQ contains request data
   * @param imd contains further request data
   * @param httpRES contains response data
   */
  public abstract void addResponse(Http_Request httpREQ, IntermediateModuleData imd,Http_Response httpRES);



  /**
   * Export the statistics in binary format, so that it is able to import it
   * with import_binary.
   * This function shall not contain infrequent or extrordinary data like request
   * times or similar. Further it must contain absolute values only for data that
   * shall remain significant after a reset of the copied data (export/reset).
   * @see #import_binary
   */
  public abstract void export_binary (PrintWriter pw);



  /**
   * Export a human readable formated text version of the statistics.
   */
  public abstract void export_text (PrintWriter pw);



  /**
   * Return a path where to store checkpoint files.
   */
  public String getCheckpointPath ()
  {
    // This is null unless setCheckpointPath was called.
    return strCP_Path;
  }



  /**
   * Return the detail level of export_text.
   */
  public int getDetailLevel ()
  {
    return intDetailLevel;
  }



  /**
   * Import an export_binary output.
   * @param br the opened reader, that contains the output of export_binary
   * @exception java.io.IOException if there is a problem reading the stream
   */
  public abstract void import_binary (BufferedReader br) throws IOException;



  /**
   * Reset the statistics data so that any measurements will start with the
   * current call. If required by the interface, even the time, since that the
   * monitoring has started, will reseted.
   */
  public abstract void reset ();



  /**
   * See getCheckpointPath.
   */
  public void setCheckpointPath (String strPath)
  {
    // Stored as given. Null means no checkpoint path.
    strCP_Path = strPath;
  }



  /**
   * See getDetailLevel.
   */
  public void setDetailLevel (int intLevel)
  {
    // The value is not checked against the constants. Statistics_Record compares it with '>', so
    // anything above DETAILLEVEL_MED acts as the maximum and anything up to DETAILLEVEL_MIN as the
    // minimum.
    intDetailLevel = intLevel;
  }


}
