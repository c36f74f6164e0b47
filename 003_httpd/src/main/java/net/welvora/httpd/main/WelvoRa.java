/*
 * Starts and supervises an HTTP server process. init loads the configuration, opens the log,
 * optionally creates a session manager by reflection, and builds the virtual-host configuration.
 * It then test-loads every configured module, starts the server container, probes each virtual
 * host, and starts a low-priority watchdog thread that polls control files in the working
 * directory. dispose releases the fields that init filled and clears them to null. If the restart
 * flag is set, it calls init again on the same object. Every failure inside init calls dispose and
 * returns, so the constructor can finish with the object already disposed.
 */
package net.welvora.httpd.main;

import de.norvania.sort.ComparatorStringReverse;
import de.norvania.sort.HelperSort;
import de.norvania.util.Application;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperValidate;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Date;
import java.util.TimeZone;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.Mod_Base;
import net.welvora.httpd.mods.Mod_LRWP;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.servlet.SessionManager;
import net.welvora.httpd.util.Alarm;
import net.welvora.httpd.util.CLF_Logger;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;

/**
 * Runnable is implemented only for the watchdog thread; run is its entry point.
 */
public class WelvoRa extends Application implements Runnable {

	private LogContext	logContext		= null;
	private Configuration		cnfConfig		= null;
														
	private VHost_Configuration		vhConfig		= null;
	private SessionManager			smManager		= null;
	private Httpd_Container				cntHTTPD			= null;

	/**
	 * Created only when the configuration is not in no-watchdog mode.
	 */
	private Thread		thrdWatchdog	= null;

	/**
	 * Loop condition of watchdog; set true when the loop starts and cleared by signal_restart and
	 * signal_shutdown.
	 */
	private boolean		blnIsRunning	= false;
	/**
	 * Read at the end of dispose; when true, dispose re-runs init with the saved mode and ini
	 * path.
	 */
	private boolean		blnRestartFlag	= false;
	
	/**
	 * Created by watchdog to pace its loop and disposed in dispose.
	 */
	private LockObject	objLock			= null;

	/**
	 * -1 means no override; main fills it from a single numeric argument and init copies it into
	 * the configured listen port.
	 */
	private static int intCMD_OverridePort = -1;

	/**
	 * init runs between the two thread-name calls; nothing is thrown for a failed start, which
	 * shows only in the log and the disposed state.
	 */
	public WelvoRa(long AMODE, String strAlternateIniFile) {	
		
		super.setThreadName("ZT-HTTP");

		init(AMODE, strAlternateIniFile);

		super.resetThreadName();

	}

	/**
	 * Host names are sorted with a reverse string comparator, then each is probed in turn. An
	 * IOException is logged for that host and the loop goes on; any other Throwable ends the whole
	 * check.
	 */
	private void checkHosts() {
		try {
			Socket sok = null;
			String strVHost = "?";
			BufferedReader br = null;
			OutputStreamWriter osw = null;
			String strVhosts[] = vhConfig.getAllHosts();

			HelperSort.quick(strVhosts, new ComparatorStringReverse());
			for ( int i = 0; i < strVhosts.length; i++) {
				sok = null;
				br = null;
				osw = null;

				String strHost = strVhosts[i];
				strVHost = strHost;
				if (strHost.equalsIgnoreCase("@default@")) {
					strHost = cntHTTPD.getSocketAddress().getHostAddress();
					if (strHost.equals("0.0.0.0"))
						continue;
				}

				try {
					sok = new Socket(strHost, cntHTTPD.getSocketPort());
					osw = new OutputStreamWriter(sok.getOutputStream());
					br = new BufferedReader(new InputStreamReader(sok.getInputStream()));

					// A minimal request with method TEST and a Host header; any reply line counts
					// as success.
					osw.write("TEST / HTTP/1.1\r\n");
					osw.write("Host: " + strHost + "\r\n");
					osw.write("\r\n");
					osw.flush();
					// readLine returns null at end of stream without throwing, so a peer that
					// closes at once is still logged as reachable.
					br.readLine();
					logContext.write("# VHost " + strVHost + " is up and reachable");
				} catch (IOException ex) {
					logContext.write("? VHost " + strVHost + " failed. Reason: " + ex.toString());
				} finally
				{
					Helper.close(sok);
				}				
			}
		} catch (Throwable t) {
			logContext.write("? Error in checkHosts()", t);
		}
		logContext.write("# Done checking VHOSTS");
	}

