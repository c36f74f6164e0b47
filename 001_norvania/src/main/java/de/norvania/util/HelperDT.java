/*
 * Formats Date values with fixed date and time patterns, and turns a millisecond duration into
 * day, hour, minute and second text. A null date stands for the current time. All date methods
 * share one SimpleDateFormat. Each locks it while applying its pattern and formatting, so no other
 * thread can switch the pattern in between.
 */
package de.norvania.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HelperDT {

	/**
	 * Datumsformate
	 */
	private static String strDateYYYMMDD	= "yyyyMMdd";
	private static String strDateDDMMYYYY	= "dd.MM.yyyy";
	private static String strDateDDMMYY	= "dd.MM.yy";
	private static String strTimeHHMMSS	= "HH:mm:ss";
	private static String strTimeHHMM	= "HH:mm";

	/**
	 * Shared and mutable; use it only inside synchronized(sdf), as the methods below do.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat();

	//
	//	Constructor
	//

	private HelperDT() {
	}

	public static final String getDDMMYY(Date dt) {

		// Noch keins?
		if (dt == null) dt = new Date();

		// The pattern switch and format must happen under one lock, or another thread's pattern
		// could apply.
		synchronized(sdf) {
			sdf.applyPattern(strDateDDMMYY);
			return sdf.format(dt);
		}

	}

	public static final String getDDMMYYYY(Date dt) {

		// Noch keins?
		if (dt == null) dt = new Date();

		synchronized(sdf) {
			sdf.applyPattern(strDateDDMMYYYY);
			return sdf.format(dt);
		}

	}

	public static final String getHHMM(Date dt) {

		// Noch keins?
		if (dt == null) dt = new Date();

		synchronized(sdf) {
			sdf.applyPattern(strTimeHHMM);
			return sdf.format(dt);
		}

	}

	public static final String getHHMMSS(Date dt) {

		// Noch keins?
		if (dt == null) dt = new Date();

		synchronized(sdf) {

			sdf.applyPattern(strTimeHHMMSS);

			return sdf.format(dt);

		}

	}

	public static final String getRuntimeDHMS(final long lngMS) {

		// Umrechnen
		long lngTime = lngMS / 1000;

		// S
		final int intS = (int) (lngTime % 60);
		// Example: 90061000 ms is 90061 s, which gives 1 s and 1501 min, then 1 min and 25 h, then
		// 1 h and 1 d: "1d 1h 1m 1s". Negative input yields negative parts, because % keeps the
		// sign.
		lngTime /= 60;

		// M
		final int intM = (int) (lngTime % 60);
		lngTime /= 60;

		// H
		final int intH = (int) (lngTime % 24);
		lngTime /= 24;

		// D
		final int intD = (int) lngTime;

		// Zusammen
		return (new StringBuffer())
			.append(intD)
			.append("d ")
			.append(intH)
			.append("h ")
			.append(intM)
			.append("m ")
			.append(intS)
			.append("s").toString();

	}

	/**
	 * Gives eight digits, year first, such as a value that sorts the same way as text and as a
	 * date.
	 */
	public static final String getYYYMMDD(Date dt) {

		// Noch keins?
		if (dt == null) dt = new Date();

		synchronized(sdf) {
			sdf.applyPattern(strDateYYYMMDD);
			return sdf.format(dt);
		}

	}

}
