package net.welvora.httpd.mods;

import de.norvania.cache.HashedFileContentProducer;
import de.norvania.cache.PrecomputedFileContentCache;
import de.norvania.io.CRLFInputStream;
import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.ByteString;
import de.norvania.util.ByteTokenizer;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperHTML;
import de.norvania.util.HelperPath;
import de.norvania.util.IniManager;
import de.norvania.util.KeyData;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.main.Httpd_Container;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;

/**
 * Mod_SSI, emulates server-side-includes (SSI). The following tags are
 * supported:
 * <ul>
 * <li>{@code <!--#config (errmsg|...)="Testerror!" -->}
 * <li>{@code <!--#echo (<javaProperty>|env_variable|dump)=all -->}
 * <li>{@code <!--#exec (cmd|cgi) file -->}
 * <li>{@code <!--#exec (srv) servletClass -->}
 * <li>{@code <!--#fhash (virtual) file (algorithm) -->}
 * <li>{@code <!--#flastmod (file|virtual) file -->}
 * <li>{@code <!--#fsize (file|virtual) file -->}
 * <li>{@code <!--#include (file|virtual) file -->}
 * <li>{@code <!--#set var X value Y -->}
 * </ul>
 * The following configuration values are used:
 * 
 * <pre>
 * [mod_ssi]
 * ; File-Extensions that contain SSI-Tags (default: .shtml).
 * ssi_pattern=.shtml,.jhtml
 * ; Message shown when a directive fails.
 * errmsg=an error occurred while processing this directive
 * ; Locale for timefmt (default: system locale).
 * locale=de_DE
 * ; Size format (bytes|abbrev).
 * sizefmt=bytes
 * ; Time format.
 * timefmt=%d.%m.%Y, %H:%M
 * </pre>
 * 
 * If you want to access individual parts of an URL, use the
 * {@code <!--#echo ...-->}-tag.
 */
public class Mod_SSI extends Mod_CGI {
	private static final String SSI_START = "<!--";
	private static final String SSI_STOP = "-->";
	// SSI context:
	private Hashtable hshENV = null;
	/**
	 * Depth of active process1 calls; process1 refuses to go deeper than five.
	 */
	private int intSSIRecursion = 0;
	// CGI settings:
	private Http_Request reqCGI = null;
	private IntermediateModuleData imdCGI = null;
	private Http_Response resCGI = null;
	private static final Object objAccessCounterLock = new Object();

	public Mod_SSI(final Configuration _cnfConfig, final LogContext _log) {
		super(_cnfConfig, _log);
	}

	/**
	 * We do not use the CGI-module to process the output here, we directly
	 * transfer it.
	 * 
	 * @see net.welvora.httpd.mods.Mod_CGI#handleStreamResponse(CRLFInputStream,long,Http_Request,IntermediateModuleData,Http_Response)
	 */
	protected void handleStreamResponse(final CRLFInputStream crlfisCGI, final long lngBytes, final Http_Request httpREQ,
			final IntermediateModuleData imd, final Http_Response httpRES) throws IOException {
		// A negative byte count means the length is unknown; Integer.MAX_VALUE then lets the loop
		// run until the stream ends.
		long lngDataLength = lngBytes;
		if (lngDataLength < 0) {
			lngDataLength = Integer.MAX_VALUE;
		}
		final byte[] buffer = new byte[Math.min(cnfConfig.intStreamBufferSize, (int) lngDataLength)];
		int i = 0;
		logContext.write("C Reading SSI-CGI output");
		// The CGI header ends at the first empty line or at the end of the stream; only the body
		// after it is copied.
		for (String s = crlfisCGI.readCRLFLine(); s != null && s.length() > 0; s = crlfisCGI.readCRLFLine()); // skip the CGI header
		while (lngDataLength > 0) {
			if (lngDataLength >= buffer.length) {
				i = crlfisCGI.read(buffer, 0, buffer.length);
			} else {
				i = crlfisCGI.read(buffer, 0, (int) lngDataLength);
			}
			if (i == -1)
				break;
			httpRES.osResponse.write(buffer, 0, i);
			lngDataLength -= i;
		}
		// osResponse must be a ByteArrayOutputStream here, as ssi_exec_cmd sets it; any other
		// stream type makes this cast throw.
		logContext.write("C Got " + ((ByteArrayOutputStream) httpRES.osResponse).size() + " bytes");
	}

