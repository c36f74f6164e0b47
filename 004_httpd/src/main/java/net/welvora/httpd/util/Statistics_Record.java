package net.welvora.httpd.util;

import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Collects accesses and transferred bytes for ALL requests to the server
 * since last reset, by URL, by host and by hour of the day.
 */
public class Statistics_Record
  extends Statistics
{
  /**
   * The collected responses. Key: (URL+"\0x0"+response code).
   * Data: The Statistics_byURL objects.
   */
  private Hashtable hshResponses=new Hashtable ();



  /**
   * The collected hosts accessed. Key: the requested vhost.
   * Data: The Statistics_byHOST objects.
   */
  private Hashtable hshHosts=new Hashtable ();



  /**
   * Server_Names of the first encountered vhost.
   * For statistics merging, we assume that all configured VHosts will be
   * encountered by normal usage patterns.
   */
  private String[] strHosts=null;



  /**
   * Collects the number all previous requests of certain hours of the day.
   */
  private int[]    intHourRequest=new int[24];



  /**
   * Collects the number of all previous bytes transferred in a certain hour
   * of the day.
   */
  private long[]   lngHourBytes=new long[24];



  /**
   * The tables start empty, the 24 hour buckets start at zero, and strHosts stays null until the
   * first response.
   */
  public Statistics_Record()
  {
  }

  /* (non-Javadoc)
   * @see net.welvora.httpd.util.Statistics#addResponse(net.welvora.httpd.request.Http_Request, net.welvora.httpd.mods.IntermediateModuleData, net.welvora.httpd.response.Http_Response)
   */
  public void addResponse(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
  {
    // The hour bucket (0 to 23) comes from TimeFactory time in the JVM's default time zone.
    Calendar cal=Calendar.getInstance ();
    cal.setTime (new Date (TimeFactory.getTime ()));
    int intHour=cal.get (Calendar.HOUR_OF_DAY);

    // Server names are read only once, from the vhost of the first response recorded.
    if (strHosts==null)
    {
      strHosts=imd.iniVHOST.getPropertiesString ("VHOST","server_name");
    }

    // hosts
    synchronized (hshHosts)
    {
      Statistics_byHOST statHOST=(Statistics_byHOST)hshHosts.get (httpREQ.strVHost);
      if (statHOST==null)
      {
        statHOST=new Statistics_byHOST ();
        statHOST.strHost=httpREQ.strVHost;
        hshHosts.put (httpREQ.strVHost,statHOST);
      }

      // Every request counts as an access. Zero or negative byte counts are never added to the
      // totals.
      statHOST.intAccess++;
      if (httpRES.lngTransferredBytes>0)
      {
        statHOST.lngBytes+=httpRES.lngTransferredBytes;
      }
    }


    // hours
    intHourRequest[intHour]++;
    if (httpRES.lngTransferredBytes>0)
    {
      lngHourBytes[intHour]+=httpRES.lngTransferredBytes;
    }


    // responses
    synchronized (hshResponses)
    {
      // The literal "\0x0" is a NUL char followed by "x0", not a hex escape. import_binary builds
      // the same key, and both must stay identical.
      String strKey=httpREQ.strURL+"\0x0"+httpRES.intStatusCode;  // one entry for each URL and response code
      Statistics_byURL statURL=(Statistics_byURL)hshResponses.get (strKey);
      if (statURL==null)
      {
        statURL=new Statistics_byURL ();
        statURL.strURL=httpREQ.strURL;
        statURL.intResponseCode=httpRES.intStatusCode;
        hshResponses.put (strKey,statURL);
      }

      statURL.intAccess++;
      if (httpRES.lngTransferredBytes>0)
      {
        statURL.lngBytes+=httpRES.lngTransferredBytes;
      }
    }
  } // addResponse


  /* (non-Javadoc)
   * @see net.welvora.httpd.util.Statistics#export_binary(java.io.PrintWriter)
   */
  public void export_binary (PrintWriter pw)
  {
    // (created) version
    pw.println ("cp100");

    // (written) version
    pw.println (0);


    // the responses
    pw.println (hshResponses.size ());
    // Each record line is its toString form. The count printed before the records lets
    // import_binary read exactly that many lines.
    Enumeration e=hshResponses.elements ();
    while (e.hasMoreElements ())
    {
      Statistics_byURL stat=(Statistics_byURL)e.nextElement ();
      pw.println (stat.toString ());
    }


    // the hosts
    pw.println (hshHosts.size ());
    Enumeration e1=hshHosts.elements ();
    while (e1.hasMoreElements ())
    {
      Statistics_byHOST stat=(Statistics_byHOST)e1.nextElement ();
      pw.println (stat.toString ());
    }

    // the hour requests
    for (int i=0;i<intHourRequest.length;i++)
    {
      // Each of the 24 values is followed by a comma. The tokenizer in import_binary ignores the
      // empty token after the last comma.
      pw.print (intHourRequest[i]);
      pw.print (",");
    }
    pw.println ();

    // the hour bytes
    for (int i=0;i<lngHourBytes.length;i++)
    {
      pw.print (lngHourBytes[i]);
      pw.print (",");
    }
    pw.println ();

    // flush
    pw.flush ();
  } // export_binary



  /* (non-Javadoc)
   * @see net.welvora.httpd.util.Statistics#export_text(java.io.PrintWriter)
   */
  public void export_text (PrintWriter pw)
  {
    // Grouping follows the default locale. In English, 1234567 prints as "1,234,567".
    NumberFormat nf=NumberFormat.getInstance ();
    nf.setGroupingUsed (true);


    // Server_Names are static
    pw.print ("VHosts covered: ");
    if (strHosts!=null)
    {
      for (int i=0;i<strHosts.length;i++)
      {
        pw.print (strHosts[i]);
        pw.print (" ");
      }
      pw.println ();
    }

    // Hosts
    pw.println ("VHost Accesses Bytes");
    pw.println ("-----------------------------------------------------------------------------");
    Enumeration e1=hshHosts.elements ();
    while (e1.hasMoreElements ())
    {
      Statistics_byHOST stat=(Statistics_byHOST)e1.nextElement ();
      pw.println (stat.strHost+" "+nf.format (stat.intAccess)+" "+nf.format (stat.lngBytes));
    }


    // hours
    if (getDetailLevel ()>Statistics.DETAILLEVEL_MIN)
    {
      pw.println ("");
      pw.println ("Hour / Acesses / Bytes");
      pw.println ("----------------------");
      for (int i=0;i<intHourRequest.length;i++)
      {
        pw.print (HelperFormat.rset (i,2,'0'));
        pw.print (": ");
        pw.print (nf.format (intHourRequest[i]));
        pw.print (" / ");
        pw.print (nf.format (lngHourBytes[i]));
        pw.println ();
      }
      pw.println ("-----------------------------------------------------------------------------");
    }




    // The URL table and totals appear only above DETAILLEVEL_MED. Totals are summed in long, so
    // int access counts cannot overflow them.
    if (getDetailLevel ()>Statistics.DETAILLEVEL_MED)
    {
      long lngRequests=0;
      long lngBytes=0;

      // Responses
      pw.println ("");
      pw.println ("URL Response_Code Accesses Bytes");
      pw.println ("-----------------------------------------------------------------------------");
      Enumeration e=hshResponses.elements ();
      while (e.hasMoreElements ())
      {
        Statistics_byURL stat=(Statistics_byURL)e.nextElement ();
        pw.println (stat.strURL+" "+stat.intResponseCode+" "+nf.format (stat.intAccess)+" "+nf.format (stat.lngBytes));
        lngRequests+=stat.intAccess;
        lngBytes+=stat.lngBytes;
      }
      pw.println ("-----------------------------------------------------------------------------");
      pw.println ("Requests served  : "+nf.format (lngRequests));
      pw.println ("Body Bytes served: "+HelperFormat.formatMemoryString (lngBytes));
    }

    pw.flush ();
  } // export_text



  /* (non-Javadoc)
   * @see net.welvora.httpd.util.Statistics#import_binary(java.io.BufferedReader)
   */
  public void import_binary (BufferedReader br) throws IOException
  {
    // created version
    br.readLine ();

    // written version
    br.readLine ();

    // responses
    hshResponses=new Hashtable ();
    // The two version lines are read and ignored. Each table is replaced when its section starts,
    // so a failure part way leaves earlier sections already replaced. strHosts is not part of the
    // format.
    int intURL=Integer.parseInt (br.readLine ());
    for (int i=0;i<intURL;i++)
    {
      Statistics_byURL stat=new Statistics_byURL (br.readLine ());
      String strKey=stat.strURL+"\0x0"+stat.intResponseCode;  // one entry for each URL and response code
      hshResponses.put (strKey,stat);
    }

    // hosts
    hshHosts=new Hashtable ();
    int intHOST=Integer.parseInt (br.readLine ());
    for (int i=0;i<intHOST;i++)
    {
      Statistics_byHOST stat=new Statistics_byHOST (br.readLine ());
      hshHosts.put (stat.strHost,stat);
    }

    // hours
    StringTokenizer strtAccess=new StringTokenizer (br.readLine (),",");
    // Exactly 24 tokens are expected. A shorter line throws NoSuchElementException.
    for (int i=0;i<intHourRequest.length;i++)
    {
      intHourRequest[i]=Integer.parseInt (strtAccess.nextToken ());
    }
    StringTokenizer strtBytes=new StringTokenizer (br.readLine (),",");
    for (int i=0;i<lngHourBytes.length;i++)
    {
      lngHourBytes[i]=Long.parseLong (strtBytes.nextToken ());
    }
  } // import_binary



  /* (non-Javadoc)
   * @see net.welvora.httpd.util.Statistics#reset()
   */
  public void reset ()
  {
    // The vhost names and the detail level survive a reset.
    hshResponses.clear ();
    hshHosts.clear ();
    intHourRequest=new int[intHourRequest.length];
    lngHourBytes=new long[lngHourBytes.length];
  }
}
