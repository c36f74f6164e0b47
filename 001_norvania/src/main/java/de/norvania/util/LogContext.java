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
  * <pre>
  * Multithreadfähiger Logwriter, der die Log-Ausgaben erst in einem eigenen Thread auf Festplatte schreibt, 
  * bzw. in den Standard-Outputstream.
  *
  * Der DISPOSE-Befehl schließt den Thread und räumt auf
  * </pre>
**/
public class LogContext implements Runnable
{
	/** 
	  * Rundspeicher für die letzten Log-Zeilen
	**/
	private static Vector vecLogLines = new Vector(255);
	
	/**
	  * Pfad logfile
	**/
	private String strFilePath 			= null;
	
	/**
	  * Dateipräfix des logfile
	**/
	private String strFilePraefix		= null;
	
	/**
	  * Dateierweiterung des logfile
	**/
	private String strFileSuffix 		= null;
	
	/**
	  * Logwriter
	**/
	private PrintWriter pwLog 			= null;
	
	/**
	  * Dynamisches String-Buffer, um String-Verkettungen zu vermeiden
	**/
	private StringBuffer strb			= null;
	
	/**
	  * Zeilenumbruch
	**/
	private static String LF			= null;
	
	/**
	  * Selektierende Filter
	**/
	private String strLogFilter_File	= null;
	private String strLogFilter_Screen	= null;
	
	/**
	  * Externe Protokollierung
	**/
	private int intLogExternal			= 0;
	
	/**
	  * Simple Date Format, um das Datum auszugeben
	**/
	private SimpleDateFormat sdf		= null;
	
	/**
	  * Datumsformat
	**/
	private String strDateFormat		= "dd.MM.yyyy";
	
	/**
	  * Zeitformat
	**/
	private String strTimeFormat		= "HH.mm.ss";
	
	/**
	  * Zeitvergleich
	**/
	private Date datBuffer				= null;
	
	/**
	  * Datumsbestimmung
	**/
	private Calendar calMidnight		= null;
	
	/**
	  * Tag des Jahres zur Feststellung eines Tageswechsels
	**/
	private int intToday				= 0;
	
	/**
	  * Datei, in die zu Zeit geloggt wird
	**/
	private String strCurrentLogfile 	= null;
	
	/**
	  * Dateiausgabe aktiv
	**/
	private boolean blnFileOutput		= false;
	
	/**
	  * Verzögerung der Bearbeitung in Millisekunden
	**/
	private long lngSlowDown			= 0;
	
	/**
	  * Kopie der bisherigen Logdatei, die beim Tageswechsel erzeugt wird
	**/
	private String strYesterdayFile		= "";
	
	/**
	  * Tage, die aufgehoben werden
	**/
	private int intKeepDays				= 0;
	
	/**
	  * Threads
	**/
	private Thread thrdLogging			= null;
	
	/**
	  * Threadlock
	**/
	private LockObject objLock			= null;
	
	/**
	  * Vector als Queue
	**/
	private volatile Vector vecQueue	= null;
	
	/**
	  * läuft
	**/
	private volatile boolean blnIsRunning		= false;
	
	/**
	  * Anfangsgröße der Queue
	**/
	private static final int QUEUE_SIZE = 50;
	
	/**
	  * Eine Logzeile aus Stringausgabe oder Exception
	**/
	class LogMessage
	{
		String 		strThread;
		String		strMsg;
		Throwable	thrw;
		long		lngTime;
	}
	
	/**
	  * Interner EnviromentLogWriter 
	**/
	public LogContext() 
	{
		super();
		this.blnFileOutput = false;
		try 
		{ 
			this.init(); 
		} 
		catch(IOException e) 
		{ 
			// The no-argument constructor writes only to the screen. An IOException from init() is
			// wrapped because this constructor declares no exceptions.
			throw new InitializationException(); 
		}
	}
	
	/**
	  * Logwriter
	  *
	  * @param										: String strPath, String strPraefix, String strSuffix
	  * @param	strPath								: Pfad
	  * @param	strPraefix							: Dateipraefix
	  * @param	strSuffix							: Dateiendung
	  * @exception java.io.IOException				: Exception
	**/
	public LogContext( String strPath, String strPraefix, String strSuffix ) throws IOException
	{
		super();
		this.strFilePath 	= strPath;
		this.strFilePraefix 	= strPraefix;
		this.strFileSuffix 	= strSuffix;
		this.blnFileOutput 	= true;
		this.intLogExternal 	= 0;
		this.init();
	}
	