	/**
	 * Empty screen options inherit the file options, and no-main-log mode blanks both filters;
	 * these edits are written back into the shared configuration. Returns null on IOException,
	 * which init treats as fatal.
	 */
	private LogContext createLogContext() {
		LogContext lcLog = null;
		
		if (cnfConfig.strLogScrn_Options.length()==0 ) {
			cnfConfig.strLogScrn_Options = cnfConfig.strLogFile_Options;
		}		

		if ( Configuration.mode_nomainlog() ) {
			cnfConfig.strLogScrn_Options="";
			cnfConfig.strLogFile_Options = "";
		}
		
		try {
			lcLog = new LogContext(cnfConfig.strLogFile_Path, cnfConfig.strLogFile_Praefix, cnfConfig.strLogFile_Suffix );
			lcLog.setDateFormat(cnfConfig.strLogFile_DateFormat);
			lcLog.setTimeFormat(cnfConfig.strLogFile_TimeFormat);
			lcLog.setFilter_File(cnfConfig.strLogFile_Options);
			lcLog.setFilter_Screen(cnfConfig.strLogScrn_Options);
			lcLog.setYesterdayFile(cnfConfig.strLogFile_Yesterday);
			lcLog.setLogfileKeep(cnfConfig.intLogFile_Keep);
			lcLog.write("# Logfile opened");

			return lcLog;
		} catch (IOException e) {
			System.err.println("Cannot open logfile");
			System.err.println(e);
			return null;
		}		
	}

	/**
	 * Returns null when servlets are off, and that null is passed on to the VHost configuration.
	 * The class named in the configuration needs a public constructor taking (LogContext,
	 * Configuration). Each failure is logged, then rethrown.
	 */
	private SessionManager createSessionManager() throws Throwable {

		if (!cnfConfig.blnUseServlets)
			return null; 

		String strClass = cnfConfig.strSrvlSessionManager;

		logContext.write("# Starting Sessionmanager " + strClass);
		
		SessionManager smgr = null;
		
		try {
			
			Object objArgs[]  = new Object[] {logContext, cnfConfig};			
			Class cParams[] = new Class[] { LogContext.class, Configuration.class };
																		
			Constructor currConstructor = Class.forName(strClass).getConstructor( cParams );
			smgr = (SessionManager)(currConstructor.newInstance( objArgs ));

			return smgr ;
			
		} catch (ClassNotFoundException ce) {
			logContext.write("? Class '" + strClass + "' not found");
			throw ce;
		} catch (InstantiationException ie) {
			logContext.write("? Cannot create instance for '" + strClass + "'");
			throw ie;
		} catch (IllegalAccessException ae) {
			logContext.write("? Access denied in class '" + strClass + "'");
			throw ae;
		} catch (NoSuchMethodException me) {
			logContext.write("? No matching constructor in class '" + strClass + "'");
			throw me;
		} catch (InvocationTargetException ite) {
			// The wrapped exception is unwrapped, so the constructor's own failure propagates to
			// init.
			logContext.write("? Error starting class '" + strClass + "'", ite.getTargetException());
			throw ite.getTargetException();
		} catch (Throwable err) {
			logContext.write("? Unknown error while starting class '" + strClass + "'", err);
			throw err;
		}
	}

