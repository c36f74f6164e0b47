package net.welvora.httpd.util;

import java.util.StringTokenizer;

/**
 * Statistics data for one URL and response code, serializable to a single line.
 */
final public class Statistics_byURL
{
  /** The requested URL. */
  String            strURL           = "";


  /** The returned response code to the client. */
  int               intResponseCode  = 0;


  /** Number of accesses so far. */
  int               intAccess        = 0;


  /** Number of bytes served so far. */
  long              lngBytes         = 0;


  /** Separator for data_export/data_import */
  private static final char SEP = 0x0;

  /**
    * Creates a new Statistics_byURL object.
    */
  public Statistics_byURL()
  {
    // nothing to do
  } // Constructor



  /**
    * Creates a new Statistics_byURL object with valid content.
    * @param strLine as exported by export_binary
    */
  public Statistics_byURL(String strLine)
  {
    data_import(strLine);
  } // Constructor


  /**
   * See export_binary
   */
  private String data_export()
  {
    // Layout: URL NUL code NUL accesses NUL bytes NUL, with a trailing NUL.
    StringBuffer strb = new StringBuffer();
    strb.append(strURL);
    strb.append(SEP);
    strb.append(intResponseCode);
    strb.append(SEP);
    strb.append(intAccess);
    strb.append(SEP);
    strb.append(lngBytes);
    strb.append(SEP);
    return strb.toString();
  } // data_export



  /**
   * See import_binary
   * @param strLine the line with the object data
   */
  private void data_import(String strLine)
  {
    // All four fields are required. A missing one throws NoSuchElementException, and a non-numeric
    // one throws NumberFormatException.
    StringTokenizer strt = new StringTokenizer(strLine,String.valueOf(SEP));
    strURL = strt.nextToken();
    intResponseCode = Integer.parseInt(strt.nextToken());
    intAccess = Integer.parseInt(strt.nextToken());
    lngBytes = Long.parseLong(strt.nextToken());
  } // data_import


  
  /**
   * This is the line format written by Statistics_Record.export_binary. It must stay in step with
   * data_import.
   */
  public String toString()
  {
    return this.data_export();
  }
  

}