	/**
	  * Einen String sequentiell in die Logdatei oder auf den screen ausgeben lassen
	  *
	  * @param	strMsg				: String
	  * @param	throwable			: Throwable
	  * @param	lngTime				: Zeit
	  * @param	strThreadName		: Threadname
	**/
	private void addQueue( String strMsg, Throwable throwable, long lngTime, String strThreadName )
	{
		// Time and thread name are taken on the calling thread. The log line shows when and where
		// write() was called, not when it was written.
		LogMessage lm = new LogMessage(); 
		lm.strThread 	= strThreadName;
		lm.strMsg	 	= strMsg;
		lm.thrw		 	= throwable;
		lm.lngTime	 	= lngTime;
		
		this.vecQueue.addElement( lm );
		// Wakes the logging thread after every queued message.
		this.objLock.lo_notify();
	}
	
	/**
	  * Logdatei kopieren; true = Alles prima gelaufen
	  *
	  * @param	strOldFile		: Logdatei
	  * @param	strNewFile		: neue Logdatei
	  * @return						: boolean
	**/
	private boolean createYesterdayFile( String strOldFile, String strNewFile )
	{
		FileInputStream 		fis			= null;
		FileOutputStream		fos			= null;
		boolean 				blnHasError = false;
		
		try
		{
			// Buffer
			byte[] bytBuffer = new byte[1024];
			
			// Zeichen
			int count = 0;
			
			// Vorbereiten
			fis  = new FileInputStream( strOldFile );
			fos  = new FileOutputStream( strNewFile );

			// Kopieren
			while( ( count = fis.read(bytBuffer) ) != -1 )
				fos.write( bytBuffer, 0, count );
		}
		catch( Throwable e)
		{
			blnHasError = true;
		}
		finally
		{
			// Aufräumen
			try 
			{
				if( fos != null )
				{
					fos.flush();
					fos.close();
				}
				if( fis != null )
					fis.close();
			} 
			catch( IOException e ) 
			{ 
				blnHasError = true; 
			}
		}
		
		
		// Bei Fehler die unvollständige Kopie löschen
		File flTarget = new File( strNewFile );
		// A failed or partial copy is removed, so no truncated yesterday file is left behind. The
		// target is overwritten on each rollover.
		if( blnHasError )
		{
			if( flTarget.exists() )
				flTarget.delete();
		}
		return ! blnHasError;
	}
	
	/**
	  * Löscht die alten logdateien
	**/
	private void deleteOld()
	{
		// Bezugsdatum
		String strDeleteDate = null;
		
		// Datum kalkulieren
		synchronized(this.sdf)
		{
			// The 1000L factor keeps the arithmetic in long. With intKeepDays = 7, the cutoff is
			// now minus 604800000 ms.
			this.datBuffer.setTime( TimeFactory.getTime() - this.intKeepDays*1000L*60L*60L*24L );
			// This relies on openFile having just applied the pattern "yyyyMMdd". The cutoff then
			// has the same 8-digit form as the file names.
			strDeleteDate = this.sdf.format(this.datBuffer);
		}
		
		// Logfiles
		File flLogDir = new File( this.strFilePath );
		String[] strLogFiles = flLogDir.list();
		if( strLogFiles == null )
			return;
		
		// Dateien prüfen
		for( int i=0; i<strLogFiles.length; i++ )
		{
			// Aktuelle Datei
			String strCmp = strLogFiles[i];
			
			if( this.strFilePraefix.length() > 0 )
			{
				if( ! strCmp.startsWith( this.strFilePraefix ) )
					continue;
				// The prefix and suffix are stripped so only the date part is compared.
				strCmp = strCmp.substring( this.strFilePraefix.length() );
			}
			
			if( this.strFileSuffix.length() > 0 )
			{
				if( ! strCmp.endsWith( this.strFileSuffix ) )
					continue;
				strCmp = strCmp.substring( 0, strCmp.length() - this.strFileSuffix.length() );
			}
			
			// Wenn das Datum älter ist, löschen
			if( strCmp.length() == 8 && StrTool.isNumeric(strCmp) )
			{
				// 8-digit yyyyMMdd strings sort the same way as dates. A file exactly intKeepDays
				// old (result 0) is deleted too.
				if( strCmp.compareTo(strDeleteDate) <= 0 )
				{
					File f = new File( flLogDir, strLogFiles[i] );
					f.delete();
				}
			}
		}
	}
	
