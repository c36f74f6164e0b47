package de.norvania.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Description: manages Time in the whole Application Server<br />
 * use the UID functions if you need having timestamps as numbers</p>
 */
public abstract class TimeFactory
{
	private static TimeFactory tfImpl;
	private static long lngLastTime = 0; //time of the last created UID
	private static int intTimeIndex = 0; //is used for separating commands in same millisecond range

	private final static DateFormat dfUID =
			new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private final static Date dateUID = new Date();

	/**
	 create Unique identification from the current time, like "20031220214320015"
	 followed by three more digits counting the UIDs created in the same millisecond,
	 e.g. "20031220214320015001"
	 */
	public synchronized static String createUID()
	{
		StringBuffer strb = new StringBuffer(20);

		long lngNewTime = TimeFactory.getTime();
		// The counter rises only while calls fall into the same millisecond. The method is
		// synchronized because the counter, Date and format are shared.
		if (lngNewTime == lngLastTime) intTimeIndex++;
		else intTimeIndex = 0;

		dateUID.setTime(lngNewTime);
		strb.append(dfUID.format(dateUID));
		// Adding 1000 and dropping the first digit gives three digits, e.g. index 7 gives "1007"
		// and then "007".
		strb.append(String.valueOf(1000 + intTimeIndex).substring(1));
		lngLastTime = lngNewTime;

		return strb.toString();
	}

	/**
	 retrieves the Logging time as current time in milliseconds as long.  This value may differ from
	 internal System clock.
	 * @return logging time in milliseconds
	 */
	public static long getTime()
	{
		// Without an installed implementation this is the system clock. setTimeFactoryImpl swaps
		// the time source for every caller, LogContext included.
		if (tfImpl == null) return System.currentTimeMillis();
		return tfImpl.getTimeImpl();
	}

	protected abstract long getTimeImpl();

	/**
	 * override factory implementation singleton like
	 * @param tf
	 */
	public static void setTimeFactoryImpl(TimeFactory tf)
	{
		tfImpl = tf;
	}

	protected TimeFactory()
	{
		//nothing
	}
}
