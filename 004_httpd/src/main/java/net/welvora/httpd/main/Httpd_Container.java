package net.welvora.httpd.main;

import de.norvania.io.CRLFInputStream;
import de.norvania.util.Application;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.mods.Mod_Error_Response;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.Statistics;
import net.welvora.httpd.util.Statistics_Record;

/**
 * This is a Httpd_Container - the secondary class of this application<br>
 * It is responsible for binding the serversocket and kicking off several
 * HTTP-Instances<br>
 * It will decide which instance will accept a connection
 */
public class Httpd_Container extends Application implements Runnable {
	/**
	 * Number of connections served - static for all instances
	 */
	private static transient volatile int intConnectionsServed = 0;

	/* Local vars */
	private Configuration cnfConfig = null;

	private LogContext logContext = null;

	private VHost_Configuration vhConfig = null;

	private Vector vecInstances = null;

	private Thread thrd = null;

	private boolean blnIsRunning = false;

	private ServerSocket ssok = null;

	private int intLastInstance = 0;

	private LockObject loWait = null;

	/**
	 * Create a Httpd_Container
	 * 
	 * @param cnfConfig
	 *            Configuration
	 * @param vhConfig
	 *            VHost_Configuration
	 * @param logContext
	 *            LogContext
	 */
	public Httpd_Container(Configuration cnfConfig,
			VHost_Configuration vhConfig, LogContext logContext) {
		// The name is set before init() because init() names the accept thread with
		// getThreadName().
		setThreadName("Httpd_Container");
		this.cnfConfig = cnfConfig;
		this.vhConfig = vhConfig;
		this.logContext = logContext;
		init();
		resetThreadName();
	}