	/**
	 * Converts strMode (file|virtual) and strFile to a file on the harddisk.
	 * 
	 * @param strMode
	 *            (file|virtual).
	 * @param strFile
	 *            relativ path to file/URL.
	 * @return strFile as an absolute path.
	 */
	private final String help_filepath(final String strMode, final String strFile) {
		// "file" paths are relative to the configuration directory, "virtual" paths to
		// DOCUMENT_ROOT from the SSI environment, which #config or #set can overwrite. Any other
		// mode throws, and process2 turns that into the error message.
		if (strMode.equalsIgnoreCase("file")) {
			if (HelperPath.isAbsolutePath(strFile)) {
				return HelperPath.pathFixup(strFile, File.separator);
			} else {
				return HelperPath.pathFixup(imdCGI.strConfigDir + File.separator + strFile, File.separator);
			}
		} else if (strMode.equalsIgnoreCase("virtual")) {
			final String strRoot = (String) hshENV.get("DOCUMENT_ROOT");
			return HelperPath.pathFixup(strRoot + File.separator + strFile, File.separator);
		} else
			throw new RuntimeException("help_filepath: " + strMode + " is an unknown mode to me");
	}

	/**
	 * Increments a page-counter in file pagecounter.dat and returns the new
	 * value.
	 * 
	 * @param s
	 *            URL of the page to count.
	 * @return the new pagecounter-value for the given URL.
	 */
	private synchronized String help_increment(final String s) {
		// Without a file system there is no counter; an empty string is returned, as on any
		// failure below.
		if (Configuration.mode_nofile())
			return "";
		RandomAccessFile raf = null;
		// Lower-casing makes counting case-insensitive across URLs.
		final String strURL = s.toLowerCase();
		// fixed-size record: counter, separator, URL, separator
		final int intRECORDLENGTH = 1 + 3 + 1 + 256 + 1;
		// Each record is 262 bytes: the counter and the URL, each followed by a 0xFF byte, written
		// as one fixed-size block.
		final byte[] buffer = new byte[intRECORDLENGTH];
		int intAccess = 0;
		long lngPointer = 0;
		File fl = null;
		try {
			fl = new File(imdCGI.strHTDOCS, "pagecounter.dat");
			raf = new RandomAccessFile(fl, "rw");
			long lngRecordFound = -1;
			// Rounds up, so a trailing partial record is counted too, e.g. 525 bytes gives (525 +
			// 261) / 262 = 3 records. The partial one reads short and is skipped below.
			final long lngRecords = (raf.length() + intRECORDLENGTH - 1) / intRECORDLENGTH;
			for (int i = 0; i < lngRecords; i++) {
				lngPointer = i * intRECORDLENGTH;
				raf.seek(lngPointer);
				int ii = raf.read(buffer);
				if (ii == intRECORDLENGTH) {
					final ByteTokenizer bytt = new ByteTokenizer(buffer, (byte) -1);
					final String strAccess = bytt.nextToken();
					final String strFile = bytt.nextToken();
					if (strFile.equals(strURL)) {
						lngRecordFound = lngPointer;
						try {
							// An unparsable counter leaves intAccess at 0, so that record restarts
							// at 1.
							intAccess = Integer.parseInt(strAccess);
						} catch (final NumberFormatException nfe) {
						}
						break;
					}
				}
			}
			if (lngRecordFound == -1)
				lngRecordFound = raf.length();
			intAccess++;
			final ByteString byts = new ByteString(intRECORDLENGTH);
			byts.append(intAccess);
			byts.append((byte) -1);
			byts.append(strURL);
			byts.append((byte) -1);
			raf.seek(lngRecordFound);
			raf.write(byts.getInternalByteArray(), 0, intRECORDLENGTH);
			return String.valueOf(intAccess);
		} catch (final Throwable t) {
			logContext.write("? Error in help_increment(" + strURL + "):" + t.toString());
		} finally {
			Helper.close(raf);
			raf = null;
		}
		return "";
	}

	/**
	 * Returns the size "in byte" or "abbreviated" according to the current
	 * format.
	 * 
	 * @param lngValue
	 *            the size in bytes.
	 * @return fmt(lngValue).
	 */
	private final String help_sizefmt(final long lngValue) {
		final String strFmt = (String) hshENV.get("sizefmt");
		// Any value other than bytes or abbrev throws; process2 turns that into the error message.
		if (strFmt.equalsIgnoreCase("bytes"))
			return String.valueOf(lngValue);
		if (strFmt.equalsIgnoreCase("abbrev"))
			return HelperFormat.formatMemoryString(lngValue);
		throw new RuntimeException("help_sizefmt: " + strFmt + " is an unknown format to me");
	}

