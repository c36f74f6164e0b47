package net.welvora.httpd.util;

import java.util.StringTokenizer;

/**
 * Statistics data for one host, serializable to a single line.
 */
public final class Statistics_byHOST
{
  /** Requested Host. */
  String   strHost      = "";
  
  /** Number of accesses so far. */
  int      intAccess    = 0;
  
  /** Number of bytes served so far. */
  long     lngBytes     = 0;


  /** Separator for data_export/data_import */
  private static final char SEP = 0x0;

  /**
    * Default Constructor.
    */
  public Statistics_byHOST()
  {
    // nothing to do
  } // Constructor



  /**
    * Creates a new Statistics_byHOST object with valid content.
    * @param strLine as exported by export_binary
    */
  public Statistics_byHOST(String strLine)
  {
    // Fields missing from strLine keep their defaults: "" and 0.
    data_import(strLine);
  } // Constructor


  /**
   * See export_binary
   */
  private String data_export()
  {
    // Layout: host NUL accesses NUL bytes NUL, with a trailing NUL. A host containing NUL would
    // split wrongly on import.
    StringBuffer strb = new StringBuffer();
    strb.append(strHost);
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
    // StringTokenizer skips empty tokens. Without the leading-NUL check, an empty host would shift
    // the access count into strHost.
    StringTokenizer strt = new StringTokenizer(strLine,String.valueOf(SEP));
    
    if ( strLine.length() > 0 && strLine.charAt(0) == SEP )
    {
      strHost = "";
    }
    else if ( strt.hasMoreTokens() )
    {
      strHost = strt.nextToken();
    }

    if ( strt.hasMoreTokens() )
    {
      intAccess = Integer.parseInt(strt.nextToken());
    }
    
    if ( strt.hasMoreTokens() )
    {
      lngBytes = Long.parseLong(strt.nextToken());
    }
  } // data_import



  /**
   * This is the line format written by export_binary and read by data_import. Changing it changes
   * the checkpoint format.
   */
  public String toString()
  {
    return this.data_export();
  }
}
