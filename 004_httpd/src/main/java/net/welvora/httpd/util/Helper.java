package net.welvora.httpd.util;

import de.norvania.util.LockObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.zip.ZipFile;

import net.welvora.httpd.mods.IntermediateModuleData;

/**
 * Class with some static helper functions.
 */
public final class Helper
{
  /**
   * Presence of a key means the file is locked. The stored value "0" is only a marker and is never
   * read.
   */
  private static Hashtable hshLockedFiles = new Hashtable ();

  /**
    * Creates a new Helper object.
    */
  private Helper ()
  {
  }
  // constructor



  /**
    * Checks an input string against a template.
    * The function is case-insensitive. The template might contain '*' for
    * "zero or more characters".
    * @param strChk String the check against the template
    * @param strTemplate String the template. He might contain '*'
    * @return boolean true, if strChk matches the template strTemplate
    * @exception NullPointerException if either parameter is null
    */
  public static final boolean checkString (String strChk, String strTemplate)
  {
    // Both sides are lowercased once, so the rest of the method compares case-insensitively and
    // regionMatches below can use ignoreCase false.
    String strC = strChk.toLowerCase ();
    String strT = strTemplate.toLowerCase ();

    // A template without '*' must match the whole string exactly, ignoring case.
    int posStar = strT.indexOf ('*');
    if (posStar == -1)
    {
      return strC.equals (strT);
    }

    // The match is successful, if the following condition is fulfiled for
    // all parts of the search pattern.
    // "part*part" means, that "part" can appear anywhere in the strChk. The
    // string "*" means, that anything will match the strTemplate.
    int intTempLen = strT.length ();
    int intChkLen = strC.length ();
    int intTempPos = 0;
    int intChkPos = 0;
    boolean blnAdvance = false; // search anywhere? Is there a leading '*'?
    // Walks the template one literal part at a time. Example "a*c" against "abc": "a" must sit at
    // position 0, '*' allows a skip, "c" is found at 2, and the position then ends at 3, which
    // equals the length.
    while (intTempPos < intTempLen)
    {
      // the current char in the template
      char curTemplate = strT.charAt (intTempPos);

      if (curTemplate == '*')
      {
        blnAdvance = true; // search anywhere
        intTempPos++;
        continue;
      }

      int posNextStar = strT.indexOf ('*', intTempPos);
      if (posNextStar == -1)
      {
        posNextStar = intTempLen;
      }

      String strTempCheck = strT.substring (intTempPos, posNextStar);
      intTempPos = posNextStar;

      if (blnAdvance)
      {
        // The final part is searched from the end, so it is anchored as late as possible. For "*c"
        // against "cac", indexOf would stop at 0 and leave "ac" unconsumed; lastIndexOf gives 2.
        // The check below rejects a last occurrence that overlaps text already matched, as with
        // "a*a" against "a".
        int posInStr = (intTempPos == intTempLen) ? strC.lastIndexOf (strTempCheck)
          : strC.indexOf (strTempCheck, intChkPos);
        if (posInStr == -1 || posInStr < intChkPos)
        {
          return false;
        }

        intChkPos = posInStr + strTempCheck.length ();
      }
      else
      {
        // A part not preceded by '*' must start exactly at the current position. A region reaching
        // past the end of strC yields false, not an exception.
        if (!strC.regionMatches (false, intChkPos, strTempCheck, 0,
            strTempCheck.length ()))
        {
          return false;
        }

        intChkPos += strTempCheck.length ();
      }

      // Only the part directly after a '*' may float. Later parts are anchored again.
      blnAdvance = false;
    } // while each part of the template


    // A trailing '*' accepts any remainder, including an empty one.
    if (blnAdvance)
    {
      return true;
    }

    return intChkPos == intChkLen; // the string is not "longer" than the template
  } // checkString