	/**
	 * Converts a time in UTC to a date-string according to current format.
	 * 
	 * @param lngTime
	 *            the time in UTC.
	 * @return fmt(lngTime).
	 */
	private final String help_timefmt(final long lngTime) {
		// keep this method as fast as absolutely possible!
		final String strFmt = (String) hshENV.get("timefmt");
		final StringBuffer strbJFmt = new StringBuffer(25);
		boolean blnLiteral = false; // literal text stands in one quoted run
		// Translates %-codes into a SimpleDateFormat pattern; every other character becomes quoted
		// literal text, with single quotes doubled. Example: "%d.%m.%Y, %H:%M" becomes
		// dd'.'MM'.'yyyy', 'HH':'mm.
		for (int i = 0; i < strFmt.length(); i++) {
			char ch = strFmt.charAt(i);
			if (ch != '%') {
				final String strLiteral = (ch == '\'') ? "''" : String.valueOf(ch);
				// Inserting before the closing quote extends the open run. Separate runs such as
				// ','' ' would put a doubled quote between them, which SimpleDateFormat reads as a
				// literal quote.
				if (blnLiteral)
					strbJFmt.insert(strbJFmt.length() - 1, strLiteral);
				else
					strbJFmt.append('\'').append(strLiteral).append('\'');
				blnLiteral = true;
			} else {
				blnLiteral = false;
				// A lone trailing '%' is kept as is; it is not a pattern letter.
				if (i == strFmt.length() - 1)// strange syntax error
					strbJFmt.append(ch);
				else {
					ch = strFmt.charAt(++i);
					// Codes not listed here add nothing to the pattern.
					switch (ch) {
					case 'a':
						strbJFmt.append("EEE");
						break;// abbrev weekday
					case 'A':
						strbJFmt.append("EEEE");
						break;// long weekday
					case 'w':
						strbJFmt.append("EE");
						break;// day of week
					case 'p':
						strbJFmt.append("aa");
						break;// am/pm
					case 'b':
						strbJFmt.append("MMM");
						break;// abbrev month
					case 'B':
						strbJFmt.append("MMMM");
						break;// long month
					case 'e':
						strbJFmt.append("d");
						break;// day of month
					case 'd':
						strbJFmt.append("dd");
						break;// day of month
					case 'm':
						strbJFmt.append("MM");
						break;// integer month
					case 'I':
						strbJFmt.append("hh");
						break;// 12-Hour format
					case 'H':
						strbJFmt.append("HH");
						break;// 24-Hour format
					case 'M':
						strbJFmt.append("mm");
						break;// minute
					case 'S':
						strbJFmt.append("ss");
						break;// second
					case 'y':
						strbJFmt.append("yy");
						break;// year
					case 'Y':
						strbJFmt.append("yyyy");
						break;// year
					case 'Z':
						strbJFmt.append("zzz");
						break;// timezone
					}
				}
			}
		}
		Locale locLocale = Locale.getDefault();
		final String strLocale = (String) hshENV.get("locale");
		if (strLocale != null) {
			// Only five-character values like de_DE are split into language and country; anything
			// else keeps the default locale.
			if (strLocale.length() == 5)
				locLocale = new Locale(strLocale.substring(0, 2), strLocale.substring(3, 5));
		}
		final SimpleDateFormat sfmt = new SimpleDateFormat(strbJFmt.toString(), locLocale);
		// If formatting fails, the caller gets the format string with a notice instead of an
		// exception.
		String strResult = strFmt + " unknown Date/Time Format";
		try {
			strResult = sfmt.format(new Date(lngTime));
		} catch (final Throwable t) {
		}
		return strResult;
	}

