package net.welvora.httpd.main;

import de.norvania.io.CRLFInputStream;
import de.norvania.util.Application;
import de.norvania.util.HelperFormat;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.mods.Mod_Base;
import net.welvora.httpd.mods.Mod_Dummy;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.CLF_Logger;
import net.welvora.httpd.util.Helper;

/**
 * This is the 3rd class of this chain - this is the class that processes a
 * request and created the response
 */
public class Httpd_Instance extends Application implements Runnable {
	/**
	 * Our Instance Number
	 */
	private int intInstanceNb = 0;

	/* Local vars */
	private Configuration cnfConfig = null;

	private LogContext logContext = null;

	private VHost_Configuration vhConfig = null;

	private Thread thrd = null;

	/**
	 * Flag if this instance is running - important for shudown
	 */
	private boolean blnIsRunning = false;

	/**
	 * Communicate with the Container class
	 */
	private LockObject loNotify = null;

	private LockObject loThreadRunning = null;

	/**
	 * set to true when a request is kicked off - when finished, it is set
	 * to false again.
	 */
	private volatile boolean blnIsBusy;

	/**
	 * time when this instance has last been used
	 */
	private volatile long lngTimeLastUsed = 0;

	/**
	 * do we have a keep-alive connection?
	 */
	private boolean blnKeepAlive = false;

	/**
	 * The socket, we get it kicked off after we can assume fresh/new values
	 * (reference to an instance of java.net.Socket)
	 */
	private Socket sok = null;

	private Http_Request httpREQ = null;

	private Http_Response httpRES = null;

	private IntermediateModuleData imd = null;

	/**
	 * the current vecModules
	 */
	Vector vecModules = null;

	Hashtable hshModules = null;

	/**
	 * Create an Instance
	 * 
	 * @param cnfConfig
	 *            Configuration
	 * @param vhConfig
	 *            VHost_Configuration
	 * @param logContext
	 *            LogContext
	 * @param intInstanceCounter
	 *            int
	 */
	public Httpd_Instance(Configuration cnfConfig,
			VHost_Configuration vhConfig, LogContext logContext,
			int intInstanceCounter) {
		this.cnfConfig = cnfConfig;
		this.vhConfig = vhConfig;
		this.logContext = logContext;
		this.intInstanceNb = intInstanceCounter;
		// The 0-based counter is shown 1-based in the thread name, which init() reuses for the
		// thread.
		setThreadName("Httpd_Instance "
				+ HelperFormat.buildID(intInstanceCounter + 1,
						cnfConfig.intHTTP_instances));
		init();
		resetThreadName();
	} // Httpd_Instance (...)

	/**
	 * Close all connections
	 */
	private void closeStreams() {
		if (httpRES != null) {
			Helper.close(httpRES.osResponse);
		}

		if (httpREQ != null) {
			Helper.close(httpREQ.crlfisRequest);
		}

		Helper.close(sok);
		sok = null;
	} // End of closeStreams ()

	/**
	 * Destroy an instance in a clean, bloodless fashion
	 */
	public void dispose() {
		blnIsRunning = false;
		blnDisposed = true;

		if (loNotify != null) {
			loNotify.lo_notify();
			loNotify.dispose();
			loNotify = null;
		}

		if (loThreadRunning != null) {
			loThreadRunning.dispose();
			loThreadRunning = null;
		}

		Helper.close(sok);
	} // End of dispose()

	/**
	 * Return the module with the named 'name'. If not found, return a dummy
	 * module that does nothing
	 * 
	 * @param strName
	 *            String
	 * @return Mod_Base
	 */
	private Mod_Base getModByName(String strName) {
		// Modules are stored under their toString(), so a lookup only succeeds if that string is
		// upper case. A miss returns a fresh Mod_Dummy each time.
		Mod_Base mb = (Mod_Base) hshModules.get(strName.toUpperCase());

		if (mb == null) {
			logContext.write("? Cannot find module " + strName);
			mb = new Mod_Dummy(cnfConfig, logContext);
		}

		return mb;
	} // End of getModByName ()

	/**
	 * initialize an instance
	 */
	private void init() {
		// create the locking objects
		loNotify = new LockObject();
		loThreadRunning = new LockObject();

		// allocate data structure
		vecModules = new Vector();
		hshModules = new Hashtable();

		// initialize all vecModules
		for (int i = 0; i < cnfConfig.strModules.length; i++) {
			try {
				// Every module class needs a public (Configuration, LogContext) constructor. Each
				// instance builds its own module objects.
				Object[] objArgs = { cnfConfig, logContext };

				Class[] paramTypes = { Configuration.class, LogContext.class };

				Class instance = Class.forName(cnfConfig.strModules[i]);
				Constructor ctor = instance.getConstructor(paramTypes);
				Mod_Base mb = (Mod_Base) ctor.newInstance(objArgs);

				// moduly loaded and initialized. Add it to our chain
				vecModules.addElement(mb);

				// also add it to our refernece table
				hshModules.put(mb.toString(), mb);
			} catch (Throwable t) {
				logContext.write("? Error loading Module "
						+ cnfConfig.strModules[i], t);
				// Any load failure aborts the constructor; the container's Throwable handler turns
				// it into an InitializationException.
				throw new InstantiationError();
			}
		}

		thrd = new Thread(this, getThreadName());
		thrd.setPriority(Thread.NORM_PRIORITY);
		thrd.start();

		// this ensures that this instance is really running before any requests
		// occur
		loThreadRunning.lo_wait();
	} // End of init ()

