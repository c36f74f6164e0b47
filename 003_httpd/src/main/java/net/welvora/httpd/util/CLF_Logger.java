package net.welvora.httpd.util;

import de.norvania.util.HelperFormat;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * Access log writer in Common or Combined Log Format. Request threads only enqueue through write;
 * a single background thread formats each entry and appends it to the log file named in its
 * IntermediateModuleData.
 */
public final class CLF_Logger implements Runnable
{

	//
	// Private class members, which are static
	//
	private static CLF_Logger clfLogger = null;

	//
	// Internal use
	//
	/**
	 * The single internal storage element for the queue - this relaxs the
	 * reference intensive HTTP server code by creating just one reference
	 */
	class LogData
	{
		IntermediateModuleData imd;
		Http_Request httpREQ;
		Http_Response httpRES;

		LogData()
		{
			this.imd = null;
			this.httpREQ = null;
			this.httpRES = null;
		}

	}

	//
	// Instance based members
	//
	private Configuration cnfConfig; // just hook
	private LogContext logContext; // just hook

	private static String LF; // the LF character is extracted from the system properties
	private Thread thrdLogging; // the runner thread
	private LockObject objLock; // the encompassing thread lock
	/**
	 * Request threads append to this queue and only run removes from it. The head entry is removed
	 * after it has been written, so it still counts in size() while it is being written.
	 */
	private volatile Vector vecQueue; // a vector with all entries to be logged
	private volatile boolean blnIsRunning; // controls the life cycle of the logging Thread
	/**
	 * This is only the initial capacity; the queue has no upper bound.
	 */
	private final int QUEUE_SIZE = 50; // that much entries fits into the initial queue

	// cached items for the log process
	private SimpleDateFormat sdf; // preconfigured SimpleDateFormater
	/**
	 * sdf and datBuffer are reused for every entry. Only the logging thread uses them, which
	 * SimpleDateFormat needs because it is not thread-safe.
	 */
	private Date datBuffer; // a buffer for the date

	//
	// Private methods
	//

	/**
	 * The one and only constructor
	 */
	private CLF_Logger(Configuration cnfConfig, LogContext logContext)
	{
		this.cnfConfig = cnfConfig;
		this.logContext = logContext;
		init0();
	}

	/**
	 * Hook called with the log file before each write; currently does
	 * nothing
	 */
	private void convert(String strFile) throws IOException
	{

	}

	/**
	 * Stops the logging thread
	 */
	public static final void dispose()
	{
		if (clfLogger != null)
		{
			clfLogger.dispose0();
		}
	}

	/**
	 * Stops the logging thread and releases the lock
	 */
	private void dispose0()
	{
		if (objLock != null)
		{
			blnIsRunning = false;
			objLock.lo_notify();
			objLock.dispose();
			objLock = null;
		}
	}

	/**
	 * The one and only init method for the logging facility
	 */
	public static final void init(Configuration cnfConfig, LogContext logContext)
	{
		if (clfLogger != null)
		{
			// The old thread is told to stop before the new logger replaces it, so entries still
			// queued in the old logger may not be written.
			dispose();
			clfLogger = null;
		}
		clfLogger = new CLF_Logger(cnfConfig, logContext);
	}

	/**
	 * Init the logging engine and start up the thread
	 */
	private void init0()
	{
		// do nothing if no logging is done at all
		if (Configuration.mode_novhostlog())
		{
			// With host logging off, no queue, lock or thread is created; write returns before it
			// reaches write0.
			return;
		}
		// vector with initial room for QUEUE_SIZE entries, growing by 5
		// entries on overflow
		vecQueue = new Vector(QUEUE_SIZE, 5);
		// the thread control object
		objLock = new LockObject();
		// go startup the thread
		thrdLogging = new Thread(this, "CLF_Logger");
		thrdLogging.start();
		// get the line feed given by the operating system
		LF = System.getProperty("line.separator");

		// get a logging day formating class
		sdf = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);

