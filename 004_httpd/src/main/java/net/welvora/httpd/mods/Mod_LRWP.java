/*
 * Bridges HTTP requests to external worker processes that connect over TCP and log in with an
 * application path and a virtual host. init opens the static server socket and starts one daemon
 * accept thread (run). That thread logs each connection in and adds it to the static client
 * vector. processREQ picks a matching idle client, marks it busy and sends it the CGI environment
 * and the request body. processRES then reads the length-prefixed reply, passes it to
 * handleStreamResponse and marks the client idle again. Socket, thread and client list are static,
 * so every module instance shares them, and login, processREQ, processRES and validateLRWPClients
 * lock the vector itself when adding or removing.
 */
package net.welvora.httpd.mods;

import de.norvania.io.CRLFInputStream;
import de.norvania.util.ByteString;
import de.norvania.util.ByteTokenizer;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.StrTool;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

/**
 * LRWP module: dispatches requests to connected client processes (like fastcgi)
 */
public class Mod_LRWP 
extends 	   Mod_CGI
implements 	   Runnable 
{

	// Constants
	private static final int      HEADERSIZE                       = 9;
	/**
	 * Byte 255 separates login fields, and a login string that begins with it is taken as the 2.x
	 * format.
	 */
	private static final byte     DELIMITER                        = (byte)255;
		
	// Statics
	private static java.util.Vector	vecLRWPClients 					= null;
	/**
	 * The one accept thread shared by all instances; null means none was started or it has exited
	 * after an accept failure.
	 */
	private	static java.lang.Thread	thrd							= null;
	private static java.net.ServerSocket ssok						= null;
	/**
	 * Checked by run only after accept returns or throws, so init clears it and also closes the
	 * socket to break the blocked accept.
	 */
	private static boolean			blnIsRunning					= false;
	private static long 			lngBusyTimeout					= -1;

	
	/**
	 * One connected worker: its socket and streams, the version from login, the normalised
	 * application path and vhost, and lngBusyTimeStamp, which is zero while idle and otherwise the
	 * time it was handed a request.
	 */
	class LRWP_Client {
	
		java.net.Socket			    sokClient				= null;
		CRLFInputStream				isClient				= null; 
		java.io.OutputStream		osClient				= null;
		int							intVersionMajor			= 0;
		int							intVersionMinor			= 0;
		String                      strApplication          = null;
		String                      strVirtualHost          = null;
		long                        lngBusyTimeStamp        = 0;    
		
		/**
		 * Used in log lines, e.g. vhost "host1" and application "/shop" give "host1/shop".
		 */
		public String toString() {
			return strVirtualHost+strApplication;
		}
	
	}

	/**
	 * Client chosen by processREQ for the current request and read again by processRES, so both
	 * calls must run on the same instance in that order.
	 */
	private LRWP_Client lrwpCl							= null;

	
	public Mod_LRWP(Configuration cnfConfig, LogContext logContext) {
		super(cnfConfig, logContext);
		// Runs on every construction, so each new instance reapplies the configuration and closes
		// clients that were connected before.
		init();
	}

	/**
	 * Leaves vecLRWPClients null, so callers that keep serving must create a new list afterwards,
	 * as init and run do.
	 */
	private void close_clients() {
		if (vecLRWPClients == null ) return;
		for (int i = 0;i < vecLRWPClients.size(); i++) {
			LRWP_Client lrwpCl = (LRWP_Client)vecLRWPClients.elementAt(i);
			Helper.close(lrwpCl.isClient);
			Helper.close(lrwpCl.osClient);
			Helper.close(lrwpCl.sokClient);
			vecLRWPClients.setElementAt(null,i);
		}			
		vecLRWPClients = null;
	}

	
	/**
	 * Prepare the socket, creates reading-thread if not yet existing
	 *
	 */
	private void init() {

		// With LRWP disabled the list becomes null, and processREQ avoids touching it only because
		// it tests blnLRWP_allowed first.
		if (!cnfConfig.blnLRWP_allowed) {
			blnIsRunning = false;
			Helper.close(ssok);
			ssok = null;
			close_clients();
			return;
		}

		// try to set up the socket
		if (ssok == null) {
			logContext.write(new StringBuffer("C Opening LRWP Server Socket on ")
			.append(cnfConfig.strLRWP_listen_ip).append(":")
			.append(cnfConfig.intLRWP_listen_port)
			.toString());
			try {
				InetAddress ina = null;
				// "*" leaves the address null, so the socket binds to all local interfaces with a
				// backlog of 10.
				if (!cnfConfig.strLRWP_listen_ip.equals("*")) ina = InetAddress.getByName(cnfConfig.strLRWP_listen_ip);
				ssok = new ServerSocket(cnfConfig.intLRWP_listen_port,10,ina);
				logContext.write(new StringBuffer("D LRWP Server Socket opened (")
				.append(ssok.getInetAddress())
				.append(")")
				.toString());
			} catch (Throwable t) {
				logContext.write("? Error creating LRWP server socket, service disabled",t);
				// Switching the flag off makes processREQ decline every request, and returning
				// here creates no thread and no new list.
				cnfConfig.blnLRWP_allowed = false;
				return;
			}
		}

		// create dispatcher thread
		if (thrd == null) {
			logContext.write("C Create LRWP dispatcher thread");
			// Marked as a daemon so the accept thread does not keep the JVM alive.
			thrd = new Thread(this,"LRWP");
			thrd.setDaemon(true);
			thrd.start();
		}

		// Existing clients are closed and replaced by an empty list even when socket and thread
		// already existed.
		close_clients();
		vecLRWPClients = new Vector();

	}


	/**
	 * Receive the login-string
	 */
	private void login(LRWP_Client lrwpCl) 
	throws IOException {
		// The whole login string must arrive in this one read of at most 255 bytes, and unused
		// bytes stay zero.
		byte buf[] = new byte[255];

		lrwpCl.isClient.read(buf);
		ByteTokenizer bytt = new ByteTokenizer(buf,DELIMITER);
		if (buf[0] == DELIMITER) {
			login_2x(lrwpCl,bytt);
		} else {
			login_1x(lrwpCl,bytt);
		}
	}

	
	/**
	 * The 1.x format is application name, delimiter, vhost. The name is trimmed, lower-cased and
	 * path-fixed, and a leading slash is added if missing.
	 */
	private void login_1x(LRWP_Client lrwpCl,ByteTokenizer bytt) 
	throws IOException {

		// Standard version
		lrwpCl.intVersionMajor = 1;
		lrwpCl.intVersionMinor = 0;
		
		logContext.write("# Incoming LRWP/1.0 connection");
		
		// appname
		if (!bytt.hasMoreTokens()) {
			// A rejected client gets the message but is not added to the client list.
			login_response(lrwpCl,"Missing application name");
			return;
		}
		lrwpCl.strApplication = bytt.nextToken().trim().toLowerCase();
		lrwpCl.strApplication = Helper.pathFixup(lrwpCl.strApplication,"/");
		if (!lrwpCl.strApplication.startsWith("/")) lrwpCl.strApplication = '/'+lrwpCl.strApplication;
		
		// vhost
		if (!bytt.hasMoreTokens()) {
			login_response(lrwpCl,"No virtual hostname was sent");
			return;
		}
		lrwpCl.strVirtualHost = bytt.nextToken().trim().toLowerCase();

		login_response(lrwpCl,"OK");
		
		logContext.write(new StringBuffer("# Client ")
		.append(lrwpCl.toString())
		.append(" connected")
		.toString());

		
		// Locked because request threads iterate this list in processREQ.
		synchronized(vecLRWPClients) {
			vecLRWPClients.addElement(lrwpCl);
		}
	}
	/**
	 * The 2.x format is delimiter, "major.minor", application, vhost, and each reply ends with a
	 * delimiter.
	 */
	private void login_2x(LRWP_Client lrwpCl,ByteTokenizer bytt) 
	throws IOException {

		// Standard version
		lrwpCl.intVersionMajor = 2;
		lrwpCl.intVersionMinor = 0;
		
		logContext.write("# Incoming LRWP/2.0 connection");
		bytt.nextToken(); // Because of initial DELIMITER
		
		// Make sure we receive a version string
		if (!bytt.hasMoreTokens()) {
			login_response(lrwpCl,"REJECTED No version string was sent");
			return;
		}
		String strVersion = bytt.nextToken().trim();
		StringTokenizer strt = new StringTokenizer(strVersion,".");
		try {
			// "2.1" gives major 2 and minor 1, while "2" has no second token, so StringTokenizer
			// throws and the login is rejected as malformed.
			lrwpCl.intVersionMajor = Integer.parseInt(strt.nextToken());
			lrwpCl.intVersionMinor = Integer.parseInt(strt.nextToken());
		} catch (Throwable e) {
			login_response(lrwpCl,new StringBuffer("REJECTED Malformed version string: '")
				.append(strVersion)
				.append("'")
				.toString());
			return;
		}
		
		// appname
		if (!bytt.hasMoreTokens()) {
			login_response(lrwpCl,"REJECTED No alias/appname was sent");
			return;
		}
		lrwpCl.strApplication = bytt.nextToken().trim().toLowerCase();
		lrwpCl.strApplication = Helper.pathFixup(lrwpCl.strApplication,"/");
		if (!lrwpCl.strApplication.startsWith("/")) lrwpCl.strApplication = '/'+lrwpCl.strApplication;
		
		// vhost
		if (!bytt.hasMoreTokens()) {
			login_response(lrwpCl,"REJECTED No virtual hostname was sent");
			return;
		}
		lrwpCl.strVirtualHost = bytt.nextToken().trim().toLowerCase();

		login_response(lrwpCl,"OK");
		
		logContext.write(new StringBuffer("# Client ")
		.append(lrwpCl.toString())
		.append(" connected")
		.toString());

		
		synchronized(vecLRWPClients) {
			vecLRWPClients.addElement(lrwpCl);
		}
	}


	/**
	 * Send response for thrown login-request
	 */
	private void login_response(LRWP_Client lrwpCl, String strMsg) 
	throws IOException
	{
		// The trailing delimiter depends on the parsed major version, so a client announcing "3.0"
		// gets the bare text as a 1.x client would.
		if (!strMsg.startsWith("OK")) logContext.write(new StringBuffer("? ").append(strMsg).toString());
		ByteString bytt = new ByteString(strMsg);
		if (lrwpCl.intVersionMajor == 2) bytt.append(DELIMITER);
		lrwpCl.osClient.write(bytt.toByteArray());
		lrwpCl.osClient.flush();
	}

	
	/**
	 * Check if last request was for us
	 */
	public boolean processREQ(
			Http_Request httpREQ,
			IntermediateModuleData imd,
			Http_Response httpRES
	)	{

		// Cleared first so a client picked for an earlier request on this instance is never
		// reused.
		lrwpCl = null;
	
		// Check if LRWP enabled and LRWP client(s) available
		if ( (!cnfConfig.blnLRWP_allowed) || (vecLRWPClients.size() == 0) ) return false;

		// now remove dead clients
		validateLRWPClients();
		
		// Browse all clients to examine if this is an appropriate 
		// request (application name and vhost part of the URL)
		// but look first for some free instance
		// Give 2 seconds to wait for a client instance, then time out
		for (int ww = 0; ww < 20; ww ++) {

			// Up to 20 passes with a 100 ms pause between them, about two seconds before giving
			// up.
			boolean blnInstanceFound = false;
			
			synchronized(vecLRWPClients) {
	
				for (int i = 0; i < vecLRWPClients.size(); i++) {
	
					LRWP_Client lrwpClTmp = (LRWP_Client)vecLRWPClients.elementAt(i);
		
					// Check for vhost (if set)
					if (
							(lrwpClTmp.strVirtualHost.length() == 0) ||
							(httpREQ.strVHost.equals(lrwpClTmp.strVirtualHost))
					) {
						// check for the application name
						if (url_match(httpREQ.strURL,lrwpClTmp.strApplication)) {
							// A matching client counts as found even while busy, but only an idle
							// one is taken, the first in list order.
							blnInstanceFound = true;
							if (lrwpClTmp.lngBusyTimeStamp == 0) {
								lrwpCl = lrwpClTmp;
								break;
							}
						}
					}
				}
	
				if (lrwpCl != null) {
					// Marked busy while still holding the lock, so no other request thread can
					// take the same client.
					lrwpCl.lngBusyTimeStamp = TimeFactory.getTime();
					break;
				}
				
			}
			
			// if there is no _appropriate_ instance at all, the request
			// is not ours; otherwise wait for a busy one to become available
			if (!blnInstanceFound) {
				// No client is registered for this vhost and path at all, so other modules may
				// handle the request.
				return false;
			}
			
			logContext.write(new StringBuffer("! LRWP wait #")
				.append(String.valueOf(ww+1))
				.append(" for free client instance on URL ")
				.append(httpREQ.strURL)
				.toString());
			
			LockObject loWait = new LockObject();
			loWait.lo_wait(100);
			loWait.dispose();

			
		}

		// apparently there's no free instance
		if (lrwpCl == null) {
			logContext.write(new StringBuffer("! Didn't found a free LRWP peer for ")
					.append(httpREQ.strURL)
					.toString());
			// The request is claimed (true) but answered with status 408 because every matching
			// client stayed busy.
			httpRES.intStatusCode = 408;
			return true;
		}

		
		// Store the script name
		imd.strCgiScript = httpREQ.strURL;

		// The message is a nine-digit length of the environment block, then the "KEY=value\0"
		// pairs, then a nine-digit body length and the body. For example, the single pair "A=1\0"
		// in a GET gives "000000004A=1\0000000000".
		ByteString bsSend = new ByteString();
		
		// now submit all additional environment to the cgi
		Hashtable hshEnv = Mod_Base.createEnvironment(httpREQ,imd,httpRES);
		Enumeration e = hshEnv.keys();
		while (e.hasMoreElements()) {
			String strKey = (String)e.nextElement();
			bsSend.append(strKey);
			bsSend.append("=");
			bsSend.append((String)hshEnv.get(strKey));
			bsSend.append(new byte[]{0});
		}

		// data
		bsSend.insert(0,StrTool.rset(bsSend.getLength(), HEADERSIZE,'0'));   // complete data_length
		
		// Reads up to Content-Length bytes in chunks no larger than intStreamBufferSize; with a
		// length of 0 the loop never runs.
		if (httpREQ.strAction.equalsIgnoreCase("POST")) {
			
			try {
				// copy any extra data we've received in a Byte String
				long lngPostLen = httpREQ.lngContentLength;
				// prepare a ByteString where we copy the POST into
				ByteString bsPOST = new ByteString((int)lngPostLen);
				// have an allocation unit for copy-buffer
				byte[] buf = new byte[Math.min(cnfConfig.intStreamBufferSize,(int)lngPostLen)];
				int i = 0;
				// now copy POST data
				while (lngPostLen > 0) {
					if (lngPostLen >= buf.length) {
						i = httpREQ.crlfisRequest.read(buf,0,buf.length);
					} else
						i = httpREQ.crlfisRequest.read(buf,0,(int)lngPostLen);
					// On early end of stream the loop stops, and the length sent is what was
					// actually read.
					if (i == -1) break;
					bsPOST.append(buf,0,i);
					lngPostLen -= (long)i;
				}
				// Now pack POST-data to request
				bsSend.append(StrTool.rset(bsPOST.getLength(), HEADERSIZE,'0'));       // complete data_length
				bsSend.append(bsPOST);
			} catch (IOException e1) {
				// The client is released so it can serve later requests, and the request is
				// declined.
				lrwpCl.lngBusyTimeStamp = 0;
				logContext.write("? Failed to retrieve POST data");
				return false;
			}

		} else
			bsSend.append(StrTool.rset(0, HEADERSIZE,'0'));       // complete data_length

		// OK, the request data is ready, send to the client
		
		try {
			lrwpCl.osClient.write(bsSend.toByteArray());
			lrwpCl.osClient.flush();
		} catch (IOException e1) {
			logContext.write(new StringBuffer("? Client ")
				.append(lrwpCl.toString())
				.append(": ")
				.append(e1.toString())
				.toString());
			// A client that cannot be written to is closed and dropped from the list.
			Helper.close(lrwpCl.sokClient);
			synchronized(vecLRWPClients) {
				vecLRWPClients.removeElement(lrwpCl);
			}
			return false;
		}
		
		// Tells processRES that this instance owns the request and has a client in lrwpCl.
		blnIsRequestForUs = true;

		return true;
		
	}



	/**
	 * Process CGI script response
	 */
	public boolean processRES(
			Http_Request httpREQ,
			IntermediateModuleData imd,
			Http_Response httpRES
	) 
	{
		
		if (!blnIsRequestForUs) return false;

		
		// Fetch header to get read the amount of data

		byte [] buffer = new byte[HEADERSIZE];
		try {
			// All nine header bytes must come in one read. On a short read the method returns true
			// without resetting the busy mark, so validateLRWPClients later removes the client.
			int i = lrwpCl.isClient.read(buffer);
			if (i != HEADERSIZE) {
				logContext.write(new StringBuffer("? ")
					.append(lrwpCl.toString())
					.append(" returned invalid headersize [")
					.append(i)
					.append("]")
					.toString());
				return true;
			}
		} catch (IOException e) {
			logContext.write(new StringBuffer("? ")
			.append(lrwpCl.toString())
			.append(" error while reading header from client: ")
			.append(e.toString())
			.toString());
			return true;
		}
		
		

		// Calculate input-data-size value

		int intDataLength = 0;
		// Converts ASCII digits without checking them, e.g. "000001234" gives 1234.
		for (int i = 0; i < HEADERSIZE; i++) {
			intDataLength *= 10;
			intDataLength += buffer[i] - '0';
		}

		logContext.write(new StringBuffer("C Expecting ")
			.append(String.valueOf(intDataLength))
			.append(" bytes from LRWP client")
			.toString());

		// Resets the stream's byte count so it covers only the reply body handled below.
		lrwpCl.isClient.resetBytesRead();
		
		try {
			handleStreamResponse(
					lrwpCl.isClient,
					intDataLength,
					httpREQ,
					imd,
					httpRES
					);
			
			lrwpCl.osClient.flush();    
			// The client is marked idle only after its reply was fully handled.
			lrwpCl.lngBusyTimeStamp = 0;
				
		} catch (IOException e1) {
			logContext.write("? Failed to retrieve response data");
			// On a read failure the client is closed and dropped rather than marked idle.
			Helper.close(lrwpCl.sokClient);
			synchronized (vecLRWPClients) {
				vecLRWPClients.removeElement(lrwpCl);
			}
			return false;
		}
	
	
		// all stuff done
		return true;

	}
	
	/**
	 * Accept loop for incoming LRWP clients
	 */

	public void run()
	{
		blnIsRunning = true;
		logContext.write(new StringBuffer("# Ready for clients on ")
			.append(ssok.getInetAddress().toString())
			.toString());
		while (blnIsRunning) {
			// listen for clients
			java.net.Socket sok = null;
			try {
				// When init closes the socket, accept throws, and with blnIsRunning false this is
				// logged as a shutdown.
				sok = ssok.accept();
				sok.setTcpNoDelay(true);
				// No read timeout, and login runs on this thread, so a client that never sends its
				// login string blocks the acceptance of others.
				sok.setSoTimeout(0);
			} catch (IOException e) {
				if (!blnIsRunning) {
					logContext.write("# Shut down");
				} else
					logContext.write(new StringBuffer("? Error socket#accept: ")
						.append(e.toString())
						.toString()
						);
				// On any accept failure the socket, clients and thread reference are cleared so a
				// later init reopens and restarts everything.
				Helper.close(ssok);
				ssok = null;
				close_clients();
				if (blnIsRunning) vecLRWPClients = new Vector();
				thrd = null;
				return;
			}

			// create object and get streams
			LRWP_Client lrwpCl = new LRWP_Client();
			try {
				lrwpCl.sokClient = sok;
				lrwpCl.isClient = new CRLFInputStream(sok.getInputStream());
				lrwpCl.osClient = sok.getOutputStream();
			} catch (IOException e) {
				logContext.write(new StringBuffer("? Error on getstreams: ")
					.append(e.toString())
					.toString()
					);
				Helper.close(sok);
				continue;
			}

			
			// perform login
			try {
				login(lrwpCl);
			} catch (IOException e) {
				logContext.write(new StringBuffer("? Cannot handle login: ")
					.append(e.toString())
					.toString()
					);
				// The client was not added, so closing its socket is the only cleanup needed.
				Helper.close(sok);				
			}
		}
	}

	/**
	 * Drops clients that have been busy for at least lngLRWP_client_timeout, in
	 * TimeFactory.getTime units, treating them as hung.
	 */
	private void validateLRWPClients() 	{
		long lngNow = TimeFactory.getTime();
		synchronized(vecLRWPClients) {
			for (int i = 0; i < vecLRWPClients.size(); i++) {
				LRWP_Client lrwpClTmp = (LRWP_Client)vecLRWPClients.elementAt(i);
				// remove client if busy-timeout has expired
				if (
						(lrwpClTmp.lngBusyTimeStamp != 0) &&
						(lngNow - lrwpClTmp.lngBusyTimeStamp >= cnfConfig.lngLRWP_client_timeout)
				) {
					logContext.write(new StringBuffer("C Removed dead LRWP client ")
							.append(lrwpClTmp.toString())
							.toString());
					Helper.close(lrwpClTmp.sokClient);
					vecLRWPClients.removeElementAt(i);
					if (vecLRWPClients.size() == 0) return;
					// The index drops to 0 or below, so after i++ the scan resumes at 1, or at 0
					// when the first element was removed; items before i are checked again but
					// none is skipped.
					--i; i = java.lang.Math.min(0,i);
				}
			}
		}
	}

}
