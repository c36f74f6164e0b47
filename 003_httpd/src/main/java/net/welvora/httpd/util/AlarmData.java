package net.welvora.httpd.util;

/**
 * Internal Class of the Alarm-Service<br />
 * <p>
 */
public final class AlarmData
	{
	public boolean blnOneShot = true;
	/**
	 * Remaining time in milliseconds. run() subtracts the resolution on each tick and fires the
	 * callback at zero or below.
	 */
	public long lngInterval = 0;
	/**
	 * Reload value for repeating alarms and for restart().
	 */
	public long lngIntervalSaved = 0;
	public boolean blnRemoved = false;
	} // class AlarmData