	/**
	 * check if this instance is busy
	 * 
	 * @return boolean
	 */
	public boolean isBusy() {
		return blnIsBusy;
	}

	/**
	 * Kick off the instance
	 * 
	 * @param sok
	 *            java.net.Socket
	 */
	public void kickInstance(java.net.Socket sok) {
		// The socket is stored before the notify so that run() finds it when it wakes.
		this.sok = sok;
		loNotify.lo_notify();
	} // End of kickInstance ()

	/**
	 * Process a request - read it, load it into the Request object and send it
	 * to 'the modules'
	 * 
	 * @return boolean
	 * @exception Throwable
	 */
	private boolean processREQ() throws Throwable {
		try {
			// do we have keep-alive?
			// in case we've got a new request, we get the streams)
			if (!blnKeepAlive)
				httpREQ.crlfisRequest = new CRLFInputStream(
						new BufferedInputStream(sok.getInputStream(),
								cnfConfig.intStreamBufferSize));
		} catch (IOException e) {
			logContext.write("? Error getting inputstream from socket", e);
			return false;
		} // try..catch

		// 1. we load the request.
		// if that wasn't successful, the client most likely or did an
		// keep-alive
		// connection death and we have NEVER issued a response so we can
		// not attempt to finish anything
		if (!httpREQ.loadHeader(logContext)) {
			// reset the keep-alive flag so we'll finish this request
			httpRES.strConnection = "";

			logContext.write("D Keep-alive death");
			return false;
		} // if

		// well, we can do keep-alive, if the client/browser wishes so
		if (httpREQ.strConnection.equals("keep-alive")
				&& cnfConfig.blnKeepAlive)
			httpRES.strConnection = "keep-alive";

		// 2. we set up the IntermediateModuleData class
		imd.iniVHOST = vhConfig.getIniManager(httpREQ.strVHost);
		imd.strVHOSTS = vhConfig.getAllHosts();
		imd.init(sok);

		// debug
		String strHost = imd.inaLOG_INA.getHostAddress();

		if (imd.blnLOG_RESOLVE_IP)
			strHost = imd.inaLOG_INA.getHostName();

		logContext.write("D Processing "
				+ (blnKeepAlive ? "keep-alive " : "new connection ")
				+ httpREQ.strAction + " " + httpREQ.strHost + httpREQ.strURL
				+ " " + strHost);

		// reset modules for this request
		for (int i = 0; i < vecModules.size(); i++) {
			Mod_Base mod = (Mod_Base) vecModules.elementAt(i);
			mod.reset();
		} // for

		// 3. let the vecModules process the request
		for (int i = 0; i < vecModules.size(); i++) {
			Mod_Base mod = (Mod_Base) vecModules.elementAt(i);
			boolean blnDone = mod.processREQ(httpREQ, imd, httpRES);

			// debug!
			if (cnfConfig.blnDebug)
				logContext.write("M REQ "
						+ Boolean.valueOf(blnDone).toString() + ": "
						+ mod.toString());

			// if blnDone is set true, we stop processing vecModules
			if (blnDone)
				break;
		} // for - process all vecModules

		// all right, we've got a request
		return true;
	} // End of processREQ ()

	/**
	 * Process a resonse - send it to 'the modules', although usually, only the
	 * content-modul will be interested in this
	 * 
	 * @return boolean
	 */
	private boolean processRES() {
		try {
			// in case we've got a new request, we get the streams)
			if (!blnKeepAlive)
				httpRES.osResponse = new BufferedOutputStream(sok
						.getOutputStream(), cnfConfig.intStreamBufferSize);
		} catch (IOException e) {
			logContext.write("? Error getting outputstream from socket", e);
			return false;
		} // try..catch

		// SPECIAL treatment for a TEST request:
		// reponse = OK
		if (httpREQ.strAction.equals("TEST")) {
			try {
				httpRES.osResponse.write("OK\r\n".getBytes());
			} catch (java.io.IOException e) {
			}; // Afterall, since we are a test, we don't care just now too much

			return true;
		} // if

		boolean blnDone = false;

		for (int m = 0; m < vecModules.size(); m++) {
			Mod_Base mod = (Mod_Base) vecModules.elementAt(m);
			blnDone = mod.processRES(httpREQ, imd, httpRES);

			// debug
			if (cnfConfig.blnDebug)
				logContext.write("M RES " + Boolean.valueOf(blnDone).toString()
						+ ": " + mod.toString());

			// when a module is finished, we don't need any further processing
			if (blnDone)
				return true;
		}

		/*
		 * No module finished the response, so we'll send a 400-error
		 */
		httpRES.intStatusCode = 400;
		Mod_Base mod = getModByName("MOD_ERROR_RESPONSE");
		mod.processRES(httpREQ, imd, httpRES);
		return false;
	} // End of processRES()