  /**
    * Close a stream. This function supports streams, sockets and server sockets.
    * Warning: All exceptions catched and discarded
    * @param objCloseable the stream to be closed
    * @see java.io.InputStream#close()
    * @see java.io.OutputStream#close()
    * @see java.io.Writer#close()
    * @see java.io.Reader#close()
    * @see java.net.Socket#close()
    * @see java.net.ServerSocket#close()
    */
  public static final void close (Object objCloseable)
  {
    // Null is accepted and ignored, so callers can close in cleanup code without a check.
    if (objCloseable == null)
    {
      return;
    }


    // Only IOException is swallowed. Objects of any other type fall through all branches and are
    // left untouched.
    try
    {
      if (objCloseable instanceof java.io.InputStream)
      {
        ((java.io.InputStream) objCloseable).close ();
      }
      else if (objCloseable instanceof java.io.OutputStream)
      {
        ((java.io.OutputStream) objCloseable).close ();
      }
      else if (objCloseable instanceof java.io.Writer)
      {
        (((java.io.Writer) objCloseable)).close ();
      }
      else if (objCloseable instanceof java.io.Reader)
      {
        ((java.io.Reader) objCloseable).close ();
      }
      else if (objCloseable instanceof java.net.Socket)
      {
        ((java.net.Socket) objCloseable).close ();
      }
      else if (objCloseable instanceof java.net.ServerSocket)
      {
        ((java.net.ServerSocket) objCloseable).close ();
      }
      else if (objCloseable instanceof RandomAccessFile)
      {
        ((RandomAccessFile) objCloseable).close ();
      }
      else if (objCloseable instanceof ZipFile)
      {
        ((ZipFile) objCloseable).close ();
      }
    } catch (IOException objERR)
    {
      // ignore
    }
  } // close



  /**
    * Lock a file.
    * This method is not very sophisticated, but it simply does the trick.
    * This method wrks as expected, if and only if all file locks are managed
    * properly via this helper class.
    * @param strFile String the file to check and lock
    * @return boolean true, if the file could be locked and was unlocked before
    * @exception NullPointerException if the parameter strFile is null
    * @see #fileUnlock
    */
  public static final boolean fileLock (String strFile)
  {
    // Test and insert happen under one monitor, so two threads asking for the same name cannot
    // both get true.
    synchronized (hshLockedFiles)
    {
      if (hshLockedFiles.containsKey (strFile))
      {
        return false;
      }

      hshLockedFiles.put (strFile, "0");
    }


    return true;
  } // fileLock



  /**
    * Get the enumeration with locked files.
    * @return Enumeration the enumeration with locked files
    */
  public static final Enumeration filesLocked ()
  {
    // Returns the names locked by fileLock and not yet released by fileUnlock.
    return hshLockedFiles.keys ();
  }



  /**
    * Unlock a file.
    * @param strFile String the file to unlock (see fileLock)
    * @return boolean true if successful
    * @exception NullPointerException if the parameter strFile is null
    * @see #fileLock
    */
  public static final boolean fileUnlock (String strFile)
  {
    // Unlocking a file that is not locked just returns false.
    synchronized (hshLockedFiles)
    {
      // remove returns null for a name that was never locked, which gives false.
      Object objR = hshLockedFiles.remove (strFile);
      return objR != null;
    }
  } // fileUnlock



  /**
    * Remove Hex / Percent encoding of a String.
    * @param str String the encoded input
    * @return String the decoded return
    */
  public static final String fromHexURL (String str)
  {
    // Without '%' the same instance is returned unchanged.
    if (str.indexOf ("%") == -1)
    {
      return str;
    }

    StringBuffer strb = new StringBuffer ();
    for (int i = 0; i < str.length (); i++)
    {
      // simply check, if the current position is only parse-able hex-data,
      // otherwise return the simple char
      if ((str.charAt (i) == '%') && (i < str.length () - 2))
      {
        String s = "";
        s += str.charAt (++i);
        s += str.charAt (++i);
        s = s.toLowerCase ();

        try
        {
          // Each escape yields one char between 0 and 255. Multi-byte sequences are not combined.
          strb.append ((char) Integer.parseInt (s, 16));
        } catch (NumberFormatException e)
        {
          throw new RuntimeException ("Unable to parse " + str);
        }
      }
      else
      {
        strb.append (str.charAt (i));
      }
    }

    return strb.toString ();
  } // fromHexURL