	@Override	
	public void dispose() {

		// Makes dispose run once per start; run, both signal methods and every init failure path
		// call it.
		if ( super.blnDisposed ) return;
		
		super.blnDisposed = true;
		
		// When init stopped before the log opened, only the configuration is released.
		if ( logContext==null ) {
			
			if (cnfConfig!=null)
				Configuration.dispose();
			
			cnfConfig=null;
			return;
		}
		
		logContext.setSlowDown( 0L );
		
		// Mode and ini path are copied before Configuration.dispose because a restart needs them
		// after the configuration is gone.
		long   AMODE      = Configuration.AMODE;
		String strIniPath = Configuration.strIniPath;

		//
		// Check for forgotten checkpoints...
		//
		Mod_Statistics.dumpCheckpoints(-1L, logContext);		
		
		// Teardown order: virtual hosts, session manager, LRWP, container, CLF logger,
		// configuration, alarm, log, then lock.
		if (vhConfig != null) {
			logContext.write("# Disposing VHost config");
			vhConfig.dispose();
			vhConfig = null;
		}
		if (smManager != null) {
			smManager.dispose();
			smManager = null;
		}

		Mod_LRWP.disposeLRWP();
		
		if (cntHTTPD != null) {
			logContext.write("# Disposing instances");
			cntHTTPD.dispose();
			cntHTTPD = null;
		}
		logContext.write("D Dispose CLF_Logger");
		CLF_Logger.dispose();
		
		logContext.write("D Dispose Config");
		Configuration.dispose();
		cnfConfig = null;
		Alarm.dispose();
		logContext.write("D Dispose Log");
		logContext.write("# Stopped ---------------------------");
		logContext.dispose();
		logContext = null;

		if ( objLock != null ) {
			objLock.dispose();
			objLock = null;
		}
		
		// On a restart this runs on the watchdog thread; the new init starts a fresh watchdog
		// thread before the old loop returns.
		if (blnRestartFlag)
			init(AMODE, strIniPath);
	}

	/**
	 * Clears the dispose guard and both flags first, so the same object can be started again after
	 * dispose.
	 */
	private void init(long AMODE, String strAlternateIniFile) {

		
		super.blnDisposed    = false;
		blnIsRunning   = false;
		blnRestartFlag = false;
		
		GlobalStatistics_Record.lngServerStarted = TimeFactory.getTime();

		cnfConfig = Configuration.getConfig(AMODE, strAlternateIniFile);

		//
		// Stop the startup if the zt_httpd.ini
		// was not loaded correctly
		//
		if ( !Configuration.hasLoaded() ) {
			// The log is not open yet, so this goes to standard output and nothing is disposed.
			System.out.println( "zt_httpd.ini not found or not loaded" );
			return;
		}
		
		// For example, starting with the single argument 8080 replaces the configured listen port
		// with 8080.
		if ( intCMD_OverridePort!=-1) {
			//
			// Allow to overwrite the port by commandline
			//
			cnfConfig.intServer_Socket_listen_port = intCMD_OverridePort;
		} 
		
		logContext = createLogContext();
		
		if ( logContext==null ) {
			System.out.println("Cannot create logcontext");
			dispose();
			return;
		}		

		logContext.write("# ----------------------------------------------------");
		logContext.write("# WelvoRa::HTTPD 1.63");
		logContext.write("# ----------------------------------------------------");
		
		Date dtStartup = new Date(TimeFactory.getTime());

		String strTZone = TimeZone.getDefault().getID();

		logContext.write("# Your timezone: " + strTZone);
		logContext.write("# Time/Date " + strTZone + ": " + HelperDT.getDDMMYYYY(dtStartup) + " " + HelperDT.getHHMMSS(dtStartup) );
		logContext.write("# Time/Date GMT: " + Helper.toHTTPDate(dtStartup.getTime()));
		logContext.write("# Keep-alive: " + (cnfConfig.blnKeepAlive ? "ON" : "OFF") );
		
		logContext.write("# Classpath: " + System.getProperty("java.class.path"));
		CLF_Logger.init(cnfConfig, logContext);

		//
		// Startup sessionmanager
		//
		try {
			// createSessionManager has already logged the cause, so only cleanup happens here.
			smManager = createSessionManager();
		} catch (Throwable sme) {
		 	dispose();
			return;
		}

		//
		// Create VHost configuration
		//
		try {
			vhConfig = new VHost_Configuration(cnfConfig, logContext, smManager);
		} catch (Throwable cte) {
			logContext.write("? Error during VHost init", cte);
			dispose();
			return;
		}

		// Any module that cannot be constructed stops the start before the container opens
		// sockets.
		if (!preloadMods()) {
			dispose();
			return;
		}

		// stale watchdog files go before the instances take requests, so one created after that counts
		new File("shutdown").delete();
		new File("reload").delete();
		new File("restart").delete();
		new File("fullrestart").delete();

		cntHTTPD = new Httpd_Container(cnfConfig, vhConfig, logContext);

		// A container without running instances leaves nothing to serve, so the start is
		// abandoned.
		if (cntHTTPD == null || cntHTTPD.getInstanceCount() == 0) {
			logContext.write("? No HTTPD Instances started, exit");
			dispose();
			return;
		}

		// Runs only after the container is listening, because the probes connect to its port.
		checkHosts();
		
		// Without the watchdog no control files are handled, and the process keeps running only
		// through the container's own threads.
		if ( !Configuration.mode_nowatchdog() ) {
			thrdWatchdog = new Thread( this, "Watchdog");
			thrdWatchdog.setPriority(Thread.MIN_PRIORITY);
			thrdWatchdog.start();
		}
		
	}

