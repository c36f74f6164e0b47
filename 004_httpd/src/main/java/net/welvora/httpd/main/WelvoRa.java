/*
 * Starts the HTTP server, supervises it from a low-priority watchdog thread, and tears it down or
 * rebuilds it on request. The constructor runs init, which loads the configuration, opens the log,
 * builds the virtual-host configuration, test-instantiates every configured module, starts the
 * server container, pauses one second, probes each virtual host and finally starts the watchdog
 * thread on run(). The watchdog polls semaphore files in the working directory to shut down,
 * reload host settings, restart or dump status. dispose releases everything and, when
 * blnRestartFlag is set, calls init again with the previous embedded mode, so a restart reuses
 * this same object. The failure checks inside init call dispose and return early.
 */
package net.welvora.httpd.main;

import de.norvania.sort.ComparatorStringReverse;
import de.norvania.sort.HelperSort;
import de.norvania.util.Application;
import de.norvania.util.HelperDT;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Date;
import java.util.TimeZone;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.Mod_Base;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.util.Alarm;
import net.welvora.httpd.util.CLF_Logger;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;

public class WelvoRa extends Application implements Runnable
{
	private LogContext logContext = null;
	private Configuration cnfConfig = null;
	private VHost_Configuration vhConfig = null;
	/**
	 * Server container; it is created after the log, so whenever it is non-null logContext is
	 * non-null too, and dispose sets it back to null.
	 */
	private Httpd_Container cntHTTPD = null;

	private Thread thrdWatchdog = null;

	/**
	 * Loop condition of the watchdog; it only becomes true once the watchdog thread has started.
	 */
	private boolean blnIsRunning = false;
	/**
	 * Read by dispose to decide whether to run init again; init clears it so a fresh start never
	 * carries a pending restart.
	 */
	private boolean blnRestartFlag = false;

	/**
	 * Created by the watchdog for its one-second pauses between rounds and released in dispose.
	 */
	private LockObject objLock = null;


	/**************************************************************************/

	/**
	 * Public constructor
	 */
	public WelvoRa(boolean blnEmbeddedMode)
	{
		// The whole startup runs synchronously here; the constructor returns either after the
		// watchdog thread is started or after a failed init has already disposed everything.
		init(blnEmbeddedMode);
	}

	/**************************************************************************/

	/**
	 * Verify hosts
	 */
	private void checkHosts()
	{
		// Each host gets a minimal request on the container's port and one response line is read;
		// an IOException marks that host as failed, any other Throwable ends the whole loop, and
		// the closing log line is written in both cases.
		try
		{
			String[] strHosts = vhConfig.getAllHosts();
			// Sorting with the reverse string comparator only fixes the order in which probes run
			// and their log lines appear.
			HelperSort.quick(strHosts, new ComparatorStringReverse());

			for (int i = 0; i < strHosts.length; i++)
			{
				Socket sok = null;
				String strHost = strHosts[i];
				// The configured name is kept for log messages, because for the default host
				// strHost is replaced by the bound address.
				String strVHost = strHost;

				// Default host: probe the bound address, skip it when bound to all interfaces
				if (strHost.equalsIgnoreCase("@default@") && (strHost = cntHTTPD.getSocketAddress().getHostAddress()).equals("0.0.0.0") == true)
				{
					continue;
				}

				OutputStreamWriter osw = null;
				BufferedReader br = null;

				try
				{
					// A name that cannot be resolved or a refused connection throws an
					// IOException, so it is logged as a failed vhost rather than ending the check.
					sok = new Socket(strHost, cntHTTPD.getSocketPort());

					osw = new OutputStreamWriter(sok.getOutputStream());
					br = new BufferedReader(new InputStreamReader(sok.getInputStream()));

					// The response line is never inspected, so any answer, even an error status or
					// a closed connection that yields null, counts as reachable.
					osw.write("TEST / HTTP/1.1\r\n");
					osw.write("Host: " + strHost + "\r\n");
					osw.write("\r\n");
					osw.flush();

					br.readLine();

					logContext.write("# VHost " + strVHost + " is up and reachable");
				}
				catch (IOException ex)
				{
					logContext.write("? VHost " + strVHost + " failed. Reason: " + ex.toString());
				}
				finally
				{
					Helper.close(sok);
				}
			}
		}
		catch (Throwable t)
		{
			logContext.write("? Error in checkHosts()", t);
		}

		logContext.write("# Done checking VHOSTS");
	}