	/**
	  * Logwriter (Filestream) schließen, sowie den Zugriff sperren
	**/
	public void dispose()
	{
		// Thread abschießen
		this.flush();
		// The queue is drained first, then the flag is cleared and the thread woken, so run()
		// leaves its loop.
		this.blnIsRunning = false;
		this.objLock.lo_notify();
		
		// LOG
		writeInternal("# LogContext closed",null,TimeFactory.getTime(),Thread.currentThread().getName());
		
		// Logwriter schließen
		if( this.pwLog != null )
		{
			this.pwLog.close();
			this.pwLog = null;
		}
		
		// Logwriter anonymisieren
		this.strLogFilter_File		= null;
		this.strLogFilter_Screen	= null;
		this.strFilePath 			= null;
		this.strFilePraefix 		= null;
		this.strFileSuffix 			= null;
		
		// Threadanonymisieren: 
		this.thrdLogging = null;
		
		// Lockanonymisieren: 
		if( this.objLock != null )
		{
			this.objLock.dispose();
			this.objLock = null;
		}
	}
	
	/**
	  * Leeren, alles aus dem Queue lesen
	**/
	public synchronized void flush()
	{
		this.objLock.lo_notify();
		LockObject lock = new LockObject();
		while( vecQueue.size() > 0 ) lock.lo_wait(100L);
	}
	
	/**
	  * Letzte Log-Datei
	  *
	  * @return				: String
	**/
	public String getCurrentLogFile()
	{
		return this.strCurrentLogfile;
	}
	
	/**
	  * Datumsformat
	  *
	  * @return				: String
	**/
	public String getDateFormat()
	{
		return this.strDateFormat;
	}
	
	/**
	  * Gibt den Rundspeicher wieder
	  *
	  * @return				: String[]
	**/
	public String[] getLogBuffer()
	{
		// Returns a copy, so later log lines do not change the returned array.
		String[] lines = new String[LogContext.vecLogLines.size()];
		LogContext.vecLogLines.copyInto(lines);
		return lines;
	}
	
	/**
	  * Tage, die die alten Stände aufgehoben werden
	  *
	  * @return |			: int 
	**/
	public int getLogfileKeep()
	{
		return this.intKeepDays;
	}
	
	/**
	  * Gibt das Pfad wieder
	  *
	  * @return				: String
	**/
	public String getLogfilePath()
	{
		return this.strFilePath;
	}
	
	/**
	  * Verzögerung der Bearbeitung der Queue
	  *
	  * @return				: long
	**/
	public long getSlowDown()
	{
		return this.lngSlowDown;
	}
	
	/**
	  * Zeitformat
	  *
	  * @return		: String
	**/
	public String getTimeFormat()
	{
		return this.strTimeFormat;
	}
	
	/**
	  * Welche Datei als Vortag erzeugt wird
	**/
	public String getYesterdayFile()
	{
		return this.strYesterdayFile;
	}
	
	/**
	  * Init
	**/
	private void init() throws IOException
	{
		// Queue erzeugen
		this.vecQueue = new Vector(QUEUE_SIZE,5);
		
		// Lock initiieren
		this.objLock = new LockObject();
		
		// Threaderzeugen
		this.thrdLogging = new Thread(this,"LogContext");
		this.blnIsRunning = true;
		this.thrdLogging.start();
		
		// Control
		LogContext.LF = System.getProperty("line.separator");
		this.strb 	= new StringBuffer(100);
		this.sdf  	= new SimpleDateFormat();
		this.datBuffer	= new Date( TimeFactory.getTime() );
		
		// Heute erzeugen
		this.calMidnight = Calendar.getInstance();
		this.intToday	= -1;

		// Dateiendungen
		if( this.blnFileOutput )
		{
			if( this.strFileSuffix == null ) this.strFileSuffix = "";
			// Suffix and path are normalized here. "log" becomes ".log", and the path gets a
			// trailing separator, so openFile normally takes the first branch at 543.
			if( this.strFileSuffix.length() != 0 )
			{
				if( ! this.strFileSuffix.startsWith(".") )
					this.strFileSuffix = new StringBuffer(".").append(this.strFileSuffix).toString();
			}
			if( this.strFilePath == null ) this.strFilePath = "";
			if( this.strFilePath.length() != 0 )
			{
				if( ! this.strFilePath.endsWith(File.separator) )
					this.strFilePath = new StringBuffer(this.strFilePath).append(File.separator).toString();
			}
		}
	}
	
