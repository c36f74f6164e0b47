package net.welvora.httpd.util;

import de.norvania.util.LockObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements a alarm timer, which can execute methods after
 * a certain time has expired. There is a resolution parameter, which bounds
 * the accuracy of the system. If this class is used with configuration entries
 * resolution needs to be set to milliseconds to. If not all entries would be
 * called every second. You've been warned :-)
 */

public final class Alarm implements Runnable
{

	//
	// Private class members, which are static
	//
	private static long lngResolution;
	/**
	 * Keys are the callbacks themselves, so registering the same callback again replaces its
	 * AlarmData and restarts its countdown.
	 */
	private static Hashtable hshTimers; // with AlarmData objects as values
	private static volatile boolean blnRunning;
	private static LockObject loNotify;
	private static Thread thrd;
	private static LockObject loThreadUp;

	static
	{
		// initialize the static members
		lngResolution = 0L; // needs to be set. when to short everything is
							// called continuely - when to high not callback
							// gets done ;)
		hshTimers = null;
		blnRunning = false; // controls the thread
		loNotify = new LockObject();
		thrd = null;
		loThreadUp = new LockObject();
	}

	//
	// Public methods
	//
	/**
	 * The one and only constuctor of this class
	 */

	public Alarm()
	{
		// initialize and start a deamon thread
		if (blnRunning)
		{
			// A thread is started only when register has already set blnRunning; while the service
			// is stopped, new Alarm() does nothing.
			thrd = new Thread(this, "Alarm");
			thrd.setPriority(Thread.MIN_PRIORITY);
			thrd.setDaemon(true);
			thrd.start();
		}
	}

	/**
	 * Remove the object from the running alarms
	 */
	public static final void deregister(AlarmCallback ac)
	{
		if (hshTimers == null)
		{
			return;
		}
		hshTimers.remove(ac);
	}

	/**
	 * Cleans up the service, stops the thread. NOTICE: After issuing this command
	 * the alarm timer is gone.
	 */
	public static final void dispose()
	{
		blnRunning = false;
		if (loNotify != null)
		{
			loNotify.lo_notify();
			loNotify.dispose();
		}
		if (loThreadUp != null)
		{
			loThreadUp.dispose();
		}
		try
		{
			// Waits at most 5 seconds for run to finish; an interrupt ends the wait early.
			if (thrd != null) thrd.join(5000);
		}
		catch (InterruptedException e) {}
		thrd = null;
	}

	/**
	 * Let the module wake up a callback implemented method
	 * (synchronized: requests that register at once start one timer thread)
	 */
	public static final synchronized void register(AlarmCallback ac, long lngInterval,
									  boolean blnOneShot)
	{
		// if alarms with a value of zero we ignore
		if (lngInterval <= 0)
		{
			return;
		}
		// initialize the system
		if (thrd == null)
		{
			// Order matters: blnRunning must be true before new Alarm() or no thread starts, and
			// the table must exist before run enumerates it. A resolution set earlier is replaced
			// by 1000 ms here. The lo_wait is on loThreadUp, which run notifies as its first step.
			blnRunning = true;
			lngResolution = 1000L;
			hshTimers = new Hashtable();
			new Alarm();
			loThreadUp.lo_wait();
		}
		// set or overwrite a value
		AlarmData ad = new AlarmData();
		ad.lngInterval = lngInterval;
		ad.lngIntervalSaved = lngInterval;
		ad.blnOneShot = blnOneShot;
		ad.blnRemoved = false;
		hshTimers.put(ac, ad);
	}

	/**
	 * Sometimes there are reasons to restart an existing alarm. This is done
	 * using this method. It returns immediately if there is none, otherwise
	 * the alarm is reset to the old value;
	 */
	public static final void restart(AlarmCallback ac)
	{
		// return if we were e.g. not initialized
		if ((thrd == null) || (hshTimers == null))
		{
			return;
		}
		// return if no entry is found
		AlarmData ad = (AlarmData)hshTimers.get(ac);
		if (ad == null)
		{
			return;
		}
		// just set the interval to be restored
		ad.lngInterval = ad.lngIntervalSaved;
		ad.blnRemoved = false;
	}

	/**
	 * The thread entry method
	 */
	public void run()
	{
		loThreadUp.lo_notify();
		while (blnRunning)
		{
			// Wakes after lngResolution ms or when dispose notifies loNotify, and blnRunning is
			// checked again before the table is touched.
			loNotify.lo_wait(lngResolution);
			if (!blnRunning)
			{
				break;
			}

			// now run thru
			Enumeration e = hshTimers.keys();
			while (e.hasMoreElements())
			{
				AlarmCallback ac = (AlarmCallback)e.nextElement();
				AlarmData ad = (AlarmData)hshTimers.get(ac);
				if (ad == null)
				{
					continue;
				}
				// if marked for removed - remove & continue
				if (ad.blnRemoved)
				{
					hshTimers.remove(ac);
					continue;
				}
				// else - decrement;
				ad.lngInterval -= lngResolution;
				if (ad.lngInterval <= 0)
				{
					try
					{
						// Callbacks run on this thread, so a slow one delays every other timer.
						// RuntimeExceptions are swallowed so one failing callback does not end the
						// loop, and the entry is still removed or reset.
						ac.alarmCallback();
					}
					catch (RuntimeException ex) {}
					// run once or reset ?
					if (ad.blnOneShot)
					{
						hshTimers.remove(ac);
					}
					else
					{
						ad.lngInterval = ad.lngIntervalSaved;
					}
				}
			}
		}
		loNotify.dispose();
		loThreadUp.dispose();
	}

	/**
	 * adjust the alarms resolution - this method has to be called directly after
	 * the creation of an alarm object to have any effect
	 */
	public static final void setResolution(long lngRes)
	{
		lngResolution = lngRes;
	}

}