	/**************************************************************************/

	/**
	 * Create a logcontext
	 */
	private LogContext createLogContext()
	{
		// Returns null when the log file cannot be opened, which init treats as fatal.
		LogContext log = null;

		// The screen filter falls back to the file filter before embedded mode clears the file
		// filter, so in embedded mode the screen still gets the configured options.
		if (cnfConfig.strLogScrn_Options.length() == 0)
		{
			cnfConfig.strLogScrn_Options = cnfConfig.strLogFile_Options;
		}

		// No file log filter in embedded mode
		if (cnfConfig.blnEmbeddedMode == true)
		{
			cnfConfig.strLogFile_Options = "";
		}

		try
		{
			log = new LogContext(cnfConfig.strLogFile_Path, cnfConfig.strLogFile_Praefix, cnfConfig.strLogFile_Suffix);

			log.setDateFormat(cnfConfig.strLogFile_DateFormat);
			log.setTimeFormat(cnfConfig.strLogFile_TimeFormat);
			log.setFilter_File(cnfConfig.strLogFile_Options);
			log.setFilter_Screen(cnfConfig.strLogScrn_Options);
			log.setYesterdayFile(cnfConfig.strLogFile_Yesterday);
			log.setLogfileKeep(cnfConfig.intLogFile_Keep);

			log.write("# Logfile opened");
		}
		catch (IOException e)
		{
			// The logger does not exist yet, so the failure can only go to standard error.
			System.err.println("Cannot open logfile");
			System.err.println(e);
			return null;
		}

		return log;
	}

	/**************************************************************************/

	/**
	 * Encapsulate instances disposal
	 */
	public void dispose()
	{
		if (logContext != null)
		{
			logContext.setSlowDown(0L);
		}

		// Sets the disposed flag inherited from Application before any resources are released.
		super.blnDisposed = true;

		// Called with -1 instead of the configured checkpoint interval that the watchdog passes on
		// each round.
		Mod_Statistics.dumpCheckpoints(-1L, logContext);

		if (cntHTTPD != null)
		{
			logContext.write("# Disposing instances");
			cntHTTPD.dispose();
			cntHTTPD = null;
		}

		if (logContext != null)
		{
			logContext.write("D Dispose CLF_Logger");
		}
		CLF_Logger.dispose();

		if (logContext != null)
		{
			logContext.write("D Dispose Config");
		}

		// Keep the mode for a possible restart
		boolean blnEmbeddedMode = false;

		// The mode is read before the configuration reference is dropped, because init needs it if
		// a restart follows.
		if (cnfConfig != null)
		{
			blnEmbeddedMode = cnfConfig.blnEmbeddedMode;
			Configuration.dispose();
			cnfConfig = null;
		}

		Alarm.dispose();

		if (logContext != null)
		{
			logContext.write("D Dispose Log");
		}

		if (logContext != null)
		{
			logContext.write("# Stopped ---------------------------");
			logContext.dispose();
			logContext = null;
		}

		if (objLock != null)
		{
			objLock.dispose();
			objLock = null;
		}

		// Restart re-enters init on the calling thread; when that is the watchdog, init starts a
		// new watchdog thread and the old watchdog then returns.
		if (blnRestartFlag == true)
		{
			init(blnEmbeddedMode);
		}
	}

	/**************************************************************************/