		// one buffer per instance please
		datBuffer = new Date(TimeFactory.getTime());
	}

	/**
	 * The thread - this is the single consumer of the queue
	 */
	public void run()
	{
		// Entering the thread
		blnIsRunning = true;

		logContext.write("# Combined Log Format logger started");
		while (blnIsRunning)
		{
			// if the queue is empty issue a wait
			if (blnIsRunning && (vecQueue.size() == 0))
			{
				objLock.lo_wait();
			}
			// have we been running and a dispose call restarted us? fine, end
			if (!blnIsRunning)
			{
				break;
			}
			// now write the data out, as long as there is data pending
			while (vecQueue.size() > 0)
			{
				// Only run removes entries, so index 0 stays the same entry while producers append
				// behind it.
				LogData ld = (LogData)vecQueue.elementAt(0);
				try
				{
					writeInternal(ld);
				}
				catch (IOException e)
				{
					logContext.write("? Error " + e.toString());
				}
				// The entry is removed even after an IOException, so a failing entry is reported
				// to logContext once and not retried.
				vecQueue.removeElementAt(0);
			}
		}
	}

	/**
	 * Add a production request to the queue, so that the message is written
	 * out by the logger engine
	 */
	public static final void write(Http_Request httpREQ,
								   IntermediateModuleData imd, Http_Response httpRES)
	{
		if (clfLogger == null)
		{
			// Calling write before init throws. After init, with host logging off, it does
			// nothing.
			throw new RuntimeException("CLF_Logger not initialized");
		}
		// do nothing if no logging is done at all
		if (Configuration.mode_novhostlog())
		{
			return;
		}
		clfLogger.write0(httpREQ, imd, httpRES);
	}

	private void write0(Http_Request httpREQ, IntermediateModuleData imd,
						Http_Response httpRES)
	{
		// ensure we have been initialized
		if ((objLock == null) || (!blnIsRunning))
		{
			// Entries that arrive before run has set blnIsRunning, or after dispose, are silently
			// discarded.
			return;
		}
		// create a LogData object and add the values
		LogData ld = new LogData();
		// The queue holds clones of the request and response, while imd is kept by reference.
		ld.httpREQ = (Http_Request) httpREQ.clone();
		ld.imd = imd;
		ld.httpRES = (Http_Response) httpRES.clone();
		// .. add it to the queue
		vecQueue.addElement(ld);
		// ... and notify the logging thread
		objLock.lo_notify();
	}

	/**
	 * Appends a single entry in common or combined log format to the log
	 * file of the request. As this runs in a separate thread it does not
	 * slow down the request handling.
	 */
	private void writeInternal(LogData ld) throws IOException
	{
		// assure the path has the separator at the end
		if (!ld.imd.strLOG_PATH.endsWith(File.separator))
		{
			// This changes strLOG_PATH on the shared imd itself, so every holder of that object
			// sees the path with the separator.
			ld.imd.strLOG_PATH += File.separator;
		}

		// ensure the path is there
		File flLogDir = new File(ld.imd.strLOG_PATH);
		// The result of mkdirs is ignored; a directory that cannot be created shows up as an
		// IOException from FileWriter, which run reports.
		flLogDir.mkdirs();

		// try to open a PrintWriter with the file
		String strLogFile = ld.imd.strLOG_PATH + ld.imd.strLOG_FILE;
		convert(strLogFile);
		// The file is opened in append mode and closed again for every entry.
		PrintWriter pw = new PrintWriter(new FileWriter(strLogFile, true));

		// Write the data in a common logfile format
		StringBuffer strb = new StringBuffer();
		// [1] The remote host
		strb.append(ld.imd.strRemoteServerAddress);
		strb.append(" ");
		// [2] The identity, always '-'
		strb.append("-");
		strb.append(" ");
		// [3] The userid as of HTTP authentication or '-' if none
		if (ld.imd.strAuthUser.length() > 0)
		{
			strb.append(ld.imd.strAuthUser);
		}
		else
		{
			strb.append("-");
		}
		strb.append(" ");
		// [4] The time as [04/Apr/2003:18:34:44 +0000]
		// for times we use the SimpleDateFormat
		strb.append("[");
		// store the Milliseconds
		datBuffer.setTime(TimeFactory.getTime());
		// Now output the parsed time string
		strb.append(sdf.format(datBuffer));
		strb.append(" ");
		// calculate to +0000 like format
		int intOffsetMin = sdf.getTimeZone().getOffset(datBuffer.getTime()) /
					(60 * 1000);
		// The offset in minutes becomes HHMM: +330 gives 5*100+30 = 530, written as +0530, and
		// -300 gives -500, written as -0500.
		int diff = (intOffsetMin / 60) * 100 + intOffsetMin % 60;
		if (diff > 0)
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
		// [5] The request url
		strb.append("\"");
		strb.append(ld.httpREQ.strAction + " " + ld.httpREQ.strURL + " " +
					ld.httpREQ.strProtocol);
		strb.append("\"");
		strb.append(" ");
		// [6] The status code
		strb.append(ld.httpRES.intStatusCode != 0 ?
					ld.httpRES.intStatusCode : 200);
		strb.append(" ");
		// [7] The amount of bytes transferred
		strb.append(ld.httpRES.lngTransferredBytes > 0 ?
					ld.httpRES.lngTransferredBytes : 0);

		// all below if we have a combined log format
		if (ld.imd.blnLOG_COMBINED)
		{
			strb.append(" ");
			// [8] Referer
			if (ld.httpREQ.strReferer.length() > 0)
			{
				strb.append("\"");
				strb.append(ld.httpREQ.strReferer);
				strb.append("\"");
			}
			else
			{
				strb.append("-");
			}
			strb.append(" ");
			// [9] User Agent
			strb.append("\"");
			strb.append(ld.httpREQ.strUserAgent);
			strb.append("\"");
		}

		// write out the data
		pw.println(strb.toString());
		pw.flush();
		pw.close();
	}

}
