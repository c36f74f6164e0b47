package net.welvora.httpd.mods;

import de.norvania.io.CRLFInputStream;
import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.ByteString;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperHTML;
import de.norvania.util.KeyData;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.main.Httpd_Container;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;

/**
 * this class implements server side includes
 */
public class Mod_SSI extends Mod_CGI {

  // ===== constants =====
  /**
   * identifies the start of a directive
   */
  private static final String SSI_START = "<!--";

  /**
   * ...and the end
   */
  private static final String SSI_STOP = "-->";


  // ===== members =====
  /**
   * hashtable in which all varaibles are stored
   */
  private Hashtable hshENV = null;

  /**
   * current depth of recursion
   */
  private int intSSIRecursion = 0;

  /**
   * the request being processed
   */
  private Http_Request reqCGI = null;

  /**
   * module data
   */
  private IntermediateModuleData imdCGI = null;

  /**
   * lock guarding access to the page counter file
   */
  private static final Object objAccessCounterLock = new Object();


  /**
   * constructor takes parameters required by Mod_Base
   */
  public Mod_SSI(Configuration cnfConfig, LogContext logContext) {
    super(cnfConfig, logContext);
  } //end constructor


  /**
   * OUR implementation of handling an output streamed HTTP-response.
   *
   * @param crlfisCGI the stream to read from
   * @param lngBytes the number of bytes to read or -1 if we can't get the
   *        length in advance
   * @param httpREQ the request object
   * @param imd our module data
   * @param httpRES used to send data back to client
   * @throws IOException thrown if an I/O error occurs
   */
  protected void handleStreamResponse(CRLFInputStream crlfisCGI, long lngBytes, Http_Request httpREQ,
                                      IntermediateModuleData imd, Http_Response httpRES) throws IOException {
    long lngDataLength = lngBytes;
    // A negative length means unknown. Reading then runs until end of stream, capped at
    // Integer.MAX_VALUE bytes.
    if (lngDataLength < 0) {
      //no length given, read until end of stream
      lngDataLength = Integer.MAX_VALUE;
    }
    //We need an output buffer since we may have to parse the output. So we create a
    //buffer of reasonable yet limited size.
    byte[] buffer = new byte[Math.min(cnfConfig.intStreamBufferSize, (int) lngDataLength)];
    int i = 0;

    logContext.write("C Reading SSI-CGI output");
    while (lngDataLength > 0) {
      if (lngDataLength >= buffer.length) {
        i = crlfisCGI.read(buffer, 0, buffer.length);
      } else {
        i = crlfisCGI.read(buffer, 0, (int) lngDataLength);
      }
      if (i == -1) {
        break;
      }
      httpRES.osResponse.write(buffer, 0, i);
      lngDataLength -= i;
    } //while
    // The cast holds only because the caller always supplies a ByteArrayOutputStream.
    logContext.write("C Got " + ((ByteArrayOutputStream) httpRES.osResponse).size() + " bytes");
  } //end handleStreamResponse


  /**
   * helper method to fix up a pathname used as the argument to the "include" set of SSI-directives...
   *
   * @param strMode include mode, either "virtual" or "file." CASE IS IGNORED!
   * @param strFile filename to use
   * @return the full path to file in question
   */
  private final String help_filepath(String strMode, String strFile) {
    if (strMode.equalsIgnoreCase("file")) {
      return Helper.pathFixup(strFile, File.separator);
    } //for "file"

    // A "virtual" path is resolved against DOCUMENT_ROOT, while a "file" path is used as given.
    // Any other mode throws and ends up as the error marker.
    if (strMode.equalsIgnoreCase("virtual")) {
      String strRoot = (String) hshENV.get("DOCUMENT_ROOT");
      return Helper.pathFixup(strRoot + File.separator + strFile, File.separator);
    } //for "virtual"

    throw new RuntimeException("help_filepath: " + strMode + " is an unknown mode to me");
  } //end help_filepath


