/*
 * Formats dates and times through one shared SimpleDateFormat, using either fixed patterns or
 * patterns taken from a locale. Each formatting method substitutes the current time for a null
 * date. It then applies its pattern and formats while holding the formatter's lock, so concurrent
 * callers cannot swap the pattern between those two steps. getLocalizedPattern supplies the
 * locale-dependent patterns, and getRuntimeDHMS turns a millisecond duration into a day, hour,
 * minute and second string.
 */
package de.norvania.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HelperDT {

  private static String strDateYYYYMMDD = "yyyyMMdd";
  private static String strDateYYYYMM = "yyyyMM";
  private static String strDateYYYY = "yyyy";
  private static String strDateMMYYYY = "MM.yyyy";

  private static String strDateDDMMYYYY = "dd.MM.yyyy";
  private static String strDateDDMMYY = "dd.MM.yy";

  private static String strTimeHHMMSS = "HH:mm:ss";
  private static String strTimeHHMM = "HH:mm";

  /**
   * Shared by every formatting method; SimpleDateFormat keeps the applied pattern as mutable
   * state, which is why each use is wrapped in synchronized (sdf).
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat();

  private HelperDT() {}

  public static final String getDDMMYY(Date dat) {
    return getDDMMYY(dat, Locale.getDefault());
  }

  public static final String getDDMMYY(Date dat, Locale loc) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      // Index 7 is the locale's SHORT date pattern: DateFormat.SHORT is 3, and date patterns start
      // at offset 4.
      sdf.applyPattern(getLocalizedPattern(loc)[7]);
      return sdf.format(dat);
    }
  }

  public static final String getDDMMYYYY(Date dat) {
    return getDDMMYYYY(dat, Locale.getDefault());
  }

  public static final String getDDMMYYYY(Date dat, Locale loc) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      // Index 6 is the locale's MEDIUM date pattern.
      sdf.applyPattern(getLocalizedPattern(loc)[6]);
      return sdf.format(dat);
    }
  }

  public static final String getHHMM(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strTimeHHMM);
      return sdf.format(dat);
    }
  }

  public static final String getHHMMSS(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strTimeHHMMSS);
      return sdf.format(dat);
    }
  }

  public static String[] getLocalizedPattern(Locale loc) {
    // Array layout: indices 0 to 3 hold the time patterns for FULL, LONG, MEDIUM and SHORT, and
    // indices 4 to 7 hold the date patterns for the same styles.
    String[] s = null;

    try {
      s = new String[8];
      for (int i = DateFormat.FULL; i <= DateFormat.SHORT; i++) {
        // The cast throws if the locale yields a formatter that is not a SimpleDateFormat; the
        // catch then discards any partly filled array.
        s[i] = ((SimpleDateFormat) DateFormat.getTimeInstance(i, loc)).toPattern();
        s[i + 4] = ((SimpleDateFormat) DateFormat.getDateInstance(i, loc)).toPattern();
      }
    } catch (Throwable e) { s = null; }

    // fall back to German patterns if the locale data is unavailable
    if (s == null || s.length < 8) {
      s = new String[8];
      s[0] = "H.mm' Uhr 'z";
      s[1] = "HH:mm:ss z";
      s[2] = "HH:mm:ss";
      s[3] = "HH:mm";
      s[4] = "EEEE, d. MMMM yyyy";
      s[5] = "d. MMMM yyyy";
      s[6] = "dd.MM.yyyy";
      s[7] = "dd.MM.yy";
    }

    return s;
  }

  public static final String getMMYYYY(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strDateMMYYYY);
      return sdf.format(dat);
    }
  }

  public static final String getRuntimeDHMS(long lngMS) {

    // Example: 90061000 ms gives 90061 s, so 1 s remains; 1501 min gives 1 m; 25 h gives 1 h and 1
    // d, yielding "1d 1h 1m 1s". Negative input yields negative components.
    long lngTime = lngMS / 1000;

    int intS = (int) (lngTime % 60);
    lngTime = lngTime / 60;

    int intM = (int) (lngTime % 60);
    lngTime = lngTime / 60;

    int intH = (int) (lngTime % 24);
    lngTime = lngTime / 24;

    int intD = (int) lngTime;

    return new StringBuffer()
      .append(intD)
      .append("d ")
      .append(intH)
      .append("h ")
      .append(intM)
      .append("m ")
      .append(intS)
      .append("s")
      .toString();

  }

  public static final String getYYYY(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strDateYYYY);
      return sdf.format(dat);
    }
  }

  public static final String getYYYYMM(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strDateYYYYMM);
      return sdf.format(dat);
    }
  }

  public static final String getYYYYMMDD(Date dat) {
    if (dat == null) {
      dat = new Date();
    }

    synchronized (sdf) {
      sdf.applyPattern(strDateYYYYMMDD);
      return sdf.format(dat);
    }
  }
}