	/**
	 * Reads the file strRessource and calls process1 to process parts. The
	 * result is appended to bytstrOut.
	 * 
	 * @param strRessource
	 *            path of a file on the server.
	 * @param bytstrIn
	 *            internal buffer.
	 * @param bytstrOut
	 *            ByteString to be send.
	 */
	private final void process0(final String strRessource, final ByteString bytstrIn, final ByteString bytstrOut) {
		InputStream is = null;
		try {
			// In no-file mode the page is read from the classpath instead of the disk.
			if (Configuration.mode_nofile()) {
				is = getClass().getResourceAsStream(HelperPath.buildRessourcePath(strRessource));
				if (is == null) {
					logContext.write("? Ressource not found: " + strRessource);
					return;
				}
			} else
				is = new FileInputStream(strRessource);
			final byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
			int i = 0;
			while ((i = is.read(buffer)) != -1) {
				bytstrIn.append(buffer, 0, i);
			}
		} catch (final IOException t) {
			// IO failures, such as a missing include, put the error message into the output; other
			// failures are only logged.
			ssi_error(bytstrOut); // e.g. a missing include
			return;
		} catch (final Throwable t) {
			logContext.write(t);
			return;
		} finally {
			Helper.close(is);
			is = null;
		}
		process1(bytstrIn, bytstrOut);
	}

	/**
	 * Tries to find tokens like {@code <!--#fsize ...-->} and processes them.
	 * It uses a recursion-counter to prevent unlimited input-file nesting.
	 * 
	 * @param bytstrIn
	 *            input data.
	 * @param bytstrOut
	 *            where to store the result.
	 */
	private final void process1(final ByteString bytstrIn, final ByteString bytstrOut) {
		// start checking markers:
		if (intSSIRecursion > 5)
			return;
		// Calls at depth 0 to 5 proceed, so at most six levels of nested includes are expanded and
		// deeper ones yield nothing. The counter is only decremented at the end, so nothing below
		// may let an exception escape.
		intSSIRecursion++;
		int pp1 = 0;
		int pp2 = 0;
		int ii = 0;
		// watch out: pp2+SSI_STOP.length() is possible to exceed the length of
		// the input string!
		for (; pp1 < bytstrIn.getLength(); pp1 = pp2 + SSI_STOP.length()) {
			// ii marks where the text to copy verbatim starts.
			ii = pp1;
			pp1 = bytstrIn.getIndexOf(SSI_START, pp1);
			if (pp1 == -1) {
				bytstrOut.append(bytstrIn.getSubstring(ii).toString());
				break;
			}
			pp2 = bytstrIn.getIndexOf(SSI_STOP, pp1);
			if (pp2 == -1) {
				break;
			}
			bytstrOut.append(bytstrIn.getSubstring(ii, pp1).toString());
			final String strSSI = bytstrIn.getSubstring(pp1 + SSI_START.length(), pp2).toString().trim();
			// Only comments starting with '#' are directives; others are copied back with their
			// content trimmed, e.g. "<!-- x -->" becomes "<!--x-->".
			if (strSSI.startsWith("#")) {
				process2(strSSI, bytstrOut);
			} else
				bytstrOut.append(SSI_START + strSSI + SSI_STOP);
		}
		intSSIRecursion--;
	}

	/**
	 * Will deal with one command. strSSI contains the name of the command to
	 * run and its parameters.
	 * 
	 * @param strSSI
	 *            tag content.
	 * @param bytstrOut
	 *            where to store the result.
	 */
	private final void process2(String strSSI, final ByteString bytstrOut) {
		String strSSIElement = null;
		// The element name ends at the first space. With no space the whole tag is the name; the
		// pass below then finds no '=' and yields no pairs.
		final int pp1 = strSSI.indexOf(" ");
		if (pp1 != -1) {
			strSSIElement = strSSI.substring(0, pp1).trim().toLowerCase();
			strSSI = strSSI.substring(pp1).trim();
		} else
			strSSIElement = strSSI.toLowerCase();
		// trailing space terminates the last parameter
		strSSI = strSSI + " ";
		// single pass algorithm to find parameters and their content:
		final Vector vecValues = new Vector();
		// Example: virtual="/a b.html" file=x gives the pairs (virtual, /a b.html) and (file, x).
		// Attribute names are lowercased; values are kept as written.
		final StringBuffer strbAttrib = new StringBuffer();
		final StringBuffer strbValue = new StringBuffer();
		boolean blnInAttrib = true;
		boolean blnInQuote = false;
		boolean blnEscaped = false;
		for (int i = 0; i < strSSI.length(); i++) {
			char ch = strSSI.charAt(i);
			if (blnInAttrib) {
				if (ch == '=')
					blnInAttrib = false;
				else
					strbAttrib.append(ch);
				continue;
			}
			// Only in values: a backslash is dropped and makes the next character literal, so an
			// escaped quote or space stays in the value.
			if (ch == '\\') {
				blnEscaped = true;
				continue;
			}
			if (ch == '"' && !blnEscaped) {
				blnInQuote = !blnInQuote;
				continue;
			}
			// A pair is only stored at an unquoted, unescaped space; the space added above makes
			// sure the last one is stored.
			if (ch == ' ' && !blnInQuote && !blnEscaped) {
				blnInAttrib = true;
				final KeyData kd = new KeyData(strbAttrib.toString().toLowerCase(), strbValue.toString());
				vecValues.addElement(kd);
				strbAttrib.setLength(0);
				strbValue.setLength(0);
				continue;
			}
			blnEscaped = false;
			strbValue.append(ch);
		}
		try {
			// Any failure of a directive is caught here, replaced by the error message and logged,
			// so process1 always gets to decrement its counter.
			process3(strSSIElement, bytstrOut, vecValues);
		} catch (final Throwable t) {
			ssi_error(bytstrOut);
			logContext.write("? Error executing " + strSSIElement + ": " + t.toString());
		}
	}