	/**
	 * Destroy the Serversocket in a clean and neat way
	 */
	private void destroyServerSocket() {
		// first, we have get the local address
		String strAddress = ssok.getInetAddress().getHostAddress();
		if (strAddress.equals("0.0.0.0")) {
			// if the server is listening on all interfaces, we just build a
			// connection to ourselfs on the first hostname (not good but it
			// should work)
			try {
				strAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (Throwable t) {
				// we can't get our local address, so we use the loopback
				strAddress = "127.0.0.1";
			}
		}

		try {
			// accept() blocks until a client arrives. This self-connection wakes it so run() can
			// see blnIsRunning is false. It only works if dispose() cleared the flag first.
			new Socket(strAddress, ssok.getLocalPort());

			/*
			 * We have connected to our serversocket, so in the mainloop, a
			 * value will be returned by accept(). Since blnIsRunning should be
			 * false by now, run() will close that socket and terminate the
			 * container
			 */
		} catch (Throwable t) {
			// we caught an error, so most likely the socket is dead anyway
		}

		// The socket is closed only after the wake-up attempt; closing first would make the
		// connection above fail.
		Helper.close(ssok);
		ssok = null;
	} // destroyServerSocket ()

	/**
	 * Destroy this Container
	 */
	public void dispose() {
		// This must come before destroyServerSocket(), so the woken accept loop shuts down instead
		// of serving the dummy connection.
		blnIsRunning = false;
		blnDisposed = true;
		if (vecInstances != null) {
			for (int i = 0; i < vecInstances.size(); i++) {
				logContext.write("D Stopping instance " + (i + 1) + "/" + vecInstances.size());
				Httpd_Instance in = (Httpd_Instance) vecInstances.elementAt(i);
				in.dispose();
			} // for

			vecInstances.removeAllElements();
		} // if

		if (ssok != null) {
			destroyServerSocket();
		}

		if (loWait != null) {
			loWait.dispose();
			loWait = null;
		}

		blnDisposed = true;
		logContext.write("# Instances disposed");
	} // End of dispose()

	/**
	 * Dump the current status to a file
	 */
	public synchronized void dumpStatus() {
		logContext.write("# Dumping status");
		Date d = new Date();
		PrintWriter pw = null;

		try {
			pw = new PrintWriter(new FileWriter(cnfConfig.strStatusExportFile),
					true);

			// The mail header is written only when a recipient is configured; the empty line ends
			// that header.
			if (cnfConfig.strStatusExportTo.length() > 0) {
				pw.println("From: \"WelvoRa::HTTPD 1.30\" <>");
				pw.println("To: " + cnfConfig.strStatusExportTo);
				pw.println("Subject: " + cnfConfig.strStatusExportSubject);
				pw.println("");
			}

			// This counts instances that have ever served a request (last-used time not 0), not
			// how many were busy at once.
			int intMaxUsed = 0;

			for (int i = 0; i < vecInstances.size(); i++) {
				Httpd_Instance in = (Httpd_Instance) vecInstances.elementAt(i);

				StringBuffer strb = new StringBuffer();
				strb.append(HelperFormat.buildID(i + 1, vecInstances.size()));

				long lngUsed = in.timeLastUsed();

				strb.append(" " + (in.isBusy() ? " BUSY" : " idle"));
				strb.append(" Used ");

				if (lngUsed == 0) {
					strb.append("----- never -----");
				} else {
					d.setTime(lngUsed);

					strb.append(HelperDT.getDDMMYY(d) + " "
							+ HelperDT.getHHMMSS(d));
					intMaxUsed++;
				}

				pw.println(strb.toString());
			} // for

			pw.println("");
			pw.println("Max instances used: " + intMaxUsed);

			// Count # of virtual hosts
			int intHosts = 0;
			// This first pass only counts the per-vhost records; the global and per-vhost records
			// are printed in separate passes below.
			Statistics[] stat = Mod_Statistics.getStatistics();

			for (int i = 0; i < stat.length; i++) {
				if (stat[i] instanceof Statistics_Record) {
					intHosts++;
				}
			}

			pw.println("Number of virtual hosts: " + intHosts);
			pw.println("");
			pw.println("Global statistics");
			pw.println("=========================================================");

			for (int i = 0; i < stat.length; i++) {
				if (stat[i] instanceof GlobalStatistics_Record) {
					stat[i].setDetailLevel(1);
					stat[i].export_text(pw);
				}
			}

			pw.println("=========================================================");
			pw.println("");
			pw.println("VHost statistics");

			for (int i = 0; i < stat.length; i++) {
				if (stat[i] instanceof Statistics_Record) {
					pw
							.println("=========================================================");
					stat[i].setDetailLevel(1);
					stat[i].export_text(pw);
					pw
							.println("=========================================================");
					pw.println("");
				}
			} // for

			pw.println("[END]");
		} catch (IOException e) {
			logContext.write("? Error writing status '"
					+ cnfConfig.strStatusExportFile + "' " + e.toString());
		}

		Helper.close(pw);
	} // End of dumpStatus()

	/**
	 * Here we create an error response in case we run out of free instances
	 * 
	 * @param sok
	 *            Socket
	 * @param intErr
	 *            int
	 */
	private void errorResponse(Socket sok, int intErr) {
		// The request header is read before answering because the error page depends on the
		// virtual host. If the header can't be loaded, nothing is written. The caller closes the
		// socket in both cases.
		if (sok == null)
			return;

		/*
		 * No free instance is available, so the request header is read here
		 * directly and the error response is sent back. If the header can't be
		 * loaded, the connection is left without any further processing.
		 */
		Http_Request httpREQ = new Http_Request();
		Http_Response httpRES = new Http_Response();
		IntermediateModuleData imd = new IntermediateModuleData();

		try {
			httpREQ.crlfisRequest = new CRLFInputStream(
					new BufferedInputStream(sok.getInputStream(),
							cnfConfig.intStreamBufferSize));

			// need to collect all data
			if (!httpREQ.loadHeader(logContext)) {
				return;
			} // if

			imd.iniVHOST = vhConfig.getIniManager(httpREQ.strVHost);
			imd.init(sok);

			// fake it
			httpRES.intStatusCode = intErr;
			httpRES.osResponse = new BufferedOutputStream(sok.getOutputStream(),
					cnfConfig.intStreamBufferSize);

			// and send it back
			Mod_Error_Response mdERR = new Mod_Error_Response(cnfConfig,
					logContext);
			mdERR.processRES(httpREQ, imd, httpRES);

			// The response stream is buffered, so without this flush the caller's close could drop
			// the error page.
			httpRES.osResponse.flush();
		} catch (IOException e) {
			// IOExceptions of the server are not interested. They can happen due
			// of many reasons, but we can't do a lot about it
		} catch (Throwable t) {
			logContext.write("? Error during errorResponse(...)", t);
		} // try..catch
	} // End of errorResponse ()

	/**
	 * Returns the number of connections ever served by this container
	 * 
	 * @return int
	 */
	public static int getConnectionsServed() {
		return intConnectionsServed;
	}

	/**
	 * Get me a free instance
	 * 
	 * @return Httpd_Instance
	 */
	private Httpd_Instance getFreeInstance() {
		// A simulated overload makes every lookup fail, which drives run() through its retry and
		// 503 path.
		if (cnfConfig.blnSimulateOverload)
			return null;

		int intTries = 0;
		// Without round robin every scan starts at index 0, so low-numbered instances are
		// preferred. With it, the scan resumes after the last instance handed out: with 4
		// instances and intLastInstance 3, it checks 3, 0, 1, 2.
		if (!cnfConfig.blnHTTP_roundrobin)
			intLastInstance = 0;

		for (int i = 0; i < vecInstances.size(); i++) {
			// The index can be left at size() by the increment below, so it wraps here before use.
			if (intLastInstance >= vecInstances.size()) {
				intLastInstance = 0;
			}

			Httpd_Instance hi = (Httpd_Instance) vecInstances
					.elementAt(intLastInstance);
			intLastInstance++;
			intTries++;

			if (!hi.isBusy())
				return hi;
		} // for

		return null;
	} // End of getFreeInstance ()

	/**
	 * Return the amount of instances just for the statuspage
	 * 
	 * @return int
	 */
	public int getInstanceCount() {
		return vecInstances.size();
	}

	/**
	 * Get the InetAddress of our ServerSocket
	 * 
	 * @return InetAddress
	 */
	public InetAddress getSocketAddress() {
		// ssok is null after dispose() or a failed bind, and then this throws
		// NullPointerException.
		return ssok.getInetAddress();
	}

	/**
	 * Get the port of our listening serversocket
	 * 
	 * @return int
	 */
	public int getSocketPort() {
		return ssok.getLocalPort();
	}

	/**
	 * initialize the thread and it's instances
	 */
	private void init() {
		super.blnDisposed = false;
		blnIsRunning = false;
		loWait = new LockObject();

		// create the Vector for the instances
		vecInstances = new Vector(cnfConfig.intHTTP_instances);

		// we have to create the serversocket
		logContext.write("D Opening Server Socket on "
				+ cnfConfig.strServer_Socket_listen_ip + ":"
				+ cnfConfig.intServer_Socket_listen_port + " with backlog "
				+ cnfConfig.intServer_Socket_backlog);

		try {
			InetAddress ina = null;

			// "*" leaves the address null, which makes ServerSocket listen on all interfaces.
			if (!cnfConfig.strServer_Socket_listen_ip.equals("*")) {
				ina = InetAddress.getByName(cnfConfig.strServer_Socket_listen_ip);
			}

			ssok = new ServerSocket(cnfConfig.intServer_Socket_listen_port,
					cnfConfig.intServer_Socket_backlog, ina);

			// all right
			logContext.write("D Server Socket opened (" + ssok.getInetAddress()
					+ ")");
		} catch (Throwable t) {
			// A bind failure does not throw. The constructor returns with no instances, no accept
			// thread and ssok null.
			logContext.write("? Error creating server socket", t);
			dispose();
			return;
		} // try..catch

		try {
			// now we kickstart the instances
			for (int i = 0; i < cnfConfig.intHTTP_instances; i++) {
				// Each Httpd_Instance constructor blocks until that instance's thread is running.
				Httpd_Instance in = new Httpd_Instance(cnfConfig, vhConfig,
						logContext, i);
				vecInstances.addElement(in);
			} // for
		} catch (InitializationException e) {
			// dispose() stops the instances already created before the failure is passed on.
			dispose();
			throw new InitializationException();
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creating instances", t);
			dispose();
			throw new InitializationException();
		} // try..catch

		logContext.write("D " + cnfConfig.intHTTP_instances
				+ " instances created");

		// now we're ready
		thrd = new Thread(this, getThreadName());
		// The accept thread runs at minimum priority; the instances run at normal priority.
		thrd.setPriority(Thread.MIN_PRIORITY);
		thrd.start();
	} // End of init ()

	/**
	 * this is our main loop that accept()s incoming requests
	 */
	public void run() {
		Socket sok = null;
		blnIsRunning = true;

		logContext.write("# Container started");

		while (blnIsRunning) {
			try {
				sok = ssok.accept();

				// This is the wake-up connection from destroyServerSocket().
				if (!blnIsRunning) {
					logContext.write("# Shutdown");
					Helper.close(sok);
					return;
				} // if

				// This is the retry budget at 100 ms per wait. A lngInstanceMaxWait of 2000 gives
				// 20 retries (about 2 s); below 100 it gives 0, so the first miss sends a 503.
				int intRetryMax = (int) (cnfConfig.lngInstanceMaxWait / 100);
				int intRetry = 0;

				while (true) {
					Httpd_Instance hi = getFreeInstance();

					if (hi == null) {
						// no instance available right now. Give up with a 503
						// after too many retries
						if (++intRetry > intRetryMax) {
							logContext.write("! System still busy after "
									+ intRetry + " retries, sending 503");
							// The header is read on the accept thread, so no new connection is
							// accepted while the 503 is produced.
							errorResponse(sok, 503);
							Helper.close(sok);
							break;
						} // if

						// wait a moment before trying again
						loWait.lo_wait(100);
					} else {
						/*
						 * A free instance was found: mark it busy, set up the
						 * client socket and hand it over to the instance.
						 */

						// set busy
						hi.setBusy(true);

						// set socket timeout
						sok.setSoTimeout((int) cnfConfig.lngSocket_timeout);
						// The counter is only increased here, on the single accept thread;
						// volatile makes the value visible to readers.
						sok.setTcpNoDelay(true);

						// increase counter
						intConnectionsServed++;

						// kick off the instance
						hi.kickInstance(sok);

						if (intRetry != 0) {
							logContext.write("! Processed request after "
									+ intRetry + " retries");
						}

						break;
					} // if..else
				} // while
			} catch (IOException e) {
				// most likely, this was caused by a dispose ()
				Helper.close(sok);
				// While still running, an accept or setup IOException costs only that connection,
				// and the loop continues.
				if (!blnIsRunning)
					break;
			} catch (Throwable t) {
				// Any other error closes the server socket and ends the accept loop for good.
				Helper.close(sok);
				Helper.close(ssok);

				if (blnIsRunning) {
					logContext.write("? Can't continue", t);
					dispose();
				}

				break;
			} // try..catch
		} // while (blnIsRunning)
	}
}
