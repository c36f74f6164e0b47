package net.welvora.httpd.util;

import de.norvania.util.LockObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Use Alarm like an Java-Runnable. To stop the alarm thread use dispose()<br />
 * @see net.welvora.httpd.util.AlarmCallback For a sample
 */
public final class Alarm implements Runnable
	{
	// ========================================================================
	// Private
	// ========================================================================

	/** Resolution of the Timer (milliseconds) */
	private static long lngResolution = 0;

	/** The list i use for the timer */
	private static java.util.Hashtable hshTimers = null;

	/** Is running? */
	private static volatile boolean blnRunning = false;

	/** Used to lock ;-) and do something usefull */
	private static de.norvania.util.LockObject loNotify = new de.norvania.util.LockObject();

	/** The Alarm-Thread */
	private static java.lang.Thread thrd = null;

	/** A little lock for initializing the Timer */
	private static de.norvania.util.LockObject loThreadUp = new de.norvania.util.LockObject();

	// ========================================================================
	// Public
	// ========================================================================

	/**
	 * If an Alarm is registered first time, the Thread is created and
	 * started, which calls run() ;-)
	 */
	public Alarm()
		{
		// register() sets blnRunning to true before creating the instance, which makes this start
		// the thread.
		if(blnRunning==true)
			{
			thrd = new Thread((Runnable)this, "Alarm");
			thrd.setPriority(Thread.MIN_PRIORITY);
			// Daemon, so a running alarm thread does not keep the JVM alive.
			thrd.setDaemon(true);
			thrd.start();
			} // if()
		} // Alarm()

	/**
	 * deregister: removes a AlarmCallback from the alarm-list. This is possible
	 * because i use Hashtable
	 * @param ac The AlarmCallback-Instance that i have to remove
	 */
	public static final void deregister(AlarmCallback ac)
		{
		if(hshTimers==null)
			return;

		hshTimers.remove(ac);
		} // deregister()

	/**
	 * Alarm-Thread is removed.<br />
	 * <b>Attention:</b> <u>all alarms are removed</u>
	 */
	public static final void dispose()
		{
		// Cleared before the notify so the woken thread sees it and leaves its loop.
		blnRunning = false;
		loNotify.lo_notify();
		} // dispose()

	/**
	 * register: add a new AlarmCallback to the list
	 * @param ac Instance of the AlarmCallback-Interface implementation
	 * @param lngInterval Interval
	 * @param blnOneShot Run a once?
	 */
	public static final void register(AlarmCallback ac, long lngInterval, boolean blnOneShot)
		{
		AlarmData ad = null;

		// Zero or negative intervals are ignored. Such an entry would otherwise fire on every
		// tick.
		if(lngInterval<=0)
			return;

		// The first registration creates the table and the thread and resets the resolution to
		// 1000 ms, overriding setResolution(). It then waits on loThreadUp, which run() notifies
		// first thing.
		if(thrd==null)
			{
			blnRunning = true;
			lngResolution = 1000;
			hshTimers = new java.util.Hashtable();
			new Alarm();
			loThreadUp.lo_wait();
			} // if()

		ad = new AlarmData();
		ad.lngInterval = lngInterval;
		ad.lngIntervalSaved = lngInterval;
		ad.blnOneShot = blnOneShot;
		ad.blnRemoved = false;

		// Registering the same callback again replaces its data and restarts its countdown.
		hshTimers.put(ac, ad);
		} // register()

	/**
	 * restart: restarts the Timer (only if the Timer is running)
	 * @param ac The instance of the recycled AlarmCallback-Implementation
	 */
	public static final void restart(AlarmCallback ac)
		{
		AlarmData ad = null;

		if(thrd==null || hshTimers==null)
			return;

		// A one-shot entry is removed after firing, so restart() finds nothing for it and returns.
		ad = (AlarmData)hshTimers.get(ac);
		if(ad==null)
			return;

		ad.lngInterval = ad.lngIntervalSaved;
		ad.blnRemoved = false;
		} // restart()

	/**
	 * Implementation of the Runnable-Interface from java.lang.Thread. That's
	 * the Alarm-Timer dude it tells the waiting AlarmCallback-Instances that
	 * the problem is near ...
	 */
	public void run()
		{
		AlarmData ad = null;
		java.util.Enumeration e = null;
		AlarmCallback ac = null;

		loThreadUp.lo_notify();

		while(blnRunning==true)
			{
			// Ticks every lngResolution ms. dispose() notifies to end the wait early.
			loNotify.lo_wait(lngResolution);
			if(blnRunning==false)
				break;

			e = hshTimers.keys();
			while(e.hasMoreElements())
				{
				ac = (AlarmCallback)e.nextElement();
				ad = (AlarmData)hshTimers.get(ac);
				if(ad==null)
					{
					continue;
					} // if()

				// Was the AlarmCallback removed?
				if(ad.blnRemoved==true)
					{
					hshTimers.remove(ac);
					continue;
					} // if()

				// Counts down in steps of the resolution, so the delay rounds up to a multiple of
				// it. For example, 2500 ms with resolution 1000 fires on the third tick, after
				// about 3000 ms.
				ad.lngInterval -= lngResolution;
				if(ad.lngInterval<=0)
					{
					// Exceptions are swallowed so that one failing callback cannot end the thread
					// and stop the others.
					try
						{
						ac.alarmCallback();
						} // try
					catch(RuntimeException ex)
						{
						} // catch()

					if(ad.blnOneShot==false)
						{
						ad.lngInterval = ad.lngIntervalSaved;
						} // if()
					else
						{
						hshTimers.remove(ac);
						} // else()
					} // if()
				} // while()
			} // while()

		// Reached only after dispose(). The lock objects are released here.
		loNotify.dispose();
		loThreadUp.dispose();
		} // run()

	/**
	 * Set the Resolution of the Alarm-Thread.<br />
	 * <b>Attention:</b> The first register() call resets this value to
	 * 1000 milliseconds.<br />
	 * @param lngRes Resolution in milliseconds
	 */
	public static final void setResolution(long lngRes)
		{
		lngResolution = lngRes;
		} // setResolution()
	} // class Alarm
