/*
 * Splits a millisecond timestamp counted from 1 January 1970 into a calendar date and a time of
 * day, with no time-zone shift. setTime adds the day number of 1970-01-01 to the timestamp's whole
 * days and converts the sum back with julian2date0. It takes the time of day from the milliseconds
 * and keeps both in datNow and timNow, which isLeapYear reads.
 */
package de.norvania.calendar;

import java.util.TimeZone;

public class UDate {

  /**
   * This inner Date hides java.util.Date, which is why setTime names the library class in full.
   */
  class Date {
    int intDay;
    int intMonth;
    int intYear;

    Date() {
    }

    Date(int y, int m, int d) {
      intYear = y;
      intMonth = m;
      intDay = d;
    }

    public String toString() {
      return new StringBuffer().append(intDay).append(" ").append(intMonth).append(" ")
              .
              append(intYear).toString();
    }
  }


  class Time {
    int intHour;
    int intMinute;
    int intSecond;
    int intMilli;

    Time() {
    }

    Time(int h, int m, int s, int ms) {
      intHour = h;
      intMinute = m;
      intSecond = s;
      intMilli = ms;
    }

    public String toString() {
      return new StringBuffer().append(intHour).append(":").append(intMinute).append(":").
          append(
            intSecond).append(".").append(intMilli).toString();
    }
  }


  private Date datNow = null;
  private Time timNow = null;

  public UDate(long lngTime) {
    setTime(lngTime);
  }

  private long date2julian0(Date d) {

    int hv;
    // January and February count as months 13 and 14 of the previous year.
    if (d.intMonth > 2) {
      hv = 0;
    } else {
      hv = 1;
    }

    int t1 = (int) Math.floor((d.intMonth + hv * 12 + 1) * 30.6001);
    int t2 = (int) Math.floor((d.intYear - hv) * 365.25 + d.intDay);

    // For 1970-01-01: t1 = floor(14 * 30.6001) = 428 and t2 = floor(1969 * 365.25 + 1) = 719178,
    // giving 719606.
    return t1 + t2;
  }

  public boolean isLeapYear() {

    if ((datNow.intYear % 4 == 0) && ((datNow.intYear % 100 != 0) || (datNow.intYear % 400 == 0))) {
      return true;
    } else {
      return false;
    }
  }

  private Date julian2date0(long lngJul) {
    Date d = new Date();

    // This reverses date2julian0. For 719606 the year is 1969, and the remainder 429 gives month
    // 14 and day 1. The fix-up below then turns month 13 into January 1970.
    d.intYear = (int) Math.floor((lngJul - 122.1) / 365.25);

    double hv = lngJul - Math.floor(d.intYear * 365.25);
    d.intMonth = (int) Math.floor(hv / 30.6001);
    d.intDay = (int) (hv - Math.floor(d.intMonth * 30.6001));

    d.intMonth -= 1;

    if (d.intMonth > 12) {
      d.intYear += 1;
      d.intMonth = d.intMonth % 12;
    }

    return d;
  }

  public static void main(String[] args) {
    new UDate(System.currentTimeMillis());
  }

  private Time ms2time(long lngTime) {
    long tmp = lngTime;
    Time t = new Time();

    // 90,061,001 ms gives milli 1, second 1, minute 1 and hour 25 % 24 = 1. Whole days are handled
    // in setTime.
    t.intMilli = (int) (tmp % 1000);
    tmp = tmp / 1000;

    t.intSecond = (int) (tmp % 60);
    tmp = tmp / 60;

    t.intMinute = (int) (tmp % 60);
    tmp = tmp / 60;

    t.intHour = (int) (tmp % 24);

    return t;
  }

  public void setTime(long lngTime) {

    long lngUnixDayOffset = date2julian0(new Date(1970, 1, 1));

    datNow = julian2date0((long) (lngTime / (1000 * 60 * 60 * 24)) + lngUnixDayOffset);
    timNow = ms2time(lngTime);

    System.out.println(new StringBuffer().append("GMT Date: ").append(datNow).toString());
    System.out.println(new StringBuffer().append("GMT Time: ").append(timNow).toString());
    System.out.println(new StringBuffer().append("Java    : ").append(new java.util.Date(lngTime)
        .toString()).
            toString());
    System.out.println(new StringBuffer().append("Default Java TZ: ").append(TimeZone.getDefault())
        .toString());
    System.out.println(lngUnixDayOffset * 1000 * 60 * 60 * 24);
  }

  private long time2ms(Time tim) {
    long l = 0;

    l +=
        tim.intHour * 60L * 60L * 1000L;

    l +=
        tim.intMinute * 60L * 1000L;

    l +=
        tim.intSecond * 1000L;

    l +=
        tim.intMilli;

    return l;
  }

  private int weekday0(Date d) {
    long l = date2julian0(d);
    // Returns 1 to 7, with 7 in place of 0. For 1970-01-01, (719606 - 2) mod 7 = 4.
    l -= 2;
    l = l - (int) (l / 7) * 7;
    if (l == 0) {
      l = 7;
    }

    return (int) l;
  }

}
