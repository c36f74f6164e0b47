package net.welvora.httpd.util;

import de.norvania.util.HelperFormat;
import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * CLF Logging (Common/Combined Log Format)<br />
 * CLF_Logger.init(...) has to be called before write()<br />
 * To stop the Logging-Thread call dispose()<br />
 * write() stores a new log-entry in a queue which the logging thread
 * writes to the log-file
 */
public final class CLF_Logger implements Runnable
	{
	/**  CLF_Logger is a statically object */
	private static CLF_Logger clfLogger = null;

	/** Server-Configuration */
	private net.welvora.httpd.config.Configuration cnfConfig = null;

	/** Syslog-Trace-Context */
	private de.norvania.util.LogContext logContext = null;
	
	/** Line-Seperator */
	private static String LF = null;
	
	/** Thread of the of the Logging-Service */
	private java.lang.Thread thrdLogging = null;

	/** Notify the Logging Thread */
	private de.norvania.util.LockObject objLock = null;

	/** Queue for the Log-Entries */
	private volatile java.util.Vector vecQueue = null;

	/**
	 * Indicator to start or stop thr Logging thread
	 * <pre>true: Thread started
	 * false: Thread is going to stop</pre>
	 */
	private volatile boolean blnIsRunning = false;
	
	/** Queue-Size */
	private final int QUEUE_SIZE = 50;

	/** Date-Time-Format informations-tag */
 	private java.text.SimpleDateFormat sdf = null;
 	
 	/** Date-Buffer */
 	private java.util.Date datBuffer = null;

	/**
	 * One queued log entry. The request and response objects are held by reference until the entry
	 * is written.
	 */
	class LogData
		{
		net.welvora.httpd.mods.IntermediateModuleData imd = null;
		Http_Request httpREQ = null;
		Http_Response httpRES = null;
		} // inner class LogData

	// ========================================================================
	// Construction
	// ========================================================================

	/**
	 * Private constructor, use init()
	 * @param cnfConfig HTTPD-Configruation
	 * @param logContext The syslog-reporting trace-context
	 */
	private CLF_Logger(net.welvora.httpd.config.Configuration cnfConfig, de.norvania.util.LogContext logContext)
		{
		this.cnfConfig = cnfConfig;
		this.logContext = logContext;
		
		init0();
		} // CLF_Logger()

	// ========================================================================
	// Private
	// ========================================================================

	/**
	 * Converts a log-file from the "old" format to the "new" one
	 * @param strFile The log-file that should be converted
	 * @throws IOException
	 */
	private void convert(String strFile) throws java.io.IOException
		{
		File flOld = new File(strFile);
		if(flOld.exists()==false)
			return;

		// Rewrites into a side file named with a trailing "$", then replaces the original with it.
		String strNew = strFile+"$";
		File flNew = new File(strNew);

		java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(flOld));
		String strBuffer = br.readLine();
		if(strBuffer==null)
			{
			net.welvora.httpd.util.Helper.close(br);
			return;
			} // if()	
		// Only files whose first line holds " GMT+" are converted. Other files are left untouched.
		if(strBuffer.indexOf(" "+"GMT+")==-1)
			{
			net.welvora.httpd.util.Helper.close(br);
			return;
			} // if()

		PrintWriter pw = new PrintWriter(new java.io.FileWriter(flNew));

		while(strBuffer!=null)
			{
			int pp = strBuffer.indexOf("GMT+");
			if(pp!=-1)
				{
				String strLeft = strBuffer.substring(0, pp);
				// Drops 9 characters from the "GMT+" position, that is "GMT+" and the 5 characters
				// after it, and writes the fixed offset literal in their place.
				String strRight = strBuffer.substring(pp+9);
				pw.println(strLeft+"+0200"+strRight);
				} // if()
			else
				{
				pw.println(strBuffer);
				} // else()

			strBuffer = br.readLine();
			} // while()
		
		pw.close();
		br.close();

		// Delete first, since renameTo onto an existing file can fail on some platforms.
		flOld.delete();
		flNew.renameTo(flOld);
		} // convert()

	// ========================================================================
	// Methods-Public
	// ========================================================================

	/** Stops the Logging thread */
	public static final void dispose()
		{
		if(clfLogger!=null)
			clfLogger.dispose0();
		} // dispose()

	private void dispose0()
		{
		if(objLock!=null)
			{
			// The flag is cleared before the notify so the woken thread leaves its loop instead of
			// waiting again.
			blnIsRunning = false;
			objLock.lo_notify();
			objLock.dispose();
			} // if()
		} // dispose0()

	/**
	 * Init. the logging-system
	 * @param cnfConfig HTTPD-Configuration
	 * @param logContext Syslog-tracing-context
	 */
	public static final void init(net.welvora.httpd.config.Configuration cnfConfig, de.norvania.util.LogContext logContext)
		{
		// A second init() stops the previous logging thread and starts a new one.
		if(clfLogger!=null)
			{
			dispose();
			clfLogger = null;
			} // if()

		clfLogger = new CLF_Logger(cnfConfig, logContext);
		} // init()

	private void init0()
		{
		vecQueue = new Vector(QUEUE_SIZE, 5);
		objLock = new LockObject();
		// The thread sets blnIsRunning itself, and write() drops entries until it has done so.
		thrdLogging = new Thread(this, "CLF_Logger");
		thrdLogging.start();
	 	LF = System.getProperty("line.separator");
	 	sdf = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
	 	datBuffer = new Date(TimeFactory.getTime());
		} // init0()

	/** Logging thread: writes the queued entries */
	public void run()
		{
		LogData ld = null;
			
		blnIsRunning = true;
		logContext.write("# Combined Log Format logger started");

		while(blnIsRunning==true)
			{
			// Waits only when the queue is empty, so entries added before this point are written
			// without another notify.
			if(blnIsRunning==true)
				if(vecQueue.size()==0)
					objLock.lo_wait();

			if(blnIsRunning==false)
				break;
				
			while(vecQueue.size()>0)
				{
				// The entry stays at the head until it is written. It is removed even when writing
				// fails, so one bad entry cannot block the queue.
				ld = (LogData)vecQueue.elementAt(0);
				
				try
					{
					writeInternal(ld);
					} // try
				catch(java.io.IOException Ex)
					{
					logContext.write("? Error "+Ex.toString());
					} // catch()
				
				vecQueue.removeElementAt(0);
				} // while()
			} // while()
		} // run()

	/**
	 * Write to the CLF log-file
	 * @param httpREQ The Http-Request
	 * @param imd IntermediateModuleData extracted/created/... in the request section
	 * @param httpRES The Http-Response as it was send and responded in the server
	 */
	public static final void write(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
		{
		if(clfLogger==null)
			throw new RuntimeException("CLF_Logger not initialized");
			
		clfLogger.write0(httpREQ, imd, httpRES);
		} // write()

	private void write0(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
		{
		// Entries are dropped without notice before the thread runs and after dispose().
		if(objLock!=null && blnIsRunning==true)
			{
			LogData ld = new LogData();

			ld.httpREQ = httpREQ;
			ld.imd = imd;
			ld.httpRES = httpRES;

			vecQueue.addElement(ld);
			objLock.lo_notify();
			} // if()
		} // write0()
		
	private void writeInternal(LogData ld) throws IOException
		{
		// Create the log-dir
		if(ld.imd.strLOG_PATH.endsWith(java.io.File.separator)==false)
			ld.imd.strLOG_PATH += java.io.File.separator;
			
		// The separator was appended to strLOG_PATH in the shared imd object itself, so the next
		// entry finds it already ending with one.
		File flLogDir = new File(ld.imd.strLOG_PATH);
		flLogDir.mkdirs();
			
		String strLogFile = ld.imd.strLOG_PATH+ld.imd.strLOG_FILE;
		// Opened in append mode and closed for every entry, so each line is written out before
		// writeInternal returns.
		PrintWriter pw = new PrintWriter(new FileWriter(strLogFile, true));
		
		StringBuffer strb = new StringBuffer();

		// %h: Client-IP
		if(ld.imd.blnLOG_RESOLVE_IP==true)
			strb.append(ld.imd.inaLOG_INA.getHostName());
		else
			strb.append(ld.imd.inaLOG_INA.getHostAddress());
		strb.append(" ");

		// %l: Login-Name or - of anonymous
		strb.append("-");
		strb.append(" ");

		// %u: RemoteUser or - of anonymous
		if(ld.imd.strAuthUser.length()>0)
			strb.append(ld.imd.strAuthUser);
		else
			strb.append("-");
		strb.append(" ");

		// %t: Date [ dd / MMM / yyyy : HH:mm:ss Zone_Of ]
	
		strb.append("[");
		// The logged time is the time of writing, not the time the request arrived.
		datBuffer.setTime(TimeFactory.getTime());
		strb.append(sdf.format(datBuffer));
		strb.append(" ");

		// Xxxx = Zone_Of
		int intOffsetMin = sdf.getTimeZone().getOffset(datBuffer.getTime()) / (60 * 1000);
		// Turns the offset in minutes into hhmm. 120 gives 200, printed +0200. -330 gives
		// -5*100-30 = -530, printed -0530. An offset of 0 takes the else branch and prints -0000.
		int diff = (intOffsetMin / 60) * 100 + intOffsetMin % 60;

		if(diff > 0)
			{
			strb.append("+");
			strb.append(HelperFormat.rset(diff, 4, '0'));
			}
		else
			{
			strb.append("-");
			strb.append(HelperFormat.rset(-diff, 4, '0'));
			}

		strb.append("]");
		strb.append(" ");

		// \"%r\": Request "GET /test.html HTTP/1.0"
		strb.append("\""+ld.httpREQ.strAction+" "+ld.httpREQ.strURL+" "+ld.httpREQ.strProtocol+"\"");
		strb.append(" ");

		// %s: Status-Code
		strb.append(ld.httpRES.intStatusCode);
		strb.append(" ");

		// %b: Transferred Bytes
		if(ld.httpRES.lngTransferredBytes>(-1))
			strb.append(ld.httpRES.lngTransferredBytes);
		else
			strb.append("-"); // no size available

		// The combined format adds the Referer, written as - when empty, and the User-Agent, which
		// is always quoted.
		if(ld.imd.blnLOG_COMBINED==true)
			{
			strb.append(" ");

			// \"%{Referer}i\" // The Referer
			if(ld.httpREQ.strReferer.length()>0)
				strb.append("\""+ld.httpREQ.strReferer+"\"");
			else
				strb.append("-");
			strb.append(" ");
		
			// \"%{User-agent}i\" // The Client-User-Agent
			strb.append("\""+ld.httpREQ.strUserAgent+"\"");
			} // if()
		
		pw.println(strb.toString());
		pw.flush();
		pw.close();
		} // writeInternal()
	} // class CLF_Logger