	/**
	  * Entweder die Logdatei erzeugen oder öffnen, wenn sie nicht die gleiche wie heute ist.
	  *
	  * @throws IOException
	**/
	private void openFile( long lngSessionTime ) throws IOException
	{
		// Uhrzeit ermitteln
		this.datBuffer.setTime( TimeFactory.getTime() );
		this.calMidnight.setTime( this.datBuffer );
		// The file is reopened whenever the day of year changes. intToday starts at -1, so the
		// first write always opens a file.
		if( this.intToday != this.calMidnight.get( Calendar.DAY_OF_YEAR ) )
		{
			// Dateinamen ermitteln
			String strDate			= null;
			synchronized( this.sdf )
			{
				// The file name uses the time of the message, not the current time.
				this.datBuffer.setTime( lngSessionTime );
				this.sdf.applyPattern( "yyyyMMdd" );
				strDate = this.sdf.format( this.datBuffer );
			}
			// A null prefix becomes the text "null" in the file name.
			String strFile = new StringBuffer( String.valueOf(this.strFilePraefix) ).append(strDate).append(this.strFileSuffix).toString();
			
			// Wenn Pfad vorhanden, Verzeichnis anlegen
			if( this.strFilePath.length() != 0 )
			{
				File path = new File(this.strFilePath);
				if( ! path.exists() )
					path.mkdirs();
			}
			
			// Pfad ansetzen
			if( this.strFilePath.length() != 0 )
			{
				if( strFilePath.endsWith(File.separator) )
				{
					strFile = new StringBuffer( this.strFilePath ).append(strFile).toString();
				}
				else
				{
					strFile = new StringBuffer( this.strFilePath ).append(File.separator).append(strFile).toString();
				}
			}
			
			// Alte Datei schließen
			if( this.pwLog != null )
			{
				// The old writer is closed before the copy below, so the copy holds everything
				// written so far.
				this.pwLog.flush();
				this.pwLog.close();
				this.pwLog = null;
			}
			
			// Alte Datei archivieren
			if( this.strYesterdayFile.length() > 0 && this.strCurrentLogfile != null )
				this.createYesterdayFile( this.strCurrentLogfile, this.strYesterdayFile );
			
			// Alte Dateien löschen
			if( this.intKeepDays > 0 )
				this.deleteOld();
			
			// Logfile setzen
			this.pwLog = new PrintWriter( new FileWriter( strFile, true ), true );
			this.strCurrentLogfile = strFile;
			this.intToday			= this.calMidnight.get( Calendar.DAY_OF_YEAR );
		}
	}
	
	/**
	  * Thread
	**/
	public void run()
	{
		while( this.blnIsRunning )
		{
			// The thread waits only when the queue is empty. After waking, the flag is checked
			// again so dispose() can end the thread.
			if( this.blnIsRunning && this.vecQueue.size() == 0 )
				this.objLock.lo_wait();

			if( ! this.blnIsRunning )
				break;
				
			while( this.vecQueue.size() > 0 )
			{
				LogMessage lm = (LogMessage)vecQueue.elementAt(0);
				
				this.writeInternal(lm.strMsg, lm.thrw, lm.lngTime, lm.strThread);
				
				// The entry is removed only after writeInternal has finished. That way flush(),
				// which waits for an empty queue, returns only once the last message is really
				// written.
				vecQueue.removeElementAt(0);
				// The slowdown pause is skipped only for messages starting with 'R'. Null or empty
				// messages are delayed like any other.
				if( this.lngSlowDown != 0 && ( lm.strMsg == null || lm.strMsg.length() == 0 || lm.strMsg.charAt(0) != 'R' ) )
				{
					try
					{
						Thread.sleep( this.lngSlowDown );
					}
					catch( InterruptedException ex1 )
					{
						// Do nothing
					}
				}
			}
		}
	}
	