  /**
    * Parses a date in http format (RFC 822/1123). E.g. "EEE, dd MMM yyyy
    * HH:mm:ss z": Thu, 11 Dec 1998 20:41:05 GMT
    * @param s String the date to be parsed
    * @return long the milliseconds of the parsed date, or -1 if it cannot be parsed
    * @exception NullPointerException if the parameter s is null
    */
  public static final long fromHTTPDate (String s)
  {
    // A new formatter is made per call because SimpleDateFormat instances must not be shared
    // between threads. The English locale makes names like "Thu" and "Dec" parse whatever the
    // default locale is.
    SimpleDateFormat sdf = new SimpleDateFormat (
      "EEE, dd MMM yyyy HH:mm:ss z", new Locale ("en", "en"));

    sdf.setTimeZone (new SimpleTimeZone (0, "GMT"));

    try
    {
      // Results are whole seconds, so -1 cannot be a real parse result and serves as the failure
      // value.
      return sdf.parse (s).getTime ();
    } catch (ParseException e)
    {
      return -1;
    }
  } // fromHTTPDate



  /**
    * Returns the mime type of the file imd.strFileToServe as configured
    * in the MIME section of the vhost configuration. Falls back to the
    * "default" entry.
    * @param imd IntermediateModuleData with information about the requested file
    * @return String mime type
    */
  public static final String getMimeType (IntermediateModuleData imd)
  {
    // A name with no dot uses the "default" entry directly. Otherwise the text after the last dot
    // is trimmed and lowercased, so "index.HTML" looks up "html".
    String strExt = "default";
    int pp = imd.strFileToServe.lastIndexOf (".");
    if (pp != -1)
    {
      strExt = imd.strFileToServe.substring (pp + 1).trim ().toLowerCase ();
    }


    String strContentType = imd.iniVHOST.getPropertyString ("MIME", strExt);
    // An empty string is treated as "no entry" and falls back to "default".
    if (strContentType.length () == 0)
    {
      strContentType = imd.iniVHOST.getPropertyString ("MIME", "default");
    }

    return strContentType;
  } // getMimeType



  /**
    * Encode one byte to a ASCII representation of its hex value. E.g. "c4"
    * for decimal 196 (0xc4).
    * @param x byte The value to encode
    * @return String The ASCII encoding
    */
  public static final String hexDigit (byte x)
  {
    String s = "";
    char c;
    // The mask drops the sign extension of negative bytes. For 0xc4, x >> 4 is -4, and masking
    // leaves 12, giving 'c'. The result is always two lowercase hex chars.
    c = (char) ((x >> 4) & 0x0f);
    if (c > 9)
    {
      c = (char) ((c - 10) + 'a');
    }
    else
    {
      c = (char) (c + '0');
    }
    s += c;
    c = (char) (x & 0x0f);
    if (c > 9)
    {
      c = (char) ((c - 10) + 'a');
    }
    else
    {
      c = (char) (c + '0');
    }
    s += c;
    return s;
  }



  /**
    * Is strPath an absolute path? An absolute path starts with "/",
    * "\" or has the structure "c:\dir" or "c:/dir".
    * Attention: This function has no possibility to check, if the base of the
    * path is a possible device, that is currently mounted.
    * @param strPath String The path to test
    * @return boolean true, if strPath is an absolute path
    */
  public static final boolean isAbsolutePath (String strPath)
  {
    // Both separators count, so "\\server\share" is absolute too. An empty string is not absolute.
    if (strPath.startsWith ("/") || strPath.startsWith ("\\"))
    {
      return true;
    }

    // The length check prevents charAt(1) from failing on one-char input. Any letter plus colon
    // counts, even with no separator after it, as in "c:dir".
    if ((strPath.length () > 1) && (Character.isLetter (strPath.charAt (0))) &&
        (strPath.charAt (1) == ':'))
    {
      return true;
    }

    return false;
  }



  /**
    * Test function.
    * @param args the command line parameters
    */
  public static void main (String[] args)
  {
    System.out.println (pathFixup ("../Sitemap.htm", "/"));

    // test ressource
    Object o = new Object ();
    Class cl = o.getClass ();
    // The leading '/' makes the name resolve from the classpath root. A null result is passed to
    // close, which tolerates it.
    InputStream is = cl.getResourceAsStream ("/welvora.ini");
    System.out.println (is);
    close (is);
  }



