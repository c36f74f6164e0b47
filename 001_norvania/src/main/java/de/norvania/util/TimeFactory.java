/*
 * Produces timestamps and unique identifiers from a clock that can be replaced. getTime reads the
 * system clock unless setTimeFactoryImpl has installed a subclass. createUID combines that time
 * with a counter kept in shared static state.
 */
package de.norvania.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeFactory {

  private static TimeFactory tfImpl;
  
  private static long lngLastTime = 0;

  private static int intTimeIndex = 0;
  
  private static final DateFormat dfUID = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  
  private static final Date dateUID = new Date();

  protected TimeFactory() {
  }

  /**
   * Formats the time to the millisecond and appends 1000 plus a counter that restarts whenever the
   * time changes. Two calls in the same millisecond therefore end in 1000 and then 1001.
   * Synchronization guards the shared counter, the Date and the formatter.
   */
  public static synchronized String createUID() {
    StringBuffer strb = new StringBuffer(20);
    long lngNewTime = getTime();
    if(lngNewTime == lngLastTime) {
      intTimeIndex++;
    }
    else {
      intTimeIndex = 0;
    }
    dateUID.setTime(lngNewTime);
    strb.append(dfUID.format(dateUID));
    strb.append(1000 + intTimeIndex);
    lngLastTime = lngNewTime;
    return strb.toString();
  }

  public static long getTime() {
    if (tfImpl == null) {
      return System.currentTimeMillis();
    }
    return tfImpl.getTimeImpl();
  }
  
  protected abstract long getTimeImpl();
      
  public static void setTimeFactoryImpl(TimeFactory tf) {
    tfImpl = tf;
  }
    
}