	/**
	 * This method processes the kicked off connections in a loop until the
	 * instance is disposed
	 */
	public void run() {
		logContext.write("# started");

		// ensure object variables
		blnIsRunning = true;

		// let init() continue now that the thread is running
		loThreadRunning.lo_notify();

		// create a dummy request
		httpREQ = new Http_Request();
		httpRES = new Http_Response();

		// Each pass first finishes the previous request (log, statistics, flush), then waits for
		// or reads the next one. On the first pass imd is null, so nothing is finished.
		while (blnIsRunning) {
			/*
			 * We only do keep-alive, if all conditions are met:
			 * 
			 * 1. config says keep-alive 2. Request wants keep alive 3.
			 * Response wants keep alive 4. the response could be flushed
			 */
			blnKeepAlive = false;

			try {
				if (imd != null) {
					// A null osResponse means processRES() never got a stream, so there is nothing
					// to log or flush.
					if (imd.iniVHOST != null && httpRES.osResponse != null) {
						// just some performance loggin/mesaururement
						httpRES.lngRequestFinished = TimeFactory
								.getTime ();

						// write the logfile
						CLF_Logger.write(httpREQ, imd,
								httpRES);

						// do statistics
						((Mod_Statistics) getModByName("MOD_STATISTICS"))
								.statAdd(httpREQ, imd, httpRES);

						// we set up keep-alives
						blnKeepAlive = cnfConfig.blnKeepAlive;
						blnKeepAlive &= httpREQ.strConnection
								.equalsIgnoreCase("keep-alive");
						blnKeepAlive &= httpRES.strConnection
								.equalsIgnoreCase("keep-alive");

						// ensure contents sent
						try {
							// A failed flush means the client lost part of the response, so the
							// connection is not reused.
							httpRES.osResponse.flush();
						} catch (IOException e) {
							blnKeepAlive = false;
						}

						// for logging this message is sent here
						logContext.write("D Process time: "
								+ (httpRES.lngRequestFinished - httpREQ.lngRequestStarted)
								+ "ms " + (blnKeepAlive ? "(keep alive)"
										: "(close)"));
					} // if
				} // if
			} catch (Throwable t) {
				logContext.write("? Died in location 1", t);
			} // try..catch

			// reset the intermediate class
			try {
				// don't destroy, just make sure Garbage Collection gets enabled
				imd = null;

				// when we are here, either something went wrong, or the request
				// and response were both processed successfully.
				// therefor the only condition to keep the streams open is
				// keep-alive
				if (!blnKeepAlive) {
					// closing the connections is the nice thing to do
					closeStreams();

					// set status - the container may kick this thread off
					setBusy(false);

					// wait for the container to kick off the next connection
					loNotify.lo_wait();

					// If the container became disposed during that time, we
					// don't process any more request
					if (!blnIsRunning)
						break;
				} // if
			} catch (Throwable t) {
				logContext.write("? Died in location 2 - must abort", t);
				break;
			} // try..catch

			// reset classes & stuff
			try {
				// init both request & response
				httpREQ.init();
				httpRES.init();

				// This is stamped for every request, including keep-alive ones; the container's
				// status dump reads it.
				lngTimeLastUsed = TimeFactory.getTime();

				// re-create an instance
				imd = new IntermediateModuleData();

				// save down server address/port
				imd.strServerName = sok.getLocalAddress().getHostName();
				imd.intServerPort = sok.getLocalPort();
			} catch (Throwable t) {
				logContext.write("? Died in location 3", t);
				// imd has no iniVHOST here, so the next pass skips logging and closes the
				// connection.
				continue;
			} // try..catch

			// process the request and the response
			try {
				// A failed header read leaves iniVHOST unset, so the next pass closes the
				// connection without logging.
				if (!processREQ())
					continue;

				processRES();
			} catch (IOException e) {
				logContext.write("D Error during request: " + e.toString());

				/*
				 * There was an error during the request. Most likely, the
				 * client did not received the full response. Keep-alive is
				 * dead, there is no point in wasting bandwidth by TRYING to
				 * finish the current request.
				 */
			} catch (Throwable t) {
				logContext.write("? Error processing request/response", t);
			} // try..catch
		} // while

		logContext.write("# " + getThreadName() + " exit");
	} // End of run ()

	/**
	 * Modify the 'busy' flag
	 * 
	 * @param b
	 *            boolean
	 */
	public void setBusy(boolean b) {
		// This is written by the container thread (true) and this instance's thread (false);
		// volatile keeps both views current.
		blnIsBusy = b;
	}

	/**
	 * when was the last request processed
	 * 
	 * @return long
	 */
	public long timeLastUsed() {
		return lngTimeLastUsed;
	}

}