  /**
    * Returns a non-"relative" String in the following sense:
    * Every occurrence of '[/\] followed by anything and [/\]..[/\] will be
    * replaced by one '/'. Every occurrence of '[/\][/\] will be replaced by
    * exactly one '/'.
    */
  public static final String pathFixup (String strOrg, String strSlash)
  {
    // strCmp is a separator-normalized copy. Every edit uses indices found in strCmp and is
    // applied to both strings at the same positions. This works only because both always have
    // equal length.
    String strCmp = strOrg;

    char chSlash = ' ';

    if (strSlash.length () == 0)
    {
      strSlash = "/";
      chSlash = '/';
    }
    else
    {
      chSlash = strSlash.charAt (0);
      strOrg = strOrg.replace ('/', chSlash);
      strOrg = strOrg.replace ('\\', chSlash);
    }
    strCmp = strCmp.replace ('/', chSlash);
    strCmp = strCmp.replace ('\\', chSlash);


    // "//" is reduced to one separator by keeping the first one.
    String cmp=strSlash+strSlash;
    int pp = 0;
    while ((pp = strCmp.indexOf (cmp)) != -1)
    {
      strCmp = strCmp.substring (0, pp + 1) + strCmp.substring (pp + cmp.length ());
      strOrg = strOrg.substring (0, pp + 1) + strOrg.substring (pp + cmp.length ());
    }

    // "/./" becomes a single separator.
    cmp=strSlash+"."+strSlash;
    pp = 0;
    while ((pp = strCmp.indexOf (cmp)) != -1)
    {
      strCmp = strCmp.substring (0, pp + 1) +
               strCmp.substring (pp + cmp.length ());
      strOrg = strOrg.substring (0, pp + 1) +
               strOrg.substring (pp + cmp.length ());
    }

    // "/../" removes the preceding segment. Example: "/a/b/../c" becomes "/a/c".
    cmp=strSlash+".."+strSlash;
    pp = 0;
    while ((pp = strCmp.indexOf (cmp)) != -1)
    {
      boolean blnFound = false;
      for (int i = pp - 1; i >= 0; i--)
      {
        if (strCmp.charAt (i) == chSlash)
        {
          strCmp = strCmp.substring (0, i + 1) +
                   strCmp.substring (pp + cmp.length ());
          strOrg = strOrg.substring (0, i + 1) +
                   strOrg.substring (pp + cmp.length ());
          blnFound = true;
          break;
        }
      }

      // With no earlier separator, everything up to the "/../" is dropped. A leading "/../" keeps
      // its first separator, so "/../x" becomes "/x" and "a/../b" becomes "b".
      if (!blnFound)
      {
        int cut = pp + cmp.length () - ((pp == 0) ? 1 : 0);
        strCmp = strCmp.substring (cut);
        strOrg = strOrg.substring (cut);
      }
    }

    // A leading "./" or "../" is cut while keeping the separator, taken from strCmp. Example:
    // "../Sitemap.htm" with "/" gives "/Sitemap.htm". In this step the separators come out
    // normalized even when strSlash was empty.
    cmp="."+strSlash;
    if (strOrg.startsWith (cmp))
    {
      strOrg = strCmp.substring (1);
    }

    cmp=".."+strSlash;
    if (strOrg.startsWith (cmp))
    {
      strOrg = strCmp.substring (2);
    }

    return strOrg;
  }



  /**
    * Remove all leading '\' and '/' from the input argument.
    * @param s String the input to be trimmed
    * @return String the input argument with all leading slashes and backslashes removed
    */
  public static final String removeLeadingSlashes (String s)
  {
    if (s.length () == 0)
    {
      return s;
    }


    // Mixed runs are removed too: "/\/a" gives "a". A string of only separators gives "".
    while (s.startsWith ("/") || s.startsWith ("\\"))
    {
      s = s.substring (1);
    }

    return s;
  } // removeLeadingSlashes



