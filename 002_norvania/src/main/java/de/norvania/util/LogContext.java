package de.norvania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Queues entries from any thread and writes them on one background thread to a daily file named
 * prefix + yyyyMMdd + suffix and to the console, each filtered by entry type.
 */
public class LogContext extends Application implements Runnable
{
	/**
	 * Time and thread name are taken when the entry is queued, so a delayed write still shows when
	 * and where it was logged.
	 */
	class LogMessage
	{
		String strThread;
		String strMsg;
		Throwable thrw;
		long lngTime;
	}

	//	Flag: true = Ausgabe in eine Logdatei
	private boolean blnFileOutput = false;

	//das Array mit den Logeinträgen
	private Vector vecLogLines = new Vector(255);

	//das Verzeichnis, in dem die Logdateien abgelegt werden
	private String strFilePath = null;

	//damit fängt der Name einer Logdatei an
	private String strFilePraefix = null;

	//damit endet der Name einer Logdatei (nach dem Datum)
	private String strFileSuffix = null;

	//der Logfile-Writer
	private PrintWriter pwLog = null;

	//der StringBuffer-Objekt
	private StringBuffer strb = null;

	//Zeilenumbruch
	private static String LF = null;

	//mit dieser Filterlatte kann ich die Kiste beinahe abschalten
	private String strLogFilter_File = null;

	private String strLogFilter_Screen = null;

	private int intLogExternal = 0;

	private SimpleDateFormat sdf = null;

	private String strDateFormat = "dd.MM.yyyy";

	private String strTimeFormat = "HH.mm.ss";

	private Date datBuffer = null;

	private Calendar calMidnight = null;

	private int intToday = 0;

	private String strCurrentLogfile = null;

	//more options
	//============

	//slow down the log writer (slow network for example) -> protect network queue
	private long lngSlowDown = 0;

	//file name the logfile of the previous day is copied to on a day change
	private String strYesterdayFile = "";

	//remove old logfiles -> only the last x days are stored
	private int intKeepDays = 0;

	//thread object for background processing
	private LockObject loThreadStart = null;
	private Thread thrdLogging = null;
	private LockObject objLock = null;
	/**
	 * Callers append at the end and the logging thread takes from index 0, so entries are written
	 * in the order they were queued.
	 */
	private volatile Vector vecQueue = null;
	private volatile boolean blnIsRunning = false;
	private final static int QUEUE_SIZE = 50;

	/**
	* schreibt nur auf die Konsole und erzeugt keine Logdatei auf der Festplatte.
	*/
	public LogContext()
	{
		this.blnFileOutput = false;

		try
		{
			init();
		}
		catch (IOException e)
		{
			throw new InitializationException();
		}
	}

	/**
	* eine Logdatei wird erzeugt, in der protokolliert wird.
	* @throws java.io.IOException In diesem Konstruktor wird ein Logfile im Filesystem erzeugt
	* @param strPath Der Pfad, wo die Logdatei erzeugt wird
	* @param strPraefix Was kommt am Anfang des Namens
	* @param strSuffix Was kommt am Ende des Namens
	*/
	public LogContext(String strPath, String strPraefix, String strSuffix) throws IOException
	{
		this.strFilePath = strPath;
		this.strFilePraefix = strPraefix;
		this.strFileSuffix = strSuffix;
		this.blnFileOutput = true;
		this.intLogExternal = 0;

		init();
	}

	/** Adds a new Logentry to a Queue.
	 */
	private void addQueue(String strMsg, Throwable t, long lngTime, String strThreadName)
	{
		// After dispose the lock objects are null, so entries are dropped here instead of queued.
		if (blnDisposed) return;

		LogMessage lm = new LogMessage();
		lm.strThread = strThreadName;
		lm.strMsg = strMsg;
		lm.thrw = t;
		lm.lngTime = lngTime;

		vecQueue.addElement(lm);
		objLock.lo_notify();
	}

	/** kopiert eine Tagesdatei in die Datei "yesterdayfile".
	*/
	private boolean createYesterdayFile(String strOldFile, String strNewFile)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean blnHasError = false;
		try
		{
			byte[] bytBuffer = new byte[1024];
			int i = 0;

			fis = new FileInputStream(strOldFile);
			fos = new FileOutputStream(strNewFile);

			while ((i = fis.read(bytBuffer)) != -1) fos.write(bytBuffer, 0, i);

		}
		catch (Throwable e)
		{
			blnHasError = true;
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.flush();
					fos.close();
				}