	/**
	 * Only one purely numeric argument overrides the port; any other arguments are ignored. The
	 * mode is always 0 and the ini path empty.
	 */
	public static void main(String argv[]) {
	
		long AMODE = 0;
		
		intCMD_OverridePort = -1;
		
		if ( argv.length==1 ) {
			if ( HelperValidate.isNumeric( argv[0] ) ) {
				intCMD_OverridePort = Integer.parseInt( argv[0] );
			}
		}
		
		WelvoRa ztoast = null;

		try {
			ztoast = new WelvoRa(AMODE, "");
		} catch (Throwable ex) {
			if ( ztoast!=null && ztoast.logContext!=null ) {
				ztoast.logContext.write("? Unhandled exception in .init():", ex);
				ztoast.logContext.dispose();
			} else {
				System.out.println("Unhandled exception in .init():");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Cached class objects for the module constructor signature; being static, they survive
	 * restarts.
	 */
	static Class logContextClass = null;
	static Class configurationClass   = null;
	
	/**
	 * Each listed module is built once through its (Configuration, LogContext) constructor and
	 * disposed at once, only to prove it loads. An empty list or the first failure returns false.
	 */
	private boolean preloadMods() {
		
		if (cnfConfig.strModules.length == 0) {
			logContext.write("# Module list is empty. Please verify [MODULES] in zt_httpd.ini");
			return false;
		}

		for (int i = 0; i < cnfConfig.strModules.length; i++) {
			logContext.write("# Preloading Module " + cnfConfig.strModules[i]);
			try {

				Object 	objArgs[]  = new Object[] {cnfConfig, logContext};			

				if ( configurationClass==null ) {
					try {
						configurationClass = Class.forName ("net.welvora.httpd.config.Configuration");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError (e.getMessage());
					}					
				}

				if ( logContextClass==null ) {
					try {
						logContextClass = Class.forName ("de.norvania.util.LogContext");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError (e.getMessage());
					}					
				}

				Class cParams[] = new Class[] { configurationClass, logContextClass };
				
				Constructor currConstructor = Class.forName(cnfConfig.strModules[i]).getConstructor( cParams );

				Mod_Base mp = (Mod_Base) (currConstructor.newInstance( objArgs ));
				if (mp == null) {
					logContext.write("? Error preloading Module " + cnfConfig.strModules[i] + ": Got NULL after .newInstance(..)");
				}
				mp.dispose();

			} catch (Throwable tx) {
				logContext.write("? Error preloading Module: " + tx.toString());
				return false;
			}
		}
		return true;
	}

	@Override	
	public void run() {

		// Any Throwable escaping the loop is logged and shuts the server down through dispose.
		try {
			watchdog();
		} catch (Throwable thrdEx) {
			if (logContext != null) {
				logContext.write("? Error in Watchdog", thrdEx);
			} else {
				System.out.println("? Error in Watchdog " + thrdEx.toString());
			}
			dispose();
		}
	}

	/**
	 * Clearing the running flag ends the watchdog loop; the restart flag makes dispose call init
	 * again.
	 */
	public void signal_restart() {
		blnIsRunning   = false;
		blnRestartFlag = true;
		dispose();
	}

	/**
	 * Same as signal_restart but with the restart flag cleared, so dispose only tears down.
	 */
	public void signal_shutdown() {
		blnIsRunning   = false;
		blnRestartFlag = false;
		dispose();
	}

	/**
	 * Each pass dumps statistics checkpoints, checks the control files on the semaphore interval,
	 * optionally dumps status, then waits on the lock with 1000. Each file is deleted before it is
	 * acted on, so it fires once. Checks run in this order: shutdown, reload, restart, full
	 * restart, status.
	 */
	private void watchdog() {

		objLock = new LockObject();
		blnIsRunning = true;
		
		File flSemShutdown = new File("shutdown");
		File flSemReload = new File("reload");
		File flSemRestart = new File("restart");
		File flSemStatus = new File("status");
		File flSemFullRestart = new File("fullrestart");

		long lngNow = TimeFactory.getTime();
		
		long lngLastSemCheck   = lngNow;
		long lngLastStatusDump = lngNow;
		
		logContext.write("D Started");
		while (blnIsRunning) {

			long lngCurrentTime = TimeFactory.getTime();

			//
			// Checkpoint dumper for statistics
			//
			Mod_Statistics.dumpCheckpoints(cnfConfig.lngCheckpointSave, logContext);
			
			// For example, with a check interval of 5000, the files are checked only once more
			// than 5000 time units have passed since the last check.
			if (lngCurrentTime - lngLastSemCheck > cnfConfig.intSemaphoreCheck) {
				
				lngLastSemCheck = lngCurrentTime;
				
				if (flSemShutdown.exists()) {
					flSemShutdown.delete();
					logContext.write("# Shutdown initiated");
					// dispose runs before the JVM ends with exit code 0.
					signal_shutdown();
					System.exit( 0 );
				}

				if (flSemReload.exists()) {
					flSemReload.delete();
					logContext.write("# Reload VHOST config");

					try {
						// A failed reload disposes without restart and ends this thread.
						vhConfig.reload();
					} catch (Throwable re) {
						logContext.write("? Error during reload, shutdown");
						dispose();

						return;
					}
					checkHosts();
				}

				if (flSemRestart.exists()) {
					flSemRestart.delete();
					logContext.write("# Restart initiated");
					// Return at once: dispose has already started a new instance with its own
					// watchdog, and this loop's fields are cleared.
					signal_restart();
					return;
				}

				if (flSemFullRestart.exists()) {
					flSemFullRestart.delete();
					logContext.write("# Full restart initiated");
					signal_shutdown();
					
					// exit code 50 signals a full restart
					System.exit( 50 );
				}
				
				// A status file triggers a single status dump.
				if (flSemStatus.exists()) {
					flSemStatus.delete();
					cntHTTPD.dumpStatus();
				}
			}

			// A zero or negative interval turns the periodic status dump off.
			if ( cnfConfig.lngStatusDump > 0 && lngCurrentTime - lngLastStatusDump > cnfConfig.lngStatusDump ) {
				lngLastStatusDump = lngCurrentTime;
				cntHTTPD.dumpStatus();
			}

			objLock.lo_wait(1000L);
		}
	}

}
