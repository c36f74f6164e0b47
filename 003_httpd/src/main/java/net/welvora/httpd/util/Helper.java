package net.welvora.httpd.util;

import de.norvania.util.HelperFormat;
import de.norvania.util.HelperPath;
import de.norvania.util.IniManager;
import de.norvania.util.LockObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import net.welvora.httpd.mods.IntermediateModuleData;

/**
 * A static utility service.
 */

public final class Helper
{

	//
	// Private class members
	//
	private static Hashtable hshLockedFiles;

	static
	{
		// initialize the static members
		hshLockedFiles = new Hashtable();
	}

	//
	// Private methods, utility class
	//
	private Helper()
	{
		// dummy
	}

	//
	// Public methods
	//
	/**
	 * This method takes a string and matches it against a given template, which
	 * may contain wildcards. * means that anything is ok.
	 */
	public static final boolean checkString(String str, String strTemplate)
	{
		// all and every checks are done w/o upper/lower case
		String strLower = str.toLowerCase();
		String templ = strTemplate.toLowerCase();

		// Fast check for no wildcard
		int wildPos = templ.indexOf('*');
		if (wildPos == -1)
		{
			return strLower.equals(templ);
		}

		// we have a wildcard
		int templLen = templ.length();
		int strLen = strLower.length();
		int templIndex = 0;
		int strIndex = 0;
		boolean wildCard = false;

		while (templIndex < templLen)
		{
			if (templ.charAt(templIndex) == '*')
			{
				wildCard = true;
				templIndex++;
			}
			else
			{
				// find the next wildcard
				int nextWild = templ.indexOf('*', templIndex);
				if (nextWild == -1)
				{
					nextWild = templLen;
				}
				// extract the template part
				String templPart = templ.substring(templIndex, nextWild);
				templIndex = nextWild;

				// look for it in the string data or jump to the first entry..
				if (wildCard)
				{
					// a trailing part has to match the end of the string,
					// all others are searched behind the previous match
					int pos = (nextWild == templLen)
							? strLower.lastIndexOf(templPart)
							: strLower.indexOf(templPart, strIndex);
					// not found - game over
					if ((pos == -1) || (pos < strIndex))
					{
						return false;
					}
					// step ahead in the string
					strIndex = pos + templPart.length();
				}
				else
				{
					// explicit otherwise compare..
					if (!strLower.regionMatches(false, 0, templPart,
												0, templPart.length()))
					{
						return false;
					}
					else
					{
						strIndex += templPart.length();
					}
				}

				wildCard = false;
			}
		}
		// if we have a wildcard we should be done, no arguments
		// otherwise both should be finished at the same time
		// (like in wildcard at end part eg. *.pdf)
		return wildCard ? true : (strIndex == strLen);
	}

	/**
	 * This method tries to close and streams likely to stay open. You can
	 * supply every type of output directly to this.
	 */
	public static final void close(Object o)
	{
		if (o == null)
		{
			return;
		}
		try
		{
			if (o instanceof InputStream)
			{
				((InputStream)o).close();
				return;
			}
			if (o instanceof OutputStream)
			{
				((OutputStream)o).close();
				return;
			}
			if (o instanceof Writer)
			{
				((Writer)o).close();
				return;
			}
			if (o instanceof Reader)
			{
				((Reader)o).close();
				return;
			}
			if (o instanceof Socket)
			{
				((Socket)o).close();
				return;
			}
			if (o instanceof ServerSocket)
			{
				((ServerSocket)o).close();
				return;
			}
			if (o instanceof RandomAccessFile)
			{
				((RandomAccessFile)o).close();
				return;
			}
			if (o instanceof ZipFile)
			{
				((ZipFile)o).close();
				return;
			}
			// otherwise do nothing
		}
		catch (IOException e)
		{
			// dummy
		}
	}

	/**
	 * I assume string str contains a %xx coding (well if not - nothing happens
	 * per se) and do a conversion. If I find a %xx with a x not in hex range
	 * the sequence is kept as it is.
	 */
	public static final String fromHexURL(String str)
	{
		// very simple and fast check
		if (str.indexOf("%") == -1)
		{
			return str;
		}

		StringBuffer strb = new StringBuffer();
		ByteArrayOutputStream baosRun = new ByteArrayOutputStream();
		for (int i = 0; i < str.length(); i++)
		{
			if ((str.charAt(i) == '%') && (i < str.length() - 2))
			{
				String s = "";
				s += str.charAt(++i);
				s += str.charAt(++i);
				try
				{
					baosRun.write(Integer.parseInt(s.toLowerCase(), 16));
				}
				catch (NumberFormatException e)
				{
					strb.append(fromHexRun(baosRun));
					strb.append("%");
					strb.append(s);
				}
			}
			else
			{
				strb.append(fromHexRun(baosRun));
				strb.append(str.charAt(i));
			}
		}
		return strb.append(fromHexRun(baosRun)).toString();
	}