  /**
   * helper method that increments a page counter for a given URL and returns that new value
   *
   * @param strInput page to count
   * @return new counter as a string representation
   */
  private String help_increment(String strInput) {
    // URLs are lowercased before lookup and storage, so "/A.shtml" and "/a.shtml" share one
    // counter.
    String strURL = strInput.toLowerCase();

    RandomAccessFile raf = null;
    // The lock is static, so all instances in this JVM serialize the read-modify-write of the
    // counter file. Without it two pages could read the same count and one increment would be
    // lost.
    synchronized (objAccessCounterLock) {
      try {
        File fl = new File(imdCGI.strHTDOCS, "pagecounter.dat");
        raf = new RandomAccessFile(fl, "rw");
        //number of fixed-size records in the file
        long lngRecordFound = -1;
        // Each record is a fixed 261 bytes: a 10-char counter, a 250-char URL and a newline.
        // Record 3 therefore starts at 3 * 261 = 783, and a file of 1044 bytes holds 4 records.
        long lngRecords = raf.length() / 261;
        int intAccess = 0;
        for (int i = 0; i < lngRecords; i++) {
          //record layout: [10 chars counter][250 chars URL]\n
          raf.seek(i * 261L);
          String strLine = raf.readLine();
          String strAccess = strLine.substring(0, 10).trim();
          String strFile = strLine.substring(10, 260).trim();
          if (strFile.equals(strURL)) {
            lngRecordFound = i * 261L;
            intAccess = Integer.parseInt(strAccess);
            break;
          }
        } //for

        //update counter or insert if newly requested
        if (lngRecordFound == -1) {
          //not found, so add it
          lngRecordFound = raf.length();
        }
        //found it (or made it to be found)
        intAccess++;
        // The counter is right-aligned in 10 chars and the URL padded to 250. This keeps a
        // rewritten or appended record at the 261-byte stride that the scan above relies on.
        String strAccess = HelperFormat.rset(intAccess, 10, ' ');
        String strFile = HelperFormat.lset(strURL, 250, ' ');
        raf.seek(lngRecordFound);
        raf.writeBytes(strAccess + strFile + "\n");

        return String.valueOf(intAccess);
      } //try
      catch (IOException ioe) {
        logContext.write("? Error in help_increment(" + strURL + "):" + ioe.toString());
        // On an I/O error the page shows an empty counter, not the error marker.
        return "";
      } //catch
      finally {
        Helper.close(raf);
      } //finally
    } //sync
  } //end help_increment


  /**
   * format the byte count of a file according to the current setting of this modules "sizefmt" parameter AT PROCESSING TIME!
   *
   * @param lngValue the byte count
   * @return the converted value
   */
  private final String help_sizefmt(long lngValue) {
    String strFmt = (String) hshENV.get("sizefmt");
    // sizefmt is read on every call, so a "#config sizefmt" affects only later directives.
    if (strFmt.equalsIgnoreCase("bytes")) {
      return String.valueOf(lngValue);
    }
    if (strFmt.equalsIgnoreCase("abbrev")) {
      return HelperFormat.formatMemoryString(lngValue);
    }
    throw new RuntimeException("help_sizefmt: " + strFmt + " is an unknown format to me");
  } //end help_sizefmt


