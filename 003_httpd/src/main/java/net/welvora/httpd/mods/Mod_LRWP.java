/*
 * Runs a broker between HTTP requests and worker peers that connect over TCP. A daemon thread
 * accepts peers and reads each one's login (application path and virtual host) into a static list
 * that all instances and that thread share. processREQ picks an idle matching peer, marks it busy
 * and sends it the CGI environment and POST body with length prefixes. processRES must follow on
 * the same instance: it reads the reply from the peer held in lrwpCl and passes it to the CGI
 * response handler. init opens the socket and thread once, but each construction with LRWP allowed
 * drops the registered peers.
 */
package net.welvora.httpd.mods;

import de.norvania.io.CRLFInputStream;
import de.norvania.util.ByteString;
import de.norvania.util.ByteTokenizer;
import de.norvania.util.HelperPath;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.StrTool;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_LRWP extends Mod_CGI implements Runnable
{
	/**
	 * Width of the decimal length fields in both directions; processRES parses nine digits, so a
	 * length of 1234 travels as "000001234".
	 */
	private static final int HEADERSIZE = 9;
	/**
	 * Byte 0xFF separates login fields and ends each 2.x login reply; a login that starts with it
	 * selects the 2.x format.
	 */
	private static final byte DELIMITER = -1;
	/**
	 * Shared by all module instances and the accept thread and used as the lock for changes; it is
	 * null until init runs with LRWP allowed.
	 */
	private static Vector vecLRWPClients = null;
	private static Thread thrd = null;
	private static ServerSocket ssok = null;
	private static boolean blnIsRunning = false;
	private static long lngBusyTimeout = -1;

	// ################################################################### //
	// SUBCLASS FOR LRWP-CLIENTS                                           //
	// ################################################################### //
	class LRWP_Client
	{
		Socket sokClient = null;
		CRLFInputStream isClient = null;
		OutputStream osClient = null;
		int intVersionMajor = 0;
		int intVersionMinor = 0;
		String strApplication = null;
		String strVirtualHost = null;
		/**
		 * 0 means idle; otherwise the time the peer was picked, which validateLRWPClients compares
		 * against the configured timeout.
		 */
		long lngBusyTimeStamp = 0;


		/**
		 * Used for log lines, e.g. vhost "host" and application "/app" give "host/app"; a null
		 * vhost prints as "null".
		 */
		public String toString()
		{
			return new StringBuffer(String.valueOf(strVirtualHost))
				.append(strApplication).toString();
		}


	} // END SUBCLASS LRWP_Client


	/**
	 * Peer chosen by processREQ and read by processRES on the same instance; cleared at the start
	 * of every processREQ.
	 */
	private LRWP_Client lrwpCl = null;


	public Mod_LRWP(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
		init();
	}


	private void close_clients()
	{
		if (vecLRWPClients == null) return;
		for (int i = 0; i < vecLRWPClients.size(); i++)
		{
			LRWP_Client lrwpCl = (LRWP_Client) vecLRWPClients.elementAt(i);
			Helper.close(lrwpCl.isClient);
			Helper.close(lrwpCl.osClient);
			Helper.close(lrwpCl.sokClient);
			vecLRWPClients.setElementAt(null ,i);
		}
		vecLRWPClients = null;
	}


	/**
	 * The flag is cleared before the socket closes so that run logs the resulting accept failure
	 * as a shutdown; join waits at most 5 seconds.
	 */
	public static void disposeLRWP()
	{
		blnIsRunning = false;
		Helper.close(ssok);
		try
		{
			if (thrd != null) thrd.join(5000);
		}
		catch (InterruptedException e) {}
		thrd = null;
	}


	private void init()
	{
		// When LRWP is disabled, the socket and peers are torn down; closing the socket makes
		// accept fail, which ends run.
		if (!cnfConfig.blnLRWP_allowed)
		{
			blnIsRunning = false;
			Helper.close(ssok);
			ssok = null;
			close_clients();
			return;
		}

		// Socket and thread are static, so only the first enabled instance creates them; "*" binds
		// to all addresses through a null InetAddress, with a backlog of 10.
		if (ssok == null)
		{
			this.logContext.write(
				new StringBuffer("C Opening LRWP Server Socket on ")
				.append(cnfConfig.strLRWP_listen_ip)
				.append(":")
				.append(cnfConfig.intLRWP_listen_port).toString());

			try
			{
				InetAddress ina = null;
				if (!cnfConfig.strLRWP_listen_ip.equals("*"))
					ina = InetAddress.getByName(cnfConfig.strLRWP_listen_ip);
				ssok = new ServerSocket(cnfConfig.intLRWP_listen_port, 10, ina);
				this.logContext.write(
					new StringBuffer("D LRWP Server Socket opened (")
					.append(ssok.getInetAddress())
					.append(")").toString());
			}
			catch (Throwable t)
			{
				this.logContext.write("? Error creating LRWP server socket, service is disabled now" ,t);
				// Disables LRWP in the configuration object itself, so processREQ declines all
				// later requests.
				this.cnfConfig.blnLRWP_allowed = false;
				return;
			}
		}

		if (thrd == null)
		{
			this.logContext.write("C Create LRWP dispatcher thread");
			thrd = new Thread(this, "LRWP");
			thrd.setDaemon(true);
			thrd.start();
		}

		// Runs on every construction, closing the peers that earlier instances registered.
		close_clients();
		vecLRWPClients = new Vector();
	}


	private void login(LRWP_Client lrwpCl)
	throws IOException
	{
		// The whole login must arrive in one read of at most 255 bytes; the unused rest of the
		// buffer stays zero.
		byte[] buf = new byte[255];
		lrwpCl.isClient.read(buf);
		ByteTokenizer bytt = new ByteTokenizer(buf, DELIMITER);

		if (buf[0] == DELIMITER) login_2x(lrwpCl, bytt);
		else login_1x(lrwpCl, bytt);
	}


	// LOGIN FOR LRWP/1.x CLIENTS //
	private void login_1x(LRWP_Client lrwpCl, ByteTokenizer bytt)
	throws IOException
	{
		// 1.x peers send no version, and because the major version is 1, login_response adds no
		// trailing delimiter.
		lrwpCl.intVersionMajor = 1;
		lrwpCl.intVersionMinor = 0;
		this.logContext.write("# Incoming LRWP/1.0 connection");

		if (!bytt.hasMoreTokens())
		{
			login_response(lrwpCl, "Missing application name");
			return;
		}
		// Lowercased, passed through pathFixup and given a leading "/" so url_match compares it
		// with a rooted URL.
		lrwpCl.strApplication = bytt.nextToken().trim().toLowerCase();
		lrwpCl.strApplication = HelperPath.pathFixup(lrwpCl.strApplication, "/");
		if (!lrwpCl.strApplication.startsWith("/"))
			lrwpCl.strApplication = new StringBuffer("/")
			.append(lrwpCl.strApplication).toString();

		if (!bytt.hasMoreTokens())
		{
			login_response(lrwpCl, "No virtual hostname was sent");
			return;
		}
		// trim also strips the zero bytes left at the end of the buffer; an empty vhost makes the
		// peer match every host.
		lrwpCl.strVirtualHost = bytt.nextToken().trim().toLowerCase();

		synchronized (Mod_LRWP.vecLRWPClients) // before the OK, so the peer's first request finds it
		{
			Mod_LRWP.vecLRWPClients.addElement(lrwpCl);
		}

		login_response(lrwpCl, "OK");
		this.logContext.write(new StringBuffer("# Client ")
			.append(lrwpCl.toString())
			.append(" connected").toString());
	}


	// LOGIN FOR LRWP/2.x CLIENTS //
	private void login_2x(LRWP_Client lrwpCl, ByteTokenizer bytt)
	throws IOException
	{
		// Set to 2 before any check so that even rejection replies end with the delimiter.
		lrwpCl.intVersionMajor = 2;
		lrwpCl.intVersionMinor = 0;
		this.logContext.write("# Incoming LRWP/2.0 connection");
		// In 2.x-mode the first byte is the delimiter, so skip the leading token:
		bytt.nextToken();

		// VERSION STRING //
		if (!bytt.hasMoreTokens())
		{
			login_response(lrwpCl, "REJECTED No version string was sent");
			return;
		}
		// "2.1" gives 2 and 1; a string without a dot, such as "2", makes the second nextToken
		// throw and is rejected as malformed.
		String strVersion = bytt.nextToken().trim();
		StringTokenizer strt = new StringTokenizer(strVersion, ".");
		try
		{
			lrwpCl.intVersionMajor = Integer.parseInt(strt.nextToken());
			lrwpCl.intVersionMinor = Integer.parseInt(strt.nextToken());
		}
		catch (Throwable e)
		{
			login_response(lrwpCl, new StringBuffer(
				"REJECTED Malformed version string: '").append(strVersion)
			.append("'").toString());
			return;
		}

		// APPNAME //
		if (!bytt.hasMoreTokens())
		{
			login_response(lrwpCl, "REJECTED No alias/appname was sent");
			return;
		}
		lrwpCl.strApplication = bytt.nextToken().trim().toLowerCase();
		lrwpCl.strApplication = HelperPath.pathFixup(lrwpCl.strApplication, "/");
		if (!lrwpCl.strApplication.startsWith("/"))
			lrwpCl.strApplication = new StringBuffer("/")
			.append(lrwpCl.strApplication).toString();

		// VHOST //
		if (!bytt.hasMoreTokens())
		{
			login_response(lrwpCl, "REJECTED No virtual hostname was sent");
			return;
		}
		lrwpCl.strVirtualHost = bytt.nextToken().trim().toLowerCase();

		synchronized (Mod_LRWP.vecLRWPClients) // before the OK, so the peer's first request finds it
		{
			Mod_LRWP.vecLRWPClients.addElement(lrwpCl);
		}

		login_response(lrwpCl, "OK");
		this.logContext.write(new StringBuffer("# Client ")
			.append(lrwpCl.toString())
			.append(" connected").toString());
	}


	/**
	 * Only messages not starting with "OK" are logged as errors.
	 */
	private void login_response(LRWP_Client lrwpCl, String strMsg)
	throws IOException
	{
		if (!strMsg.startsWith("OK"))
			this.logContext.write("? " + strMsg);

		ByteString bytt = new ByteString(strMsg);
		if (lrwpCl.intVersionMajor == 2)
			bytt.append(DELIMITER);
		lrwpCl.osClient.write(bytt.toByteArray());
		lrwpCl.osClient.flush();
	}


	public boolean processREQ(
		Http_Request httpREQ,
		IntermediateModuleData imd,
		Http_Response httpRES)
	{
		lrwpCl = null;

		if (!cnfConfig.blnLRWP_allowed
		|| vecLRWPClients.size() == 0)
			return false;
		// Drops peers that have been busy too long before the search, so they are never picked.
		validateLRWPClients();

		// SEARCH CLIENT //
		for (int ww = 0; ww < 20; ww++)
		{
			// Up to 20 rounds with a pause after each failed one; a matching peer that stays busy
			// through all of them leads to 408.
			boolean blnInstanceFound = false;
			synchronized (vecLRWPClients)
			{
				for (int i = 0; i < vecLRWPClients.size(); i++)
				{
					LRWP_Client lrwpClTmp =
						(LRWP_Client) vecLRWPClients.elementAt(i);

					// Takes the first idle peer whose vhost is empty or equal to the request's and
					// whose application path url_match accepts.
					if ((lrwpClTmp.strVirtualHost.length() == 0
						|| httpREQ.strVHost.equals(lrwpClTmp.strVirtualHost))
						&& url_match(httpREQ.strURL, lrwpClTmp.strApplication))
					{
						blnInstanceFound = true;
						if (lrwpClTmp.lngBusyTimeStamp == 0)
						{
							lrwpCl = lrwpClTmp;
							break;
						}
					}
				}
				if (lrwpCl != null)
				{
					// The busy stamp is set inside the lock, so a concurrent request cannot pick
					// the same peer.
					lrwpCl.lngBusyTimeStamp = TimeFactory.getTime();
					break;
				}
			}

			// No registered peer serves this URL at all, so other modules get the request; busy
			// matches lead to a wait instead.
			if (!blnInstanceFound) return false;

			this.logContext.write(new StringBuffer("! LRWP wait #")
				.append(String.valueOf(ww + 1))
				.append(" for free client instance on URL ")
				.append(httpREQ.strURL).toString());
			LockObject loWait = new LockObject();
			loWait.lo_wait(100);
			loWait.dispose();
		}

		if (lrwpCl == null)
		{
			this.logContext.write(new StringBuffer(
				"! Didn't found a free LRWP peer for ")
				.append(httpREQ.strURL).toString());
			// Returns true so the request counts as handled with a timeout status.
			httpRES.intStatusCode = 408;
			return true;
		}

		// SEND ENVIRONMENT //
		imd.strCgiScript = httpREQ.strURL;
		// Layout: nine-digit environment length, KEY=VALUE entries ending in a zero byte,
		// nine-digit body length, body. Env "A=1" gives "000000004A=1\0" then "000000000" for a
		// GET. The length is inserted in front after all entries are appended; Hashtable order is
		// not fixed.
		ByteString bsSend = new ByteString();
		Hashtable hshEnv = createEnvironment(httpREQ, imd, httpRES);
		Enumeration e = hshEnv.keys();
		while (e.hasMoreElements())
		{
			String strKey = (String) e.nextElement();
			bsSend.append(strKey);
			bsSend.append("=");
			bsSend.append((String) hshEnv.get(strKey));
			bsSend.append(new byte[] {0});
		}
		bsSend.insert(0, StrTool.rset(
			bsSend.getLength(), HEADERSIZE, '0'));

		// SEND POST-DATA //
		if (httpREQ.strAction.equalsIgnoreCase("POST"))
		{
			try
			{
				long lngPostLen = httpREQ.lngContentLength;
				// The whole body is buffered in memory, sized from Content-Length cast to int.
				ByteString bsPOST = new ByteString((int) lngPostLen);
				// Reads in chunks of at most the stream buffer size, e.g. 10000 bytes with 4096
				// are read as 4096, 4096 and 1808.
				byte[] buf = new byte[Math.min(cnfConfig.intStreamBufferSize,
					(int) lngPostLen)];
				int i = 0;

				while (lngPostLen > 0)
				{
					if (lngPostLen >= (long) (buf.length))
					{
						i = httpREQ.crlfisRequest.read(buf, 0, buf.length);
					}
					else
					{
						i = httpREQ.crlfisRequest.read(buf, 0, (int) lngPostLen);
					}

					// On early end of stream the loop stops, and the length field gives the bytes
					// actually received.
					if (i == -1) break;
					bsPOST.append(buf, 0, i);
					lngPostLen -= i;
				}
				bsSend.append(StrTool.rset(
					bsPOST.getLength(), HEADERSIZE, '0'));
				bsSend.append(bsPOST);
			}
			catch (IOException e1)
			{
				// Nothing was sent to the peer, so it is marked idle again and stays registered.
				lrwpCl.lngBusyTimeStamp = 0;
				this.logContext.write("? Failed to retrieve POST data");
				return false;
			}
		}
		else
		{
			bsSend.append(StrTool.rset(0, HEADERSIZE, '0'));
		}

		// SEND TO CLIENT //
		try
		{
			lrwpCl.osClient.write(bsSend.toByteArray());
			lrwpCl.osClient.flush();
		}
		catch (IOException e1)
		{
			this.logContext.write(new StringBuffer("? Client ")
				.append(lrwpCl.toString())
				.append(": ")
				.append(e1.toString()).toString());
			// A peer that cannot be written to is closed and removed, and the request is declined.
			Helper.close(lrwpCl.sokClient);

			synchronized (vecLRWPClients)
			{
				vecLRWPClients.removeElement(lrwpCl);
			}
			return false;
		}
		// Tells processRES that this instance holds a peer whose reply must be read.
		blnIsRequestForUs = true;
		return true;
	}


	public boolean processRES(
		Http_Request httpREQ,
		IntermediateModuleData imd,
		Http_Response httpRES)
	{
		if (!blnIsRequestForUs) return false;
		byte[] buffer = new byte[HEADERSIZE];
		int i = 0;

		try
		{
			// A single read must return exactly nine bytes; anything shorter drops the peer with
			// status 500.
			i = lrwpCl.isClient.read(buffer);
			if (i != HEADERSIZE)
			{
				this.logContext.write(new StringBuffer("? ")
					.append(lrwpCl.toString())
					.append(" returned invalid headersize [")
					.append(i)
					.append("]").toString());
				return dropClient(httpRES);
			}
		}
		catch (IOException e1)
		{
			this.logContext.write(new StringBuffer("? ")
				.append(lrwpCl.toString())
				.append(" error while reading header from client: ")
				.append(e1.toString()).toString());
			return dropClient(httpRES);
		}

		int intDataLength = 0;
		// Each byte minus '0' (48) is one decimal digit: "000001234" gives 1234; non-digit bytes
		// raise no error.
		for (i = 0; i < HEADERSIZE; i++)
		{
			intDataLength *= 10;
			intDataLength += (buffer[i] - 48);
		}

		this.logContext.write(new StringBuffer("C Expecting ")
			.append(String.valueOf(intDataLength))
			.append(" bytes from LRWP client").toString());
		lrwpCl.isClient.resetBytesRead();

		try
		{
			// The CGI handler reads intDataLength bytes of reply from the peer; the peer is marked
			// idle only after the full reply.
			super.handleStreamResponse(lrwpCl.isClient, intDataLength,
				httpREQ, imd, httpRES);

			lrwpCl.osClient.flush();
			lrwpCl.lngBusyTimeStamp = 0;
		}
		catch (IOException e)
		{
			this.logContext.write("? Failed to retrieve response data");
			Helper.close(lrwpCl.sokClient);
			synchronized (vecLRWPClients)
			{
				vecLRWPClients.removeElement(lrwpCl);
			}
			return false;
		}

		return true;
	}


	/** the peer has gone: it is not picked again, and Mod_Error_Response answers the request with 500 */
	private boolean dropClient(Http_Response httpRES)
	{
		Helper.close(lrwpCl.sokClient);
		synchronized (vecLRWPClients)
		{
			vecLRWPClients.removeElement(lrwpCl);
		}
		httpRES.intStatusCode = 500;
		return false;
	}


	/**
	 * Logins are read on this thread, so while one peer's login is pending no other connection is
	 * accepted.
	 */
	public void run()
	{
		blnIsRunning = true;
		this.logContext.write(new StringBuffer("# Ready for clients on ")
			.append(ssok.getInetAddress().toString()).toString());

		while (blnIsRunning)
		{
			Socket sok = null;
			try
			{
				sok = ssok.accept();
				sok.setTcpNoDelay(true);
				// A timeout of 0 means reads on the peer never time out.
				sok.setSoTimeout(0);
			}
			catch (IOException e)
			{
				// Every accept failure, from disposeLRWP or otherwise, ends the thread and resets
				// the shared state; thrd and ssok become null, so a later init reopens both.
				if (!blnIsRunning)
					this.logContext.write("# Shut down");
				else this.logContext.write(
					new StringBuffer("? Error socket#accept: ")
					.append(e.toString()).toString());

				Helper.close(ssok);
				ssok = null;
				close_clients();
				vecLRWPClients = new Vector();
				thrd = null;
				return;
			}

			// This local variable shadows the instance field lrwpCl.
			LRWP_Client lrwpCl = new LRWP_Client();
			try
			{
				lrwpCl.sokClient = sok;
				lrwpCl.isClient = new CRLFInputStream(sok.getInputStream());
				lrwpCl.osClient = sok.getOutputStream();
			}
			catch (IOException e)
			{
				this.logContext.write(new StringBuffer(
					"? Error on getstreams: ")
					.append(e.toString()).toString());
				Helper.close(sok);
				continue;
			}

			try
			{
				login(lrwpCl);
			}
			catch (IOException e)
			{
				this.logContext.write(new StringBuffer(
					"? Cannot handle login: ")
					.append(e.toString()).toString());
				Helper.close(sok);
				continue;
			}
		}
	}


	/**
	 * Removes peers whose busy stamp is at least lngLRWP_client_timeout old, e.g. with a timeout
	 * of 30000, a peer picked at t is closed at t+30000.
	 */
	private void validateLRWPClients()
	{
		long lngNow = TimeFactory.getTime();

		synchronized (vecLRWPClients)
		{
			for (int i = 0; i < vecLRWPClients.size(); i++)
			{
				LRWP_Client lrwpClTmp = (LRWP_Client) vecLRWPClients.elementAt(i);
				if (lrwpClTmp.lngBusyTimeStamp != 0)
				if (lngNow - lrwpClTmp.lngBusyTimeStamp >= cnfConfig.lngLRWP_client_timeout)
				{
					this.logContext.write(
						new StringBuffer("C Removed dead LRWP client ")
						.append(lrwpClTmp.toString()).toString());
					Helper.close(lrwpClTmp.sokClient);
					vecLRWPClients.removeElementAt(i);

					if (vecLRWPClients.size() == 0) break;
					// After a removal the scan goes back to the start: removing index 3 leaves i
					// at 0 and the loop goes on at 1, while removing index 0 gives -1 and the loop
					// goes on at 0.
					i--;
					i = Math.min(0, i);
				}
			}
		}
	}


} // END Mod_LRWP