	/**
	  * Setzt das Datumsformat
	  *
	  * @param	strPattern			: String
	**/
	public void setDateFormat(String strPattern)
	{
		this.strDateFormat = strPattern;
	}
	
	/**
	  * Filter: Welches wird nur in die Datei geschrieben
	  *
	  * @param		strFilter		: String
	**/
	public void setFilter_File(String strFilter)
	{
		this.strLogFilter_File = strFilter;
	}
	
	/**
	  * Filter: Welches wird nur auf den Bildschirm geschrieben
	  *
	  * @param		strFilter		: String
	**/
	public void setFilter_Screen(String strFilter)
	{
		this.strLogFilter_Screen = strFilter;
	}
	
	/**
	  * Tage, die die alten Stände aufgehoben werden
	  *
	  * @param keepDays			: int
	**/
	public void setLogfileKeep( int keepDays )
	{
		this.intKeepDays = keepDays;
	}
	
	/**
	  * Verzögerung der Bearbeitung der Queue
	  *
	  * @param	millis			: long
	**/
	public void setSlowDown( long millis )
	{
		this.lngSlowDown = millis;
	}
	
	/**
	  * Zeitformat
	  *
	  * @param		strPattern		: String
	**/
	public void setTimeFormat(String strPattern)
	{
		this.strTimeFormat = strPattern;
	}
	
	/**
	  * Wenn eine neue Datei erzeugt wird, wird von der bisherigen diese Kopie gemacht
	  *
	  * @param	strFile			: File
	**/
	public void setYesterdayFile( String strFile )
	{
		this.strYesterdayFile = strFile;
	}
	
	/**
	  * Gibt wahr zurück, wenn Zeile nachher auch geloggt werden soll
	  *
	  * @param												: String strLogLine, String strMask
	  * @param	strLogLine									: Zu loggende Zeile
	  * @param	strMask										: Die einzelnen Praefixe, die geloggt werden
	  * @return												: boolean
	**/
	private boolean validFilter( String strLogLine, String strMask )
	{
		// Wenn keine Maske gesetzt, dann true
		if( strMask == null ) return true;
		
		// false, wenn keine
		if( strMask.length() == 0 ) return false;

		// Filter
		if( strMask.indexOf(strLogLine) != -1 )
			return true;
		else
			return false;
	}
	
	/**
	  * Gibt wahr zurück, wenn Zeile nachher auch geloggt werden soll
	  *
	  * @param	line		: Zu loggende Zeile
	  * @return				: boolean
	**/
	private boolean validFilter_File(String line)
	{
		return this.validFilter(line, this.strLogFilter_File);
	}
	
	/**
	  * Gibt wahr zurück, wenn Zeile nachher auch geloggt werden soll
	  *
	  * @param	line		: Zu loggende Zeile
	  * @return				: boolean
	**/
	private boolean validFilter_Screen(String line)
	{
		return this.validFilter(line, this.strLogFilter_Screen );
	}
	
	/**
	  * Einen String sequentiell in die Logdatei oder auf den screen ausgeben lassen
	  *
	  * @param	strMessage			: Logtext
	**/
	public void write(String strMessage)
	{
		if( ! this.blnIsRunning ) return;
		this.addQueue(strMessage,null,TimeFactory.getTime(),Thread.currentThread().getName());
	}
	
	/**
	  * Einen String sequentiell in die Logdatei oder auf den screen ausgeben lassen
	  *
	  * @param	strMessage			: Logtext
	**/
	public void write(String strMessage, Throwable throwable)
	{
		if( ! this.blnIsRunning ) return;
		this.addQueue(strMessage,throwable,TimeFactory.getTime(),Thread.currentThread().getName());
	}
	
	/**
	  * Die Exception mit Stacktrace loggen
	  *
	  * @param	throwable		: Exception
	**/
	public void write(Throwable throwable)
	{
		if( ! this.blnIsRunning ) return;
		this.addQueue(null,throwable,TimeFactory.getTime(),Thread.currentThread().getName());
	}
	