  /**
   * format the date+time of a file according to the current setting of this modules "timefmt" parameter AT PROCESSING TIME!
   *
   * <br>We use lowercase or uppercase letters to denote variants of a specifier, e.g. "%A" and "%a" yield to day names
   * with and without abbreviation. Here's a list of all the patterns:<br>
   * <pre>
   * code    action            example
   * &nbsp;
   * A       long weekday      Monday        Sunday ...
   * a       short weekday     Mon           Sun ...
   * B       long month        January       December ...
   * b       short month       Jan           Dec ...
   * d       day of month      01            31 ...
   * e       day of month      1             31 ...
   * H       hour - 24h        00            23 ...
   * I       hour - 12h        01            12 ...
   * m       month             01            12 ...
   * M       minute            00            59 ...
   * p       AM/PM indicator   AM            PM
   * S       second            00            59 ...
   * w       short weekday     Mon           Sun ...
   * Y       year              1999
   * y       year              99
   * Z       timezone name     MST
   * &nbsp;
   * a trailing % is output directly, unknown specifiers are dropped.
   * any other char is output directly.
   * </pre>
   *
   * @param lngTime the timestamp to convert
   * @return the converted value
   */
  private final String help_timefmt(long lngTime) {
    String strFmt = (String) hshENV.get("timefmt");
    StringBuffer strbJFmt = new StringBuffer(25);
    char ch;
    boolean blnLiteral = false; //literal text stands in one quoted run
    // Translates the %-pattern into a SimpleDateFormat pattern. Every literal run is wrapped in
    // one pair of quotes and a quote char is doubled. The default "%d.%m.%Y, %H:%M" becomes
    // "dd'.'MM'.'yyyy', 'HH':'mm".
    for (int i = 0; i < strFmt.length(); i++) {
      ch = strFmt.charAt(i);
      if (ch != '%') { //normal char follows
        String strLiteral = (ch == '\'') ? "''" : String.valueOf(ch);
        if (blnLiteral) {
          // A literal following another literal goes just before the closing quote of the current
          // run, so ", " yields "', '" rather than "','' '".
          strbJFmt.insert(strbJFmt.length() - 1, strLiteral);
        } else {
          strbJFmt.append('\'').append(strLiteral).append('\'');
        }
        blnLiteral = true;
        continue; //for
      } //normal char
      // A % code ends the quoted run, so the next literal opens a new one.
      blnLiteral = false;

      //control sequence follows
      if (i == strFmt.length() - 1) {
        //error, %-sign is last char in original pattern
        strbJFmt.append(ch);
        continue; //for
      } //...is last

      i++; //skip the %-sign
      ch = strFmt.charAt(i);
      // There is no default case, so an unknown specifier like "%q" adds nothing to the pattern.
      switch (ch) {
      case 'A':
        strbJFmt.append("EEEE");
        break;

      case 'a':
        strbJFmt.append("EEE");
        break;

      case 'B':
        strbJFmt.append("MMMM");
        break;

      case 'b':
        strbJFmt.append("MMM");
        break;

      case 'd':
        strbJFmt.append("dd");
        break;

      case 'e':
        strbJFmt.append("d");
        break;

      case 'H':
        strbJFmt.append("HH");
        break;

      case 'I':
        strbJFmt.append("hh");
        break;

      case 'm':
        strbJFmt.append("MM");
        break;

      case 'M':
        strbJFmt.append("mm");
        break;

      case 'p':
        strbJFmt.append("aa");
        break;

      case 'S':
        strbJFmt.append("ss");
        break;

      case 'w':
        strbJFmt.append("EE");
        break;

      case 'Y':
        strbJFmt.append("yyyy");
        break;

      case 'y':
        strbJFmt.append("yy");
        break;

      case 'Z':
        strbJFmt.append("zzz");
        break;
      } //switch
    } //for

    Locale locLocale = Locale.getDefault();
    String strLocale = (String) hshENV.get("locale");
    // Only a 5-char value such as "de_DE" selects a locale. The char at index 2 is not checked,
    // and any other length keeps the JVM default.
    if ((strLocale != null) && (strLocale.length() == 5)) {
      locLocale = new Locale(strLocale.substring(0, 2), strLocale.substring(3, 5));
    } //

    SimpleDateFormat sfmt = new SimpleDateFormat(strbJFmt.toString(), locLocale);
    return sfmt.format(new Date(lngTime));
  } //end help_timefmt


  /**
   * load the file into an internal buffer, feed this buffer to process(1)
   *
   * @param fl file to load
   * @param bytstrIn used as input in process1
   * @param bytstrOut used as output in process1
   */
  private final void process0(File fl, ByteString bytstrIn, ByteString bytstrOut) {
    //load file...
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(fl);
      byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
      int i = 0;
      while ((i = fis.read(buffer)) != -1) {
        bytstrIn.append(buffer, 0, i);
      } //while
    } //try
    catch (IOException ioe) {
      //process whatever could be read
    } //catch
    catch (Throwable t) { //host of runtime errors: IndexOutOfBounds, ...
      logContext.write(t);
      return;
    } //catch others
    finally {
      Helper.close(fis);
    } //finally