	/**
	 * Finds the appropriate command to call.
	 * 
	 * @param s
	 *            name of command.
	 * @param bytstrOut
	 *            where to store the result.
	 * @param vecValues
	 *            name-value pairs.
	 */
	private final void process3(final String s, final ByteString bytstrOut, final Vector vecValues) {
		final String strElement = s.toLowerCase();
		// Element names arrive lowercased from process2; unknown ones throw and end up as the
		// error message.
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
		if (strElement.equals("#fhash")) {
			ssi_fhash(bytstrOut, vecValues);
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
	}

	/**
	 * Is this module responsable for this request? Will be called by Worker.
	 * 
	 * @param httpREQ
	 *            Http_Request contains all about the client.
	 * @param imd
	 *            IntermediateModuleData contains module-depended data.
	 * @param httpRES
	 *            Http_Response (should get filled by this method).
	 * @return true when this module handles the request; false otherwise.
	 */
	public boolean processREQ(final Http_Request httpREQ, final IntermediateModuleData imd, final Http_Response httpRES) {
		if (!isEnabled(imd, true))
			return false;
		// The first pattern the file name ends with wins; the match is case-sensitive.
		final String[] strPATTERN = IniManager.toArray(imd.iniVHOST.getPropertyString(MOD_NAME, "ssi_pattern",
				".shtml")); // read only: the vhost ini is shared by all instances
		int intPP = -1;
		String strFile = imd.strFileToServe;
		intPP = strFile.lastIndexOf(File.separator);
		if (intPP != -1)
			strFile = strFile.substring(intPP + 1);
		intPP = -1;
		for (int i = 0; i < strPATTERN.length; i++) {
			final String s = strPATTERN[i];
			intPP = strFile.endsWith(s) ? strFile.length() - s.length() : -1;
			if (intPP != -1)
				break;
		}
		if (intPP == -1) {
			return false;
		}
		// Read by processRES; a request not matched here is left to other modules.
		blnIsRequestForUs = true;
		imd.strCgiScript = httpREQ.strURL;
		// intPP is the offset of the matched extension in the file name; a '/' after it in the URL
		// starts the extra path.
		final int pp = imd.strCgiScript.indexOf("/", httpREQ.strURL.lastIndexOf("/") + 1 + intPP); // intPP is in the file name
		if (pp != -1) {
			imd.strCgiExtraPath = imd.strCgiScript.substring(pp);
			imd.strCgiScript = imd.strCgiScript.substring(0, pp);
		}
		return true;
	}

	/**
	 * Process the request. Return true, if request was successfully processed.
	 * httpRES will get written. Will be called by Worker.
	 * 
	 * @param httpREQ
	 *            Http_Request contains all about the client.
	 * @param imd
	 *            IntermediateModuleData contains module-depended data.
	 * @param httpRES
	 *            Http_Response (will get filled by this method).
	 *
	 * @return true when the request was actually processed; false otherwise.
	 */
	public boolean processRES(final Http_Request httpREQ, final IntermediateModuleData imd, final Http_Response httpRES) {
		if (!blnIsRequestForUs)
			return false;
		if (httpRES.strContentType.length() == 0)
			httpRES.strContentType = Helper.getMimeType(imd.iniVHOST, imd.strFileToServe);
		// timefmt must be in the environment before help_timefmt is first called below, since it
		// is read there without a null check.
		hshENV = createEnvironment(httpREQ, imd, httpRES);
		hshENV.put("errmsg", imd.iniVHOST.getPropertyString(MOD_NAME, "errmsg",
				"an error occurred while processing this directive"));
		hshENV.put("sizefmt", imd.iniVHOST.getPropertyString(MOD_NAME, "sizefmt", "bytes"));
		// The default is built as language_country so help_timefmt can split it; a default locale
		// without a country gives three characters and falls back to the default there.
		hshENV.put("locale", imd.iniVHOST.getPropertyString(MOD_NAME, "locale", Locale.getDefault()
				.getLanguage()
				+ "_"
				+ Locale.getDefault().getCountry()));
		hshENV.put("timefmt", imd.iniVHOST.getPropertyString(MOD_NAME, "timefmt", "%d.%m.%Y, %H:%M"));
		// we add predefined Format-Data to HashTable:
		final long lngTime = TimeFactory.getTime();
		// a. add Java-Properties:
		final Properties prp = System.getProperties();
		for (final Enumeration e = prp.keys(); e.hasMoreElements();) {
			final String strKey = (String) e.nextElement();
			// Property names are uppercased behind a JAVAPROPERTY. prefix, e.g.
			// JAVAPROPERTY.JAVA.VERSION.
			hshENV.put("JAVAPROPERTY." + strKey.toUpperCase(), prp.get(strKey));
		}
		// b. our properties:
		hshENV.put("DOCUMENT_URI", hshENV.get("REQUEST_URI"));
		hshENV.put("DOCUMENT_NAME", hshENV.get("SCRIPT_NAME"));
		hshENV.put("LAST_MODIFIED", help_timefmt(new File(imd.strFileToServe).lastModified()));
		hshENV.put("DATE_LOCAL", help_timefmt(lngTime));
		// two- and four-digit years, formatted with a temporary timefmt:
		final String s = (String) hshENV.get("timefmt");
		hshENV.put("timefmt", "%y");
		hshENV.put("DATE_LOCAL_YY", help_timefmt(lngTime));
		hshENV.put("timefmt", "%Y");
		hshENV.put("DATE_LOCAL_YYYY", help_timefmt(lngTime));
		hshENV.put("timefmt", s);
		// Set up a CGI-environment:
		imdCGI = (IntermediateModuleData) imd.clone();
		reqCGI = (Http_Request) httpREQ.clone();
		httpRES.intStatusCode = 200;
		httpRES.strStatusCode = "OK";
		resCGI = httpRES;
		// process request:
		final ByteString bytstrIn = new ByteString(4096);
		final ByteString bytstrOut = new ByteString(6000);
		process0(imd.strFileToServe, bytstrIn, bytstrOut);
		// The whole page is built in memory first, so the exact content length is known before the
		// header is written.
		httpRES.lngContentLength = bytstrOut.getLength();
		writeResponseHeader(httpREQ, imd, httpRES);
		OutputStream os;
		try {
			os = httpRES.osResponse;
			os.write(bytstrOut.getInternalByteArray(), 0, bytstrOut.getLength());
			os.flush();
		} catch (final IOException e) {
			return false; // error on ClientSocket, tell Httpd_Worker!
		}
		return true;
	}

	// === the following methods do the real work: ===
	/**
	 * Supported {@code <!--#config ...>} parameters: any!
	 */
	private final void ssi_config(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			// Any key is accepted, so a page can replace errmsg, timefmt or even DOCUMENT_ROOT for
			// the directives that follow.
			hshENV.put(kd.objKey, kd.objData);
		}
	}