	/**
	 * Initialize
	 */
	private void init(boolean blnEmbeddedMode)
	{
		// All state is reset here, since a restart calls init again on an object that was already
		// used.
		super.blnDisposed = false;

		blnIsRunning = false;
		blnRestartFlag = false;

		// Each start, including a restart, overwrites the recorded server start time.
		GlobalStatistics_Record.lngServerStarted = TimeFactory.getTime();

		cnfConfig = Configuration.getConfig(blnEmbeddedMode);
		logContext = createLogContext();

		// dispose is written with null checks on logContext so that it can run in this state.
		if (logContext == null)
		{
			System.out.println("Cannot create logcontext");
			dispose();
			return;
		}

		logContext.write("# ----------------------------------------------------");
		logContext.write("# WelvoRa::HTTPD 1.30");
		logContext.write("# ----------------------------------------------------");

		// Info about current date/time
		Date d = new Date(TimeFactory.getTime());
		String tz = TimeZone.getDefault().getID();

		logContext.write("# Your timezone: " + tz);
		logContext.write("# Time/Date " + tz + ": " + HelperDT.getDDMMYYYY(d) + " " + HelperDT.getHHMMSS(d));
		logContext.write("# Time/Date GMT: " + net.welvora.httpd.util.Helper.toHTTPDate(d.getTime()));

		logContext.write("# Keep-alive: " + ((cnfConfig.blnKeepAlive == true) ? ("ON") : ("OFF")));
		logContext.write("# Embedded:  " + ((blnEmbeddedMode == true) ? ("true") : ("false")));

		CLF_Logger.init(cnfConfig, logContext);

		try
		{
			// Any Throwable from building the vhost configuration aborts startup without a log
			// entry here.
			vhConfig = new VHost_Configuration(cnfConfig, logContext);
		}
		catch (Throwable e)
		{
			dispose();
			return;
		}

		if (preloadMods() == false)
		{
			dispose();
			return;
		}

		cntHTTPD = new Httpd_Container(cnfConfig, vhConfig, logContext);

		// With no running instance there is nothing to supervise, so startup ends.
		if (cntHTTPD == null || cntHTTPD.getInstanceCount() == 0)
		{
			logContext.write("? No HTTPD Instances started, exit");
			dispose();
			return;
		}

		// This local lock shadows the field and exists only for the one-second pause before the
		// hosts are probed.
		LockObject objLock = new LockObject();

		// Give the instances a moment before checking the hosts
		objLock.lo_wait(1000L);
		objLock.dispose();

		// Now check Hosts
		checkHosts();

		// The watchdog thread runs this object's run() at minimum priority.
		thrdWatchdog = new Thread(this, "Watchdog");
		thrdWatchdog.setPriority(Thread.MIN_PRIORITY);
		thrdWatchdog.start();
	}

	/**************************************************************************/

	/**
	 * Main
	 */
	public static void main(String[] args)
	{
		boolean blnEmbedded = false;

		// Only a single argument beginning with "emb" selects embedded mode; no arguments, several
		// arguments or any other text start normal mode.
		if (args.length == 1 && args[0].startsWith("emb") == true)
		{
			blnEmbedded = true;
		}

		WelvoRa z = null;

		// Exceptions that escape startup are reported here.
		try
		{
			z = new WelvoRa(blnEmbedded);
		}
		catch (Throwable t)
		{
			if (z != null && z.logContext != null)
			{
				z.logContext.write("? Unhandled exception in .init():", t);
				z.logContext.dispose();
			}
			else
			{
				System.out.println("Unhandled exception in .init():");
				t.printStackTrace();
			}
		}
	}

	/**************************************************************************/

	/**
	 * Load modules so that errors caused by cnfConfig-file are recognized at startup
	 */
	private boolean preloadMods()
	{
		// An empty module list is fatal, and init disposes the server.
		if (cnfConfig.strModules.length == 0)
		{
			logContext.write("# Module list is empty. Please verify [MODULES] in welvora.ini");
			return false;
		}

		// Each name is loaded by reflection and must have a public constructor taking
		// Configuration and LogContext; the instance is discarded, and any Throwable (class
		// missing, no such constructor, constructor failure) returns false at once.
		for (int i = 0; i < cnfConfig.strModules.length; i++)
		{
			logContext.write("# Preloading Module " + cnfConfig.strModules[i]);

			try
			{
				Object[] objArgs = new Object[] { cnfConfig, logContext };

				Constructor c = Class.forName(cnfConfig.strModules[i]).getConstructor(new Class[] { Configuration.class, LogContext.class });
				Mod_Base mp = (Mod_Base)c.newInstance(objArgs);

				if (mp == null)
				{
					logContext.write("? Error preloading Module " + cnfConfig.strModules[i] + ": Got NULL after .newInstance(..)");
				}
			}
			catch (Throwable t)
			{
				logContext.write("? Error preloading Module: " + t.toString());
				return false;
			}
		}

		return true;
	}