    process1(bytstrIn, bytstrOut);
  } //end process0


  /**
   * process the buffered input file, directive by directive<br>
   * we recurse here if we find text that looks like a directive.
   *
   * @param bytstrIn input buffer
   * @param bytstrOut output buffer
   */
  private final void process1(ByteString bytstrIn, ByteString bytstrOut) {
    // This caps nesting of #include at six levels, counting the page itself. Deeper input is
    // dropped silently, which also stops a file that includes itself.
    if (intSSIRecursion > 5) {
      //maximum recursion depth reached
      return;
    }
    intSSIRecursion++;

    int pp1 = 0, pp2 = 0, idx = 0;
    // After a directive, scanning resumes just past its "-->". The variable idx keeps the start of
    // text not yet copied.
    for (pp1 = 0; pp1 < bytstrIn.getLength(); pp1 = pp2 + SSI_STOP.length()) {
      idx = pp1;
      pp1 = bytstrIn.getIndexOf(SSI_START, pp1);
      if (pp1 == -1) {
        //no more directives ahead
        bytstrOut.append(bytstrIn.getSubstring(idx).toString());
        break; //for
      } //no more directives

      pp2 = bytstrIn.getIndexOf(SSI_STOP, pp1);
      // For an unterminated "<!--" nothing from idx onward is copied to the output.
      if (pp2 == -1) {
        //unexpected end of file
        break; //for
      } //unexp end

      //filter properly found, cut up the parts of the page
      //first part is just output
      bytstrOut.append(bytstrIn.getSubstring(idx, pp1).toString());

      //...second part is the directive which we process...
      String strSSI = bytstrIn.getSubstring(pp1 + SSI_START.length(), pp2).toString().trim();
      // The directive text is trimmed first, so "<!-- #echo ...-->" is still recognized. Other
      // comments are re-emitted with their inner whitespace trimmed.
      if (strSSI.startsWith("#")) {
        process2(strSSI, bytstrOut);
      } else {
        //comment or misc.
        //otherwise, pass it along
        bytstrOut.append(SSI_START + strSSI + SSI_STOP);
      } //non-directive
    } //for

    // The break paths above still reach this decrement, so the depth stays balanced for the next
    // directive.
    intSSIRecursion--;
  } //end process1


  /**
   * process a single directive
   *
   * @param strSSI directive to process
   * @param bytstrOut output buffer
   */
  private final void process2(String strSSI, ByteString bytstrOut) {
    //seperate SSI-element from attrbutes
    String strSSIElement = null;
    int pp1 = strSSI.indexOf(" ");
    if (pp1 != -1) {
      strSSIElement = strSSI.substring(0, pp1).trim().toLowerCase();
      strSSI = strSSI.substring(pp1).trim();
    } else {
      strSSIElement = strSSI.toLowerCase();
    }

    //now we've got the element in strSSIElement and as much of the
    //attributes left in strSSI

    //just to make the following parsing easier, we append a blank
    //so that the last character can enter "AttributeParse-Mode" as well
    strSSI = strSSI + " ";

    //the parsing...
    Vector vecValues = new Vector();
    StringBuffer strbAttrib = new StringBuffer();
    StringBuffer strbValue = new StringBuffer();
    boolean blnInAttrib = true;
    boolean blnInQuote = false;
    boolean blnEscaped = false;
    // Attribute names run up to "=". A value ends at an unquoted, unescaped blank. Quotes and
    // backslashes are dropped, and a backslash makes the next char literal. For example, var="A B"
    // gives the pair (var, "A B"). A trailing name with no "=" is never stored.
    for (int i = 0; i < strSSI.length(); i++) {
      char ch = strSSI.charAt(i);

      if (blnInAttrib) {
        if (ch == '=') {
          blnInAttrib = false;
        } else {
          strbAttrib.append(ch);
        }
      } //in attrib

      else { //in value
          if (ch == '\\') {
            blnEscaped = true;
          } else if (ch == '\"' && !blnEscaped) {
            blnInQuote = !blnInQuote;
          } else if (ch == ' ' && !blnInQuote && !blnEscaped) {
            blnInAttrib = true;
            KeyData kd = new KeyData(strbAttrib.toString().toLowerCase(), strbValue.toString());
            vecValues.addElement(kd);
            strbAttrib.setLength(0);
            strbValue.setLength(0);
          } else {
            blnEscaped = false;
            strbValue.append(ch);
          }
      } //else in value
    } //for

    //now process the directive
    try {
      // Any failure in a directive, such as an unknown mode, format or command, is written as the
      // errmsg marker in place of that directive. The rest of the page still renders.
      process3(strSSIElement, bytstrOut, vecValues);
    } //try
    catch (Throwable t) { //errors like IllegalArgumentException for SimpleDateFormat
      ssi_error(bytstrOut);
      logContext.write("? Error executing " + strSSIElement + ": " + t.toString());
    } //catch runtime errors
  } //end process2


  /**
   * determine which SSI-element we are dealing with and fork away to the method that handles it
   *
   * @param strSSIName name of the SSI-element
   * @param bytstrOut output buffer
   * @param vecValues parsed attributes of the directive
   */
  private final void process3(String strSSIName, ByteString bytstrOut, Vector vecValues) {
    String strElement = strSSIName.toLowerCase();
    if (strElement.equals("#error")) {
      ssi_error(bytstrOut);
      return;
    }
    if (strElement.equals("#config")) {
      ssi_config(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#echo")) {
      ssi_echo(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#fsize")) {
      ssi_fsize(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#flastmod")) {
      ssi_flastmod(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#include")) {
      ssi_include(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#set")) {
      ssi_set(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#exec")) {
      ssi_exec(bytstrOut, vecValues);
      return;
    }
    if (strElement.equals("#statistics")) {
      ssi_statistics(bytstrOut, vecValues);
      return;
    }
    throw new RuntimeException("Unknown SSI command");
  } //end process3


  /**
   * process main input. Request should be for a file whose name contains
   * any of the patterns listed in
   * the "ssi_pattern" parameter AND "ssi_allowed" should not be set to "no"
   * <br>{@inheritDoc}
   */
  public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    //SSI may be disabled for this virtual host
    boolean bln = imd.iniVHOST.getPropertyBoolean(MOD_NAME, "ssi_allowed", true);
    if (bln == false) {
      return false;
    }

    //is this a request for a filetype we might parse
    String[] strPATTERN = imd.iniVHOST.getPropertyStringAsArray(MOD_NAME, "ssi_pattern", new String[] {".shtml"});

    //now search for occurence of ANY of these patterns
    int intPP = -1;
    // Only the file name after the last separator is matched against the patterns, so a directory
    // named "x.shtml" does not qualify.
    String strFile = imd.strFileToServe;
    intPP = strFile.lastIndexOf(File.separator);
    if (intPP != -1) {
      strFile = strFile.substring(intPP + 1); //intPP is index of slash, want char after that!
    } //toss all paths

    intPP = -1;
    String s = null;
    for (int i = 0; i < strPATTERN.length; i++) {
      s = strPATTERN[i];
      intPP = strFile.endsWith(s) ? strFile.length() - s.length() : -1;
      if (intPP != -1) {
        break; //for
      } //to speed up ;)
    } //for
    if (intPP == -1) {
      return false;
    }

    //ok, passed all tests, so this request is meant for us
    blnIsRequestForUs = true;

    //if there is more after the extension: split it off as extra path
    imd.strCgiScript = httpREQ.strURL;
    // Text after the matched extension becomes extra path. For example, "/a/p.shtml/x/y" gives
    // script "/a/p.shtml" and extra path "/x/y".
    int pp = imd.strCgiScript.indexOf(s);
    if (pp != -1) {
      pp = imd.strCgiScript.indexOf("/", pp);
    }
    if (pp != -1) {
      imd.strCgiExtraPath = imd.strCgiScript.substring(pp);
      imd.strCgiScript = imd.strCgiScript.substring(0, pp);
    }

    return true;
  } //end processREQ


  /**
   * process main output
   * <br>{@inheritDoc}
   */
  public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    if (!blnIsRequestForUs) {
      return false;
    }

    if (httpRES.strContentType.length() == 0) {
      httpRES.strContentType = Helper.getMimeType(imd);
    } //look for default mime-type

    //these envs are accessable by this runtime
    hshENV = Mod_Base.createEnvironment(httpREQ, imd, httpRES);

    //add our own stuff
    hshENV.put("errmsg", imd.iniVHOST.getPropertyString(MOD_NAME, "errmsg", "an error occurred while processing this directive"));
    hshENV.put("sizefmt", imd.iniVHOST.getPropertyString(MOD_NAME, "sizefmt", "bytes"));
    hshENV.put("locale", imd.iniVHOST.getPropertyString(MOD_NAME, "locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
    hshENV.put("timefmt", imd.iniVHOST.getPropertyString(MOD_NAME, "timefmt", "%d.%m.%Y, %H:%M"));
    hshENV.put("QUERY_STRING_UNESCAPED", httpREQ.strQuery);
    hshENV.put("DOCUMENT_URI", hshENV.get("REQUEST_URI"));
    hshENV.put("DOCUMENT_NAME", hshENV.get("SCRIPT_NAME"));
    // These two values are formatted once with the configured timefmt. A later "#config timefmt"
    // does not change them.
    hshENV.put("LAST_MODIFIED", help_timefmt(new File(imd.strFileToServe).lastModified()));
    hshENV.put("DATE_LOCAL", help_timefmt(TimeFactory.getTime()));

    //make local copies of that stuff so we get an independet tool box to
    //use in the CGI
    imdCGI = (IntermediateModuleData) imd.clone();
    reqCGI = (Http_Request) httpREQ.clone();

    //load the whole file since we need to parse it
    File fl = new File(imd.strFileToServe);
    // The file length is cast to int, so the buffers assume files under 2 GB. The factor 1.5 only
    // sets the starting size of the output buffer.
    ByteString bytstrIn = new ByteString((int) fl.length());
    ByteString bytstrOut = new ByteString((int) (fl.length() * 1.5)); //hope that variables increase the length of the output
    process0(fl, bytstrIn, bytstrOut);

    httpRES.intStatusCode = 200;
    httpRES.strStatusCode = "OK";
    // The content length is known only after the whole page has been processed, so the header is
    // written after processing.
    httpRES.lngContentLength = bytstrOut.getLength();

    writeResponseHeader(httpREQ, imd, httpRES);
    try {
      httpRES.osResponse.write(bytstrOut.getInternalByteArray(), 0, bytstrOut.getLength());
      httpRES.osResponse.flush();
      return true;
    }
    catch (IOException ioe) {
      return false;
    }
  } //end processRES


  // ===== private ssi_* stuff =====

  /**
   * process the #config directive. Every attribute is stored in the environment,
   * so the usual suspects timefmt, errmsg and sizefmt can be changed by this directive
   */
  private final void ssi_config(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      kd = (KeyData) vecValues.elementAt(i);
      // Every attribute is stored as given, including unknown names. Values are checked only when
      // a directive uses them.
      hshENV.put(kd.objKey, kd.objData);
    }
  } //end ssi_config


  /**
   * process the #echo directive
   * Two modes: "var" => echo the value of the looked-up var in environment
   * "dump" => dump a list of all env vars and their values
   */
  private final void ssi_echo(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      kd = (KeyData) vecValues.elementAt(i);
      if (kd.objKey.equals("var")) {
        //echo environment var...
        String s = (String) hshENV.get((String) kd.objData);
        // An unknown variable prints as nothing. Each echoed value is HTML-escaped and followed by
        // a blank.
        if (s == null) {
          s = "";
        }
        bytstr.append(HelperHTML.toHTML(s));
        bytstr.append(" ");
      }

      if (kd.objKey.equals("dump")) {
        // The dump is sorted by "key=value" and is not HTML-escaped.
        if (kd.objData.equals("all")) {
          String[] s = new String[hshENV.size()];
          int ii = 0;
          for (Enumeration e = hshENV.keys(); e.hasMoreElements();) {
            String strKey = (String) e.nextElement();
            String strData = (String) hshENV.get(strKey);
            s[ii++] = strKey + "=" + strData;
          }
          HelperSort.quick(s, new ComparatorString());
          for (int kk = 0; kk < s.length; kk++) {
            bytstr.append(s[kk] + "\r\n");
          }
        }
      }
    }
  } //end ssi_echo


  /**
   * process the #error directive
   */
  private final void ssi_error(ByteString bytstr) {
    bytstr.append("[" + (String) hshENV.get("errmsg") + "]");
  } //end ssi_error


  /**
   * process the #exec directive
   * cmd, cgi => run the given script through the CGI module and insert its output
   */
  private void ssi_exec(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      kd = (KeyData) vecValues.elementAt(i);
      String strMode = (String) kd.objKey;
      String strFile = (String) kd.objData;

      if (strMode.equalsIgnoreCase("cgi") || strMode.equalsIgnoreCase("cmd")) {
        //construct a http-request that can be used by the Mod_CGI-instance
        reqCGI.strURL = strFile;

        //delegate...
        String strMOD_NAMEsav = MOD_NAME;
        // MOD_NAME is switched while Mod_CGI checks the request, so the CGI settings are read
        // under that module's name. It is restored before processing continues.
        MOD_NAME = "MOD_CGI";
        boolean blnResult = super.processREQ(reqCGI, imdCGI, null);
        MOD_NAME = strMOD_NAMEsav;
        if (!blnResult) {
          continue; //for
        } //delegate denied work...

        //delegate...
        Http_Response httpRES = new Http_Response();
        // Output must go into a ByteArrayOutputStream, because handleStreamResponse casts
        // osResponse to one and the bytes are copied from it below.
        httpRES.osResponse = new ByteArrayOutputStream();
        blnResult = super.processRES(reqCGI, imdCGI, httpRES);
        if (!blnResult) {
          continue; //for
        } //delegate denied work...

        ByteArrayOutputStream baos = (ByteArrayOutputStream) httpRES.osResponse;
        bytstr.append(baos.toByteArray());
      } //cgi-mode
    } //for
  } //end ssi_exec


  /**
   * process the #flastmod directive
   */
  private void ssi_flastmod(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      //either "file" or "virtual" mode allowed
      kd = (KeyData) vecValues.elementAt(i);

      String strMode = (String) kd.objKey;
      String strFile = (String) kd.objData;
      strFile = help_filepath(strMode, strFile);
      File fl = new File(strFile);
      // File.lastModified returns 0 for a missing file, so that case prints the formatted epoch.
      bytstr.append(help_timefmt(fl.lastModified()));
      bytstr.append(" ");
    }
  } //end ssi_flastmod


  /**
   * process the #fsize directive
   */
  private void ssi_fsize(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      //either "file" or "virtual" mode allowed
      kd = (KeyData) vecValues.elementAt(i);

      String strMode = (String) kd.objKey;
      String strFile = (String) kd.objData;
      strFile = help_filepath(strMode, strFile);
      File fl = new File(strFile);
      bytstr.append(help_sizefmt(fl.length()));
      bytstr.append(" ");
    }
  } //end ssi_fsize


  /**
   * process the #include directive
   */
  private void ssi_include(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      //either "file" or "virtual" mode allowed
      kd = (KeyData) vecValues.elementAt(i);
      String strMode = (String) kd.objKey;
      String strFile = (String) kd.objData;
      File fl = new File(help_filepath(strMode, strFile));

      // A missing or empty file has length 0 and is skipped. Included text is processed as SSI and
      // appended directly to the caller's output.
      if (fl.length() > 0) {
        ByteString bytstrIn = new ByteString((int) fl.length());
        process0(fl, bytstrIn, bytstr);
      }
    }
  } //end ssi_include


  /**
   * process the #set directive
   */
  private final void ssi_set(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;
    String strVar = "";

    for (int i = 0; i < vecValues.size(); i++) {
      kd = (KeyData) vecValues.elementAt(i);
      if (kd.objKey.equals("var")) {
        strVar = (String) kd.objData;
      }

      // "var" must come before "value". A value given first is stored under the key "".
      if (kd.objKey.equals("value")) {
        hshENV.put(strVar, kd.objData);
      }
    }
  } //end ssi_set


  /**
   * process the #statistics directive
   * <ul>
   * <li>server => uptime => show how long the server has been running
   * <li>server => served => show total number of connections handled by server
   * <li>server => vhost_list => print list of all installed virtual hosts
   * <li>server => vhost_count => print number of installed virtual hosts
   * <li>page => requested => count this request and print how many requests for our page were made
   * </ul>
   */
  private final void ssi_statistics(ByteString bytstr, Vector vecValues) {
    KeyData kd = null;

    for (int i = 0; i < vecValues.size(); i++) {
      kd = (KeyData) vecValues.elementAt(i);
      if (kd.objKey.equals("server")) {
        if (kd.objData.equals("uptime")) {
          bytstr.append(HelperDT.getRuntimeDHMS(TimeFactory.getTime() - GlobalStatistics_Record.lngServerStarted));
        } //uptime
        else if (kd.objData.equals("served")) {
          bytstr.append(String.valueOf(Httpd_Container.getConnectionsServed()));
        } //served
        else if (kd.objData.equals("vhost_list")) {
          String[] s1 = imdCGI.strVHOSTS;
          for (int k = 0; k < s1.length; k++) {
            bytstr.append(s1[k]);
            bytstr.append("\r\n");
          }
        } //vhost_list

        else if (kd.objData.equals("vhost_count")) {
          bytstr.append(String.valueOf(imdCGI.strVHOSTS.length));
        } //vhost_count
      } //server

      if (kd.objKey.equals("page")) {
        if (kd.objData.equals("requested")) {
          // reqCGI.strURL is overwritten by every #exec. After an #exec in the same page, this
          // counts the executed script's URL and not the page's URL.
          bytstr.append(help_increment(reqCGI.strURL));
        } //page
      } //page
    } //for
  } //end ssi_statistics

}
//end class