	/**
	 * Empties a run of %xx bytes into a string: as UTF-8, or one char per
	 * byte (Latin-1) where the run is no UTF-8.
	 */
	private static String fromHexRun(ByteArrayOutputStream baosRun)
	{
		byte[] bytRun = baosRun.toByteArray();
		baosRun.reset();
		try
		{
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytRun)).toString();
		}
		catch (CharacterCodingException e)
		{
			return new String(bytRun, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Parse a given string to a time value
	 */
	public static final long fromHTTPDate(String strDate)
	{
		// create a SimpleDateFormat instance and set it all to UTC
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
				new Locale("en", "en"));
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		try
		{
			return sdf.parse(strDate).getTime();
		}
		catch (ParseException e)
		{
			return -1L;
		}
	}

	/**
	 * Returns the file within the cached directory under TEMPFILES which is
	 * used to cache the file to serve.
	 * <p>
	 * If the file to be cached is underneath HTDOCS its path relative to
	 * HTDOCS is used. Otherwise the file name is built from a MD5 checksum
	 * of the path of the file to serve.
	 */
	public static final File getCacheFile(IntermediateModuleData imd)
	{
		// extract which parts matches
		String strCmp1 = imd.strHTDOCS.toLowerCase();
		String strCmp2 = imd.strFileToServe.toLowerCase();
		String strCache = "";

		if (strCmp2.startsWith(strCmp1))
		{
			strCache = imd.strFileToServe.substring(imd.strHTDOCS.length());
			strCache = HelperPath.removeLeadingSlashes(strCache);
		}
		else
		{
			// the file is outside the requestable documents
			MessageDigest md = null;
			try
			{
				md = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				// this is fatal
				throw new RuntimeException(e.toString());
			}
			strCache = HelperFormat.hexDigit(
					md.digest(imd.strFileToServe.getBytes()));
		}

		return new File(imd.strTEMPFILES + File.separator + "cached",
						strCache);
	}

	/**
	 * Gets the mime type for a file using the MIME section of the given
	 * virtual host configuration, falling back to its default entry.
	 */
	public static final String getMimeType(IniManager iniVHOST, String strFile)
	{
		// Default section, I hope every adminstrator knows what to do...
		String strExt = "default";
		int pp = strFile.lastIndexOf(".");
		// We have a extension to to come here, do we?
		if (pp != -1)
		{
			strExt = strFile.substring(pp + 1).trim().toLowerCase();
		}
		else
		{
			// We do not, so the whole name is used as lookup key
			strExt = strFile.toLowerCase();
		}
		// lookup the entry or seek for the default and calm down the call
		String strContentType = iniVHOST.getPropertyString("MIME", strExt, "");
		if (strContentType.length() == 0)
		{
			strContentType = iniVHOST.getPropertyString("MIME", "default");
		}
		// retval at once
		return strContentType;
	}

	/**
	 * transforms a char to hexadecimal format
	 */
	public static final String hexDigit(byte bt)
	{
		String s = "";
		char c;
		// digit #1
		c = (char)((bt >> 4) & 0x0F);
		if (c > 9)
		{
			c = (char)((c - 10) + 0x61);
		}
		else
		{
			c = (char)(c + 48);
		}
		// append one char
		s += c;
		// digit #2
		c = (char)(bt & 0x0F);
		if (c > 9)
		{
			c = (char)((c - 10) + 0x61);
		}
		else
		{
			c = (char)(c + 48);
		}
		// append one char
		s += c;
		return s;
	}

	/**
	 * This method will parse a query string and produce a hashtable with
	 * every returned value unter the name of the given parameters. It is
	 * of course possible to pass multiple parameter under the same name, so
	 * the hashtable returns a String[] item.
	 */
	public static final Hashtable parseQueryString(String strQuery)
	{
		Hashtable hshQuery = new Hashtable();

		// return an empty query per default
		if (strQuery == null)
		{
			return hshQuery;
		}

		// split the string along the & characters
		StringTokenizer strt = new StringTokenizer(strQuery, "&");
		while (strt.hasMoreTokens())
		{
			String strPart = strt.nextToken();
			// we have to do two jobs:
			// - replace spaces
			strPart = strPart.replace('+', ' ');
			// -unhex the string
			strPart = fromHexURL(strPart);

			// for now - extract if this is a name or a name=value item
			String strKey = null;
			String strData = null;
			int pp = strPart.indexOf("=");
			if (pp == -1)
			{
				strKey = strPart;
				strData = "";
			}
			else
			{
				strKey = strPart.substring(0, pp);
				strData = strPart.substring(pp + 1);
			}

			// no entry under this name yet? create a new one-element array
			if (!hshQuery.containsKey(strKey))
			{
				hshQuery.put(strKey, new String[]{strData});
			}
			else
			{
				// it exists - obtain it
				String[] strDataOld = (String[])hshQuery.get(strKey);
				// create a new String[] item with increased size and
				// add the value to the hash
				String[] strDataNew = new String[strDataOld.length + 1];
				System.arraycopy(strDataOld, 0, strDataNew, 0, strDataOld.length);
				strDataNew[strDataOld.length] = strData;
				hshQuery.put(strKey, strDataNew);
			}
		}
		return hshQuery;
	}

	/**
	 * This method builds up a string with URL coding.
	 */
	public static final String toHexURL(String str)
	{
		StringBuffer strb = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if ((ch > 32) & (ch < 126) & ("%&=+#".indexOf(ch) == -1))
			{
				strb.append(ch);
			}
			else
			{
				strb.append("%");
				// TODO: This may be not correct when the char is > 127
				strb.append(hexDigit((byte)ch));
			}
		}
		return strb.toString();
	}

	/**
	 * Format the given date to a string according to the HTTP date specification.
	 * We are calculating in UTC and never, never, never use daylight saving
	 * times in here.
	 */
	public static final String toHTTPDate(long lngTime)
	{
		// create a SimpleDateFormat instance and set it all to UTC
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
				new Locale("en", "en"));
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return sdf.format(new Date(lngTime));
	}

	/**
	 * A small method used acting as a time delay thread by calling it. The
	 * parameter is the amount of milliseconds to wait.
	 */
	public static final void wait_ms(long t)
	{
		LockObject objLock = new LockObject();
		objLock.lo_wait(t);
		objLock.dispose();
	}

}