	/**************************************************************************/

	/**
	 * Watchdog thread entry
	 */
	public void run()
	{
		// A Throwable from the watchdog is logged and the server disposed.
		try
		{
			watchdog();
		}
		catch (Throwable t)
		{
			logContext.write("? Error in Watchdog", t);
			dispose();
		}
	}

	/**************************************************************************/

	/**
	 * Watchdog
	 */
	private void watchdog()
	{
		// Field lock used for the one-second wait at the end of every round.
		objLock = new LockObject();
		blnIsRunning = true;

		// Relative names, so the semaphore files live in the process's working directory.
		File flSemShutdown = new File("shutdown");
		File flSemReload = new File("reload");
		File flSemRestart = new File("restart");
		File flSemStatus = new File("status");

		// Leftover semaphore files from an earlier run are removed so they do not trigger as soon
		// as the loop starts.
		flSemShutdown.delete();
		flSemReload.delete();
		flSemRestart.delete();
		flSemShutdown.delete();

		long lngNow = TimeFactory.getTime();
		long lngLastSemCheck = lngNow;
		long lngLastStatusDump = lngNow;

		logContext.write("D Started");

		while (blnIsRunning == true)
		{
			long lngCurrentTime = TimeFactory.getTime();

			// Runs on every round with the configured checkpoint interval.
			Mod_Statistics.dumpCheckpoints(cnfConfig.lngCheckpointSave, logContext);

			// Time is in milliseconds; with a value of 5000 and one-second rounds the files are
			// looked at roughly every fifth or sixth round, not every round.
			if ((lngCurrentTime - lngLastSemCheck) > cnfConfig.intSemaphoreCheck)
			{
				lngLastSemCheck = lngCurrentTime;

				// Shutdown is checked first, so if both shutdown and restart files exist, shutdown
				// wins; each file is deleted before acting so it fires once.
				if (flSemShutdown.exists() == true)
				{
					flSemShutdown.delete();

					logContext.write("# Shutdown initiated");

					blnIsRunning = false;
					// Clearing the restart flag keeps dispose from calling init again.
					blnRestartFlag = false;

					dispose();
					return;
				}

				if (flSemReload.exists() == true)
				{
					flSemReload.delete();

					logContext.write("# Reload VHOST config");

					try
					{
						// A failed reload disposes the server without setting the restart flag, so
						// the process stops.
						vhConfig.reload();
					}
					catch (Throwable e)
					{
						logContext.write("? Error during reload, shutdown");

						dispose();
						return;
					}

					// Hosts are probed again so the log shows whether the reloaded vhosts answer.
					checkHosts();
				}

				if (flSemRestart.exists() == true)
				{
					flSemRestart.delete();

					logContext.write("# Restart initiated");

					blnIsRunning = false;
					// With this flag set, dispose calls init on this thread and so restarts the
					// server.
					blnRestartFlag = true;

					dispose();
					return;
				}

				if (flSemStatus.exists() == true)
				{
					flSemStatus.delete();
					cntHTTPD.dumpStatus();
				}
			}

			// A value of zero or below disables periodic status dumps; otherwise one is written
			// once more than that many milliseconds have passed.
			if (cnfConfig.lngStatusDump > 0 && (lngCurrentTime - lngLastStatusDump) > cnfConfig.lngStatusDump)
			{
				lngLastStatusDump = lngCurrentTime;
				cntHTTPD.dumpStatus();
			}

			// This one-second wait bounds how often a round can run.
			objLock.lo_wait(1000L);
		}
	}

	/**************************************************************************/
}