	/**
	  * Logausgabe
	  *
	  * @param strMsg
	**/
	private void writeInternal( String strMsg, Throwable thrMsg, long lngTime, String strThread )
	{
		// Wenn null, dann exceptionausgabe
		if( strMsg == null )
			strMsg = new StringBuffer("! ").append(thrMsg.getMessage()).toString();
		
		// Leere fehler
		if( strMsg.length() == 0 )
			strMsg = "?";
		
		// Bestimmung des Prefixes
		String strPraefix = strMsg.substring(0,1);
		if( strPraefix.equals(" ") )
		{
			// This goes through the queue, so it is output after the current line. It is dropped
			// once the logger has stopped.
			this.write("! Warning: invalid logentry follows");
			strPraefix = "?";
		}
		String strSuffix = strMsg.substring(1).trim();
		
		// Objekte zurücksetzen
		this.strb.setLength(0);
		
		// Datum erzeugen
		this.datBuffer.setTime( lngTime );
		this.sdf.applyPattern( strDateFormat );
		this.strb.append( this.sdf.format( datBuffer ) );
		this.strb.append(" ");
		this.sdf.applyPattern( this.strTimeFormat );
		this.strb.append( this.sdf.format( datBuffer ) );
		
		// Millisekunden, Praefix und Threadname anhängen
		String strMS = Long.toString(lngTime);
		this.strb.append(".");
		// The last three digits of the epoch milliseconds are the millisecond part. For example,
		// 98765432123 gives ".123".
		this.strb.append(strMS.substring( strMS.length()-3 ));
		this.strb.append(" ");
		this.strb.append(strPraefix);
		this.strb.append(" '");
		this.strb.append(strThread);
		this.strb.append("' ");
		// The header is kept so each stack trace line repeats it, followed by "::".
		String strLog = this.strb.toString();
		this.strb.setLength(0);
		this.strb.append(strLog);
		this.strb.append(strSuffix);
		
		// Exception
		try
		{
			if( thrMsg != null )
			{
				StringWriter sw 	= new StringWriter();
				PrintWriter pw 		= new PrintWriter( sw );
				thrMsg.printStackTrace( pw );
				// Der Stringwriter wird mittels readLine zeilenweise ausgelesen und diesem Objekt zum Logstring geaddet
				BufferedReader br = new BufferedReader( new StringReader( sw.toString() ) );
				String strBuffer = null;
				while( ( strBuffer = br.readLine() ) != null )
				{
					strBuffer = strBuffer.trim();
					// Blank stack trace lines are left out.
					if( strBuffer.length() != 0 )
					{
						this.strb.append(LF);
						this.strb.append(strLog);
						this.strb.append("::");
						this.strb.append(strBuffer.trim());
					}
				}
			}
		}
		catch(IOException ex)
		{
			// Logstring wird unvollständig
		}

		// Methodenerweiterung durchführen
		this.outputBuffer(this.strb);
		
		// Logzeile erstellen
		String strLogLine = this.strb.toString();

		// Logzeile in Datei schreiben, wenn Praefix den Filter passiert
		if( this.validFilter_File(strPraefix) && this.blnFileOutput )
		{
			try
			{
				// Dateiausgabe
				openFile(lngTime);
				this.pwLog.println(strLogLine);
			}
			catch(Exception e)
			{
				// System-Logzeile schreiben
				System.err.println(new StringBuffer("LogWriter: ").append(e.getMessage()).toString());	
			}
		}

		if( this.validFilter_Screen(strPraefix) )
		{
			// Bildschirmausgabe
			System.out.println(strLogLine);
		}

		// Rundspeicher fortsetzen
		if( LogContext.vecLogLines.size() == LogContext.vecLogLines.capacity() )
		{
			LogContext.vecLogLines.removeElementAt(0);
			LogContext.vecLogLines.addElement(strLogLine);
		}
		else
		{
			LogContext.vecLogLines.addElement(strLogLine);
		}
	}
	
	/**
	  * Methode zur Erweiterung der Logausgabe
	  *
	  * @param strb
	**/
	protected void outputBuffer( StringBuffer strb )
	{
		// Ausgabe extern erledigen
	}
}