  /**
    * Remove all trailing '\' and '/' from the input argument.
    * @param s String the input to be trimmed
    * @return String the input argument with all trailing slashes and backslashes removed
    */
  public static final String removeTrailingSlashes (String s)
  {
    if (s.length () == 0)
    {
      return s;
    }


    // Likewise "a/\/" gives "a", and only separators give "".
    while (s.endsWith ("/") || s.endsWith ("\\"))
    {
      s = s.substring (0, s.length () - 1);
    }

    return s;
  } // removeTrailingSlashes



  /** Returns the file part of a path. */
  public static final String splitPath_getFile (String s)
  {
    if (s.length () == 0)
    {
      return s;
    }


    int pp1 = s.lastIndexOf ("/");
    int pp2 = s.lastIndexOf ("\\");
    // The later of the two separator kinds wins. Without either, pp is -1 and the whole string is
    // returned. Example: "a/b\c.txt" gives "c.txt". A trailing separator gives "".
    int pp = pp1 < pp2 ? pp2 : pp1;

    return s.substring (pp + 1);
  } // splitPath_getFile



  /** Returns the path part of a path. The path has a trailing '/' or '\'. */
  public static final String splitPath_getPath (String s)
  {
    if (s.length () == 0)
    {
      return s;
    }


    int pp1 = s.lastIndexOf ("/");
    int pp2 = s.lastIndexOf ("\\");

    if ((pp1 == -1) && (pp2 == -1))
    {
      return s;
    }

    // Example: "/a/b.txt" gives "/a/", keeping the separator.
    int pp = pp1 < pp2 ? pp2 : pp1;

    return s.substring (0, pp + 1);
  } // splitPath_getPath



  /**
    * Encode all chars <= hex 20 and >= 0x7E to ASCII Hex-Codes.
    * @see #fromHexURL
    * @param str String the unencoded input
    * @return String the encoded String
    */
  public static final String toHexURL (String str)
  {
    StringBuffer strb = new StringBuffer ();
    for (int i = 0; i < str.length (); i++)
    {
      char ch = str.charAt (i);
      // Only 0x21 to 0x7D pass through. Space, control chars, '~' and everything above are
      // escaped, so a space becomes "%20".
      if ((ch > 0x20) && (ch < 0x7E))
      {
        strb.append (ch);
      }
      else
      {
        strb.append ("%");
        strb.append (hexDigit ((byte) ch));
      }
    }

    return strb.toString ();
  } // toHexURL



  /**
    * Formats a timestamp as http-date (RFC 822/1123). E.g. "EEE, dd MMM yyyy
    * HH:mm:ss z": Thu, 11 Dec 1998 20:41:05 GMT
    * @see #fromHTTPDate
    * @param lngTime long the timestamp to be formatted
    * @return String the formated timestamp
    */
  public static final String toHTTPDate (long lngTime)
  {
    // A formatter per call, for the same thread and locale reasons as fromHTTPDate.
    SimpleDateFormat sdf = new SimpleDateFormat (
      "EEE, dd MMM yyyy HH:mm:ss z", new Locale ("en", "en"));

    // Timezone. GMT
    sdf.setTimeZone (new SimpleTimeZone (0, "GMT"));

    // Setze Format
    return sdf.format (new java.util.Date (lngTime));
  } // toHTTPDate



  /** Returns the parent URL, ending with '/'. */
  public static final String urlUp (String strURL)
  {
    // One trailing '/' is removed first, so "/a/b/" goes up to "/a/" instead of staying put. "/"
    // becomes "", and a string without '/' comes back without a trailing slash.
    if (strURL.endsWith ("/"))
    {
      strURL = strURL.substring (0, strURL.length () - 1);
    }

    int pp = strURL.lastIndexOf ("/");
    if (pp != -1)
    {
      strURL = strURL.substring (0, pp + 1);
    }

    return strURL;
  } // urlUp



  /** Waits for t milliseconds. */
  public static final void wait_ms (long t)
  {
    // A new lock object per call, so concurrent callers never share a monitor.
    LockObject objLock = new LockObject ();
    objLock.lo_wait (t);
    objLock.dispose ();
  } // wait_ms


}