	/**
	 * Supported {@code <!--#echo ...>} parameters: var (|env_variable|dump=all)
	 */
	private final void ssi_echo(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			if (kd.objKey.equals("var")) {
				// The variable name is looked up as written, and missing ones print as empty.
				// Every value is HTML-escaped and followed by a space.
				String s = (String) hshENV.get(kd.objData);
				if (s == null)
					s = "";
				bytstr.append(HelperHTML.toHTML(s));
				bytstr.append(" ");
			}
			if (kd.objKey.equals("dump") && kd.objData.equals("all")) {
				// Prints every entry as KEY=value, sorted, one per line.
				final String[] s = new String[hshENV.size()];
				int ii = 0;
				for (final Enumeration e = hshENV.keys(); e.hasMoreElements();) {
					final String strKey = (String) e.nextElement();
					final String strData = (String) hshENV.get(strKey);
					s[ii++] = strKey + "=" + strData;
				}
				HelperSort.quick(s, new ComparatorString());
				for (int kk = 0; kk < s.length; kk++) {
					bytstr.append(HelperHTML.toHTML(s[kk]) + "\r\n");
				}
			}
		}
	}

	/**
	 * Supported {@code <!--#error ...>} parameters: none
	 */
	private final void ssi_error(final ByteString bytstr) {
		bytstr.append("[" + (String) hshENV.get("errmsg") + "]");
	}

	/**
	 * Supported {@code <!--#exec ...>} parameters: cgi|cmd (file), srv
	 * (servlet)
	 */
	private void ssi_exec(final ByteString bytstr, final Vector vecValues) {
		if (Configuration.mode_nofile())
			return;
		if (vecValues.size() == 0)
			return;
		// Only the first pair counts; cgi and cmd behave the same, and other modes produce
		// nothing.
		final KeyData kd = (KeyData) vecValues.elementAt(0);
		final String strMode = (String) kd.objKey;
		final String strExec = (String) kd.objData;
		if (strMode.equalsIgnoreCase("cgi")) {
			ssi_exec_cmd(bytstr, vecValues, strExec);
			return;
		}
		if (strMode.equalsIgnoreCase("cmd")) {
			ssi_exec_cmd(bytstr, vecValues, strExec);
			return;
		}
		if (strMode.equalsIgnoreCase("srv")) {
			ssi_exec_srv(bytstr, vecValues, strExec);
			return;
		}
	}

	/**
	 * Executes strFile as a CGI-script and appends the output to bytstr.
	 * 
	 * @param bytstr
	 * @param vecValues
	 * @param strFile
	 */
	private void ssi_exec_cmd(final ByteString bytstr, final Vector vecValues, final String strFile) {
		if (Configuration.mode_nofile())
			return;
		// adjust reqCGI just like we got a cgi-requests wit strExec as the URL:
		final String strURL = reqCGI.strURL;
		// URL and MOD_NAME are switched so the inherited CGI check treats the file as a CGI
		// request. Both are restored right after, before processRES runs.
		reqCGI.strURL = strFile;
		final String strMOD_NAMEsav = MOD_NAME;
		this.MOD_NAME = "MOD_CGI";
		boolean blnResult = super.processREQ(reqCGI, this.imdCGI, null);
		this.MOD_NAME = strMOD_NAMEsav;
		reqCGI.strURL = strURL;
		if (blnResult == false)
			return;
		// process
		final Http_Response httpRES = new Http_Response();
		// Must be a ByteArrayOutputStream, because handleStreamResponse casts to it and the output
		// is copied from it below.
		httpRES.osResponse = new ByteArrayOutputStream();
		blnResult = super.processRES(reqCGI, imdCGI, httpRES);
		if (blnResult == false)
			return;
		final ByteArrayOutputStream baos = (ByteArrayOutputStream) httpRES.osResponse;
		bytstr.append(baos.toByteArray());
	}

	/**
	 * Executes strClass as a servlet-class and appends the output to bytstr.
	 * All parameters after the first one are passed as init parameters.
	 * 
	 * @param bytstr
	 * @param vecValues
	 * @param strClass
	 */
	private void ssi_exec_srv(final ByteString bytstr, final Vector vecValues, final String strClass) {
		// create DomainParams (initParams):
		final Hashtable hshIniParams = new Hashtable();
		for (int i = 1; i < vecValues.size(); i++) { // starting at 1!!!
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			final String strAttrib = (String) kd.objKey;
			final String strValue = (String) kd.objData;
			hshIniParams.put(strAttrib, strValue);
		}
		imdCGI.iniVHOST.getServletContext()._execSSI(strClass, hshIniParams, reqCGI, imdCGI, resCGI, bytstr);
		return;
	}

	/**
	 * Supported {@code <!--#fhash ...>} parameters: virtual algorithm
	 */
	private void ssi_fhash(final ByteString bytstr, final Vector vecValues) {
		// The first pair must be virtual=..., the second algorithm=...; anything else produces
		// nothing.
		if (vecValues.size() < 2)
			return;
		KeyData kd = (KeyData) vecValues.elementAt(0);
		final String strMode = (String) kd.objKey;
		final String strFile = (String) kd.objData;
		if (strMode.equalsIgnoreCase("virtual") == false)
			return;
		kd = (KeyData) vecValues.elementAt(1);
		final String strMarker = (String) kd.objKey;
		String strAlgorithm = (String) kd.objData;
		if (strMarker.equalsIgnoreCase("algorithm") == false)
			return;
		strAlgorithm = strAlgorithm.toUpperCase();
		final PrecomputedFileContentCache pcc = new PrecomputedFileContentCache(logContext,
				cnfConfig.intStreamBufferSize, cnfConfig.blnDebug);
		final File flLocal = new File(help_filepath(strMode, strFile));
		// The cache file name is built from the URL and the uppercased algorithm name, so each
		// algorithm has its own cached digest.
		final File flCache = pcc.getCacheFile_URL(imdCGI.strTEMPFILES + File.separator + "hashes", strFile + "."
				+ strAlgorithm);
		final InputStream in = pcc.getContent(flLocal, flCache, new HashedFileContentProducer(strAlgorithm));
		// One read of up to 128 bytes covers digests up to 1024 bits.
		final byte[] digest = new byte[128];
		int i = -1;
		try {
			// Read errors are swallowed, and no output is produced then.
			i = in.read(digest);
			bytstr.append(HelperFormat.hexDigit(digest, 0, i));
		} catch (final IOException e) {
		} finally {
			Helper.close(in);
		}
	}

	/**
	 * Supported {@code <!--#flastmod ...>} parameters: file|virtual (|listing)
	 */
	private void ssi_flastmod(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			final String strMode = (String) kd.objKey;
			String strFile = (String) kd.objData;
			strFile = help_filepath(strMode, strFile);
			final File fl = new File(strFile);
			// A missing file has lastModified 0, so the epoch is printed rather than an error.
			bytstr.append(help_timefmt(fl.lastModified()));
			bytstr.append(" ");
		}
	}

	/**
	 * Supported {@code <!--#fsize ...>} parameters: file|virtual (|listing)
	 */
	private void ssi_fsize(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			final String strMode = (String) kd.objKey;
			String strFile = (String) kd.objData;
			strFile = help_filepath(strMode, strFile);
			final File fl = new File(strFile);
			// A missing file reports a size of 0.
			bytstr.append(help_sizefmt(fl.length()));
			bytstr.append(" ");
		}
	}

	/**
	 * Supported {@code <!--#include ...>} parameters: file|virtual
	 */
	private void ssi_include(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			final String strMode = (String) kd.objKey;
			final String strFile = (String) kd.objData;
			// Each include gets its own input buffer so its text is not mixed with the including
			// page; the output goes straight into the caller's buffer.
			final ByteString bytstrIn = new ByteString(4096);
			process0(help_filepath(strMode, strFile), bytstrIn, bytstr);
		}
	}

	/**
	 * Supported {@code <!--#set ...>} parameters: var value
	 */
	private final void ssi_set(final ByteString bytstr, final Vector vecValues) {
		String strVar = "";
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			// A value is stored under the last var seen, so var must come before value; several
			// var/value pairs may follow one another.
			if (kd.objKey.equals("var"))
				strVar = (String) kd.objData;
			if (kd.objKey.equals("value"))
				hshENV.put(strVar, kd.objData);
		}
	}

	/**
	 * Supported {@code <!--#statistics ...>} parameters: server
	 * (uptime|served|vhost_list|vhost_count), page (requested)
	 * 
	 * @param bytstr
	 * @param vecValues
	 */
	private final void ssi_statistics(final ByteString bytstr, final Vector vecValues) {
		for (int i = 0; i < vecValues.size(); i++) {
			final KeyData kd = (KeyData) vecValues.elementAt(i);
			// Unknown server or page values produce nothing.
			if (kd.objKey.equals("server")) {
				if (kd.objData.equals("uptime")) {
					bytstr.append(HelperDT.getRuntimeDHMS(TimeFactory.getTime() - GlobalStatistics_Record.lngServerStarted));
					continue;
				}
				if (kd.objData.equals("served")) {
					bytstr.append(String.valueOf(Httpd_Container.getConnectionsServed()));
					continue;
				}
				if (kd.objData.equals("vhost_list")) {
					final String[] s = imdCGI.strVHOSTS;
					for (int k = 0; k < s.length; k++) {
						bytstr.append(s[k]);
						bytstr.append("\r\n");
					}
					continue;
				}
				if (kd.objData.equals("vhost_count")) {
					bytstr.append(String.valueOf(imdCGI.strVHOSTS.length));
					continue;
				}
			}
			if (kd.objKey.equals("page")) {
				if (kd.objData.equals("requested")) {
					// Counts per request URL; ssi_exec_cmd restores reqCGI.strURL, so it is the
					// page URL here.
					bytstr.append(help_increment(reqCGI.strURL));
					continue;
				}
			}
		}
	}
}