				if (fis != null) fis.close();
			}
			catch (IOException e)
			{
				blnHasError = true;
			}
		}

		// On any copy error the partial target is deleted, so the yesterday file is either a full
		// copy or absent.
		File flTarget = new File(strNewFile);
		if (blnHasError)
		{
			if (flTarget.exists()) flTarget.delete();
		}

		return !blnHasError;
	}

	/** deletes files according to intKeepDays
	 */
	private void deleteOld()
	{
		String strDeleteDate = null;
		//retrieve date for deleting
		synchronized (sdf = this.sdf)
		{
			// intKeepDays is cast to long before multiplying, because the product overflows int
			// from 25 days on. For example, 30 days is 2,592,000,000 ms, which is above
			// 2,147,483,647. openFile has just applied "yyyyMMdd", so the cutoff has the same form
			// as the date in the file names.
			datBuffer.setTime(TimeFactory.getTime() - (long)intKeepDays * 1000L * 60L * 60L * 24L);
			strDeleteDate = sdf.format(datBuffer);
		}
		//delete old log files
		File flLogDir = new File(strFilePath);
		String[] strLogFiles = flLogDir.list();
		if (strLogFiles == null) return;
		for (int i = 0; i < strLogFiles.length; i++)
		{
			String strCmp = strLogFiles[i];
			if (strFilePraefix.length() > 0)
			{
				if (!strCmp.startsWith(strFilePraefix)) continue;
				strCmp = strCmp.substring(strFilePraefix.length());
			}
			if (strFileSuffix.length() > 0)
			{
				if (!strCmp.endsWith(strFileSuffix)) continue;
				strCmp = strCmp.substring(0, strCmp.length() - strFileSuffix.length());
			}

			// Only names whose middle part is exactly eight digits count as dated logfiles.
			// yyyyMMdd sorts like the date, so a string compare at or before the cutoff selects
			// files intKeepDays days old or older.
			if (strCmp.length() != 8) continue;
			if (!HelperValidate.isNumeric(strCmp)) continue;
			if (strCmp.compareTo(strDeleteDate) <= 0) new File(flLogDir, strLogFiles[i]).delete();
		}
	}

	/** releases the all open file handles and finishes the logfile
	 */
	public void dispose()
	{
		if (blnDisposed) return;

		//reaches all entries to the logger
		flush();

		// Set only after the flush above, which returns early once this is true.
		blnDisposed = true;

		//close thread
		blnIsRunning = false;
		// Wakes the thread so it sees blnIsRunning false and leaves run(). The closing entry below
		// is then written directly on the calling thread.
		objLock.lo_notify();

		//write the closing entry
		writeInternal(
			"# LogContext closed",
			null,
			TimeFactory.getTime(),
			Thread.currentThread().getName());

		if (pwLog != null)
		{
			pwLog.close();
			pwLog = null;
		}

		objLock.dispose();
		objLock = null;

		loThreadStart.dispose();
		loThreadStart = null;

		strLogFilter_File = null;
		strLogFilter_Screen = null;

		strFilePath = null;
		strFilePraefix = null;
		strFileSuffix = null;

		thrdLogging = null;
	}

	/** write the whole queue to the log file
	*/
	public synchronized void flush()
	{
		if (blnDisposed) return;

		// Wakes the logging thread, then polls every 100 ms until the queue is empty.
		objLock.lo_notify();

		//wait until the logging thread has emptied the queue
		LockObject lock = new LockObject();
		while (vecQueue.size() > 0) lock.lo_wait(100);
		lock.dispose();
	}

	/**
	 * @return the name of the logfile currently written
	 */
	public String getCurrentLogFile()
	{
		return strCurrentLogfile;
	}

	/** retrieves the date format
	 */
	public String getDateFormat()
	{
		return strDateFormat;
	}

	/**
	 * @return the whole log in a String array
	 */
	public String[] getLogBuffer()
	{
		String[] lines = new String[vecLogLines.size()];

		vecLogLines.copyInto(lines);
		return lines;
	}

	/**
	 * @return days to keep old files
	 */
	public int getLogfileKeep()
	{
		return intKeepDays;
	}

	/**
	 * @return where the logfiles are stored
	 */
	public String getLogfilePath()
	{
		return strFilePath;
	}

	/** retrieves the time-sleep in ms for every logging of a to be output
	 */
	public long getSlowDown()
	{
		return lngSlowDown;
	}

	/** retrieves the time format
	 */
	public String getTimeFormat()
	{
		return strTimeFormat;
	}

	/** retrieves the file name the logfile of the previous day is copied to on a day change
	 */
	public String getYesterdayFile()
	{
		return strYesterdayFile;
	}

	/** the Initialization method for the constructors
	 */
	private void init() throws IOException
	{
		//Queueing Management
		loThreadStart = new LockObject();
		objLock = new LockObject();
		vecQueue = new Vector(QUEUE_SIZE, 5);

		//Initialization
		LF = System.getProperty("line.separator");

		strb = new StringBuffer(100);
		// One SimpleDateFormat is shared by the whole class. openFile and writeInternal apply
		// their own pattern before each format, so every new use must do the same.
		sdf = new SimpleDateFormat();
		datBuffer = new Date(TimeFactory.getTime());
		calMidnight = Calendar.getInstance();
		// -1 matches no DAY_OF_YEAR, so the first entry written to file always opens a file.
		intToday = -1;

		//Namensgebung
		if (blnFileOutput)
		{
			//Das muss so sein, sonst bricht die Klasse mit NullPointer Exeption zusammen
			if (strFileSuffix == null) strFileSuffix = "";
			// A suffix without a leading dot gets one, e.g. "log" becomes ".log"; an empty suffix
			// stays empty.
			if (strFileSuffix.length() != 0) if (!strFileSuffix.startsWith(".")) strFileSuffix = "." + strFileSuffix;

			//Das muss so sein, sonst bricht die Klasse mit NullPointer Exeption zusammen
			if (strFilePath == null) strFilePath = "";
			if (strFilePath.length() != 0) if (!strFilePath.endsWith(File.separator)) strFilePath += File.separator;
		}

		//start thread and wait
		thrdLogging = new Thread(this, "LogContext");
		thrdLogging.start();
		// Blocks until run() has set blnIsRunning. Without this wait, write calls made right after
		// construction would be dropped by the blnIsRunning check.
		loThreadStart.lo_wait();
	}

	/** will open the logfile
	 */
	private void openFile(long lngSessionTime) throws IOException
	{
		datBuffer.setTime(TimeFactory.getTime());
		// The day check uses the current time, but the file name is built from the entry's time.
		calMidnight.setTime(datBuffer);

		//Wenn sich der aktuelle Tag vom Tag des Logfiles unterscheidet,
		//wird ein neues File-Objekt erzeugt.
		if (intToday != calMidnight.get(Calendar.DAY_OF_YEAR))
		{
			String strDate = null;

			synchronized (sdf = this.sdf)
			{
				//Dateiname setzen
				datBuffer.setTime(lngSessionTime);
				sdf.applyPattern("yyyyMMdd");
				strDate = sdf.format(datBuffer);
			}

			String strFile = strFilePraefix + strDate + strFileSuffix;

			//Wenn das Objekt mit einem gesetzten Pfad angelegt wurde
			//und der Pfad nicht im File-System existiert, soll er erzeugt werden.
			//Das soll gelingen, auch wenn die Ordnerstruktur nicht existiert
			if (strFilePath.length() != 0)
			{
				File path = new File(strFilePath);
				if (!path.exists()) path.mkdirs();
			}

			if (strFilePath.length() != 0)
			{
				if (strFilePath.endsWith(File.separator)) strFile = strFilePath + strFile;
				else strFile = strFilePath + File.separator + strFile;
			}

			if (pwLog != null)
			{
				pwLog.flush();
				pwLog.close();
				pwLog = null;
			}

			//create yesterday file: copy of the previous logfile to view without knowing the real date
			if (strYesterdayFile.length() > 0)
			{
				// Copies the file that is being replaced. Its writer is closed just above, so the
				// copy holds everything written to it.
				if (strCurrentLogfile != null) createYesterdayFile(strCurrentLogfile, strYesterdayFile);
			}

			//Remove older files: removes depending on given date format!
			if (intKeepDays > 0) deleteOld();

			//--- a new logfile with a new date is created ---
			pwLog = new PrintWriter(new FileWriter(strFile, true), true);
			// The writer appends and flushes on every println, so reopening the same day's name
			// continues the existing file.
			strCurrentLogfile = strFile;
			intToday = calMidnight.get(Calendar.DAY_OF_YEAR);
		}
	}

	/** if this method is overridden by a subclass, an additional output may be generated.
	 * This implementation does nothing
	 */
	protected void outputBuffer(StringBuffer strb)
	{

	}

	/**
	 * background loop writing the queued log entries
	 */
	public void run()
	{
		blnIsRunning = true;
		loThreadStart.lo_notify();

		while (blnIsRunning)
		{
			if (blnIsRunning)
				if (vecQueue.size() == 0)
					objLock.lo_wait();

			if (!blnIsRunning) break;

			while (vecQueue.size() > 0)
			{
				// An entry stays in the queue until it has been written. flush waits for an empty
				// queue, so it returns only after the last entry is out.
				LogMessage lm = (LogMessage)vecQueue.elementAt(0);
				writeInternal(lm.strMsg, lm.thrw, lm.lngTime, lm.strThread);
				vecQueue.removeElementAt(0);

				// Entries whose message starts with 'R' skip the pause; a null or empty message
				// still pauses.
				if (lngSlowDown != 0)
				{
					//do not sleep for entries of type 'R'
					if (lm.strMsg == null || lm.strMsg.length() == 0 || lm.strMsg.charAt(0) != 'R')
					{
						try
						{
							Thread.sleep(lngSlowDown);
						}
						catch (InterruptedException e)
						{
							//error while sleeping
						}
					}
				}
			}
		}
	}

	/** sets the date format
	 */
	public void setDateFormat(String strPattern)
	{
		strDateFormat = strPattern;
	}

	/** Sets the file filter.  Use a String containing the characters of the allowed entries. eg "TC" is
	 * only writing two types of errors.
	 */
	public void setFilter_File(String strFilter)
	{
		strLogFilter_File = strFilter;
	}
	/** Sets the screen filter.  Use a String containing the characters of the allowed entries. eg "TC" is
	 * only writing two types of errors.
	 */
	public void setFilter_Screen(String strFilter)
	{
		strLogFilter_Screen = strFilter;
	}

	/** set the count of days files will be keeped
	 */
	public void setLogfileKeep(int days)
	{
		this.intKeepDays = days;
	}

	/** sets the time-sleep in ms for every logging of a to be output
	 */
	public void setSlowDown(long millis)
	{
		lngSlowDown = millis;
	}

	/** sets the time format
	 */
	public void setTimeFormat(String strPattern)
	{
		strTimeFormat = strPattern;
	}

	/**
	 * sets the file name the logfile of the previous day is copied to on a day change
	 * @param fileName
	 */
	public void setYesterdayFile(String fileName)
	{
		this.strYesterdayFile = fileName;
	}

	/**
	 * Analyzes the Logtype and the filter criteria.  If strMask is null, the output is allowed always.
	 * Otherwise strLogLine is searched in strMask.
	 * @return boolean, if the String is found
	 * @param strLogLine String
	 * @param strMask String
	 */
	private boolean validFilter(String strLogLine, String strMask)
	{
		//when null is passed in -> then transparent
		if (strMask == null) return true;
		//bei leerer Liste -> niemals
		else if (strMask.length() == 0) return false;
		//bei nicht leerer Liste -> muss der Eintrag in der Liste vorhanden sein
		else if (strMask.indexOf(strLogLine) != -1) return true;
		// A null mask lets every type through and an empty mask blocks all. Otherwise the type
		// character must occur in the mask, e.g. "TC" passes T and C.
		return false;
	}

	/**
	 * Prüft, ob der aktuelle Logeintrag in die Datei geschrieben werden soll.
	 */
	private boolean validFilter_File(String strLogLine)
	{
		return validFilter(strLogLine, strLogFilter_File);
	}

	/**
	 * Prüft, ob der aktuelle Logeintrag auf dem Bildschirm ausgegeben werden soll.
	 */
	private boolean validFilter_Screen(String strLogLine)
	{
		return validFilter(strLogLine, strLogFilter_Screen);
	}

	/**
	 * queues a log entry
	 * @param strMessage
	 */
	public void write(String strMessage)
	{
		if (!blnIsRunning) return;
		addQueue(strMessage, null, TimeFactory.getTime(), Thread.currentThread().getName());
	}

	/**
	 * queues a log entry with a stack trace
	 * @param strMessage
	 * @param t
	 */
	public void write(String strMessage, Throwable t)
	{
		if (!blnIsRunning) return;
		addQueue(strMessage, t, TimeFactory.getTime(), Thread.currentThread().getName());
	}

	/**
	 * queues a log entry built from the exception
	 * @param t
	 */
	public void write(Throwable t)
	{
		if (!blnIsRunning) return;
		addQueue(null, t, TimeFactory.getTime(), Thread.currentThread().getName());
	}

	private void writeInternal(String strMsg, Throwable thrMsg, long lngTime, String strThread)
	{
		// A null message takes the throwable's message after "! ". An empty result becomes "?", so
		// the first character always exists.
		if (strMsg == null) strMsg = (thrMsg == null) ? "" : "! " + thrMsg.getMessage();
		if (strMsg.length() == 0) strMsg = "?";

		String strPraefix = null;
		String strSuffix = null;

		// The first character is the entry type checked by both filters; the rest, trimmed, is the
		// text.
		strPraefix = strMsg.substring(0, 1);
		if (strPraefix.equals(" "))
		{
			// write only queues, so this warning is written after the current entry.
			write("! Warning: invalid logentry follows");
			strPraefix = "?";
		}
		strSuffix = strMsg.substring(1).trim();

		// build prefix part of the logentry
		strb.setLength(0);
		datBuffer.setTime(lngTime);

		sdf.applyPattern(strDateFormat);
		strb.append(sdf.format(datBuffer));

		strb.append(" ");

		sdf.applyPattern(strTimeFormat);
		strb.append(sdf.format(datBuffer));

		//--- adding milliseconds
		String strMS = Long.toString(lngTime);
		strb.append(".");
		//get last three digits
		strb.append(strMS.substring(strMS.length() - 3));
		//-----

		strb.append(" ");
		strb.append(strPraefix);

		strb.append(" '");
		strb.append(strThread);
		strb.append("' ");

		// strLog holds date, time, type and thread. Each stack-trace line repeats it, followed by
		// "::".
		String strLog = strb.toString();

		//erst am Schluss die Zeitinfo zum Suffix dazufügen
		strb.setLength(0);
		strb.append(strLog);

		strb.append(strSuffix);

		//Exeption reinschreiben
		if (thrMsg != null)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				thrMsg.printStackTrace(pw);

				BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
				String strBuffer = null;
				while ((strBuffer = br.readLine()) != null)
				{
					strBuffer = strBuffer.trim();
					//skip empty lines
					if (strBuffer.length() == 0) continue;

					strb.append(LF);
					strb.append(strLog);
					strb.append("::");
					strb.append(strBuffer);
				}

			}
			catch (IOException e)
			{
				//nothing happens
			}
		}

		// A subclass sees the finished buffer and may change it before it goes to file and
		// console.
		outputBuffer(strb);
		String strLogLine = strb.toString();

		//Falls die Filterliste Zeichen enthält, wird die Zeichenfolge mit dem
		//Buchstaben des "Logtyps" des Eintrags verglichen.  (I)nfo, (W)arning, (E)rror
		if (validFilter_File(strPraefix))
		{
			if (blnFileOutput)
			{
				try
				{
					openFile(lngTime); //kontrolliert, ob eventuell
					//ein neues Logfile angelegt werden muss

					pwLog.println(strLogLine); //Schreibt den Eintrag
				}
				catch (Throwable e)
				{
					//in a NULL-Pointer exeption one of these values keeps NULL:
					//strFileSuffix, strFilePath, strFilePraefix, pwLog
				}
			}
		}

		if (validFilter_Screen(strPraefix)) System.out.println(strLogLine);

		//speichert den Logeintrag in LOGBuffer
		//wenn der Puffer voll ist, wird ein alterer Eintrag aus dem Puffer entfernt
		if (vecLogLines.size() == vecLogLines.capacity()) vecLogLines.removeElementAt(0);

		// Capacity is 255 and an element is removed whenever size reaches capacity, so the Vector
		// never grows: at most 255 lines are kept, and the oldest is dropped first.
		vecLogLines.addElement(strLogLine);
	}

}
