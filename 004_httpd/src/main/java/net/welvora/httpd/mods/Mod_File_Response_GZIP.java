package net.welvora.httpd.mods;

import de.norvania.io.DumbByteArrayOutputStream;
import de.norvania.util.LogContext;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPOutputStream;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

/***************************************************************************************************************
* Sends the file gzip-compressed if the client accepts gzip. <br>
* compress: list of mime types to compress <br>
* minimum_size 1024 (less: no gzip) <br>
* maximum_mem_size 5000 (less: compressed in memory, otherwise via cached file in the temp dir) <br>
* maximum_disk_size 100000 (more: no gzip) <br>
***************************************************************************************************************/
public class Mod_File_Response_GZIP extends Mod_File_Response
{
	/********************************************************************/
	/** Konstruktor fuer Mod_File_Response_GZIP */
	/********************************************************************/
	public Mod_File_Response_GZIP(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext
	);}

	/********************************************************************/
	/** Prozessiert den Response. */
	/********************************************************************/
	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		// -----------------------------------------------
		// auf embedded mode achten
		// -----------------------------------------------
		if(cnfConfig.blnEmbeddedMode)
		{
			return false;
		}

		// why wasn't the mime type set by a previous module?
		if(httpRES.strContentType.length() == 0)
		{
			httpRES.strContentType = Helper.getMimeType(imd);
		}

		File fl = new File(imd.strFileToServe);
		// HTTP dates carry whole seconds, so the milliseconds are dropped; 1234567 ms becomes
		// 1234000 and can equal a date the client sends back.
		httpRES.lngLastModified = ((fl.lastModified() / 1000L) * 1000L);

		// see if the client's copy is still valid
		if(super.sendNotModified(httpREQ, imd, httpRES))
		{
			// A 304 answer is settled before any encoding decision, so an unchanged file never
			// gets compressed.
			return true;
		}

		// -----------------------------------------------
		// klaeren, ob der Client gzip akzeptiert
		// -----------------------------------------------

		boolean blnUseGZIP = false;

		for(int i = 0; i < httpREQ.qrAccept_Encoding.length; i++)
		{
			String strToken = httpREQ.qrAccept_Encoding[i].strToken;

			// This is a substring match, so a token such as "x-gzip" also enables compression.
			if(strToken.indexOf("gzip") != -1)
			{
				blnUseGZIP = true;
				break;
			}
		}

		if(blnUseGZIP == true)
		{
		}
		else
		{
			// dann halt ohne GZIP
			return false;
		}

		// -----------------------------------------------
		// nun zu GZIP
		// -----------------------------------------------

		// Abbruch wenn außerhalb der gewünschten Größe
		int intCMPSZ_min  = imd.iniVHOST.getPropertyInt(MOD_NAME, "minimum_size", 1024);
		int intCMPSZ_mem  = imd.iniVHOST.getPropertyInt(MOD_NAME, "maximum_mem_size", 5000);
		int intCMPSZ_disk = imd.iniVHOST.getPropertyInt(MOD_NAME, "maximum_disk_size", 100000);

		long  lngFileSize = fl.length();

		// Both bounds are inclusive; with the defaults, files from 1024 to 100000 bytes are
		// compressed.
		if(lngFileSize < intCMPSZ_min)
		{
			return false;
		}
		else if(lngFileSize > intCMPSZ_disk)
		{
			// no
			return false;
		}
		else
		{
			// erlaubte Groesse
		}
		// Abbruch wenn Mime-Typ nicht gefunden
		boolean blnFoundMime = false;

		// The content type must equal a listed entry exactly. With no "compress" entry the list is
		// empty and nothing is compressed.
		String[] strMime = imd.iniVHOST.getPropertiesString(MOD_NAME, "compress", new String[] {});

		for(int i = 0; i < strMime.length; i++)
		{
			if(strMime[i].equals(httpRES.strContentType) == true)
			{
				blnFoundMime = true;
				break;
			}
		}

		if(blnFoundMime == false)
		{
			// nope
			return false;
		}

		FileInputStream fis = null;

		try
		{
			// -----------------------------------------------
			// Zeitstempel erneut setzen
			// -----------------------------------------------
			httpRES.lngLastModified = ((fl.lastModified() / 1000L) * 1000L);

			// see if the client's copy is still valid
			if(super.sendNotModified(httpREQ, imd, httpRES))
			{
				return true;
			}

			// Sizes strictly below the memory limit are compressed in memory; with the default,
			// 4999 bytes goes to memory and 5000 goes to disk.
			if(lngFileSize < intCMPSZ_mem)
			{
				// Memory, sonst Diskcached
				return sendFile_mem(fl, httpREQ, imd, httpRES);
			}
			else
			{
				return sendFile_disk(fl, httpREQ, imd, httpRES);
			}
		}
		catch(IOException e)
		{
			// ignorieren
		}
		catch(Throwable e)
		{
			logContext.write(e);
		}
		finally
		{
			Helper.close(fis);
		}
		// Reached only after an exception, and the response still counts as handled.
		return true;
	}

	// -----------------------------------------------
	// GZIP-IT
	// -----------------------------------------------

	/**
	********************************************************************
	gzipped file into the http response, via a cached file on disk
	******************************************************************** */
	protected boolean sendFile_disk(File flLocal, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException
	{
		// -----------------------------------------------
		// an cachefile rankommen
		// -----------------------------------------------

		if(cnfConfig.blnDebug == true)
		{
			logContext.write(new StringBuffer("D Sending GZIP/DSK ").append(flLocal.getPath()).toString());
		}

		// ------------------------------------------
		// den Filenamen des Cachefiles basteln:
		// Tempverzeichnis + "cached" + URL
		// ------------------------------------------

		String cacheFileName = new StringBuffer(String.valueOf(imd.strTEMPFILES)).append(File.separator).append("cached").append(File.separator).append(httpREQ.strURL).toString();
		cacheFileName = Helper.pathFixup(cacheFileName, File.separator);

		// A URL ending in a separator would name a directory, so "#root" gives it a file name
		// inside that directory.
		if(cacheFileName.endsWith(File.separator))
		{
			cacheFileName = new StringBuffer(String.valueOf(cacheFileName)).append("#root").toString();
		}

		File flCache = new File(cacheFileName);

		// ------------------------------------------
		// im Cache nachsehen
		// ------------------------------------------

		while(true)
		{
			// The header is three longs (24 bytes), so a file of 32 bytes or less cannot hold a
			// header plus gzip data. A value of -1 means the header was not read.
			long lngCacheFileSizeFromHeader = -1;

			// ----------------------------------
			boolean blnValid = (flCache.exists() && (flCache.length() > 32)) ? true : false;

			if(blnValid)
			{
				// Header pruefen
				RandomAccessFile rafCache = null;

				try
				{
					// ------------------------------------------
					// header parsen
					// ------------------------------------------
					// 1. - Dateigroesse cached-file
					// 2. - Dateigroesse local-file
					// 3. - Zeit des local-file

					rafCache = new RandomAccessFile(flCache,"r");

					lngCacheFileSizeFromHeader = rafCache.readLong();
					blnValid &= rafCache.readLong() == flLocal.length();
					blnValid &= rafCache.readLong() == flLocal.lastModified();
				}
				catch(IOException e)
				{
					System.out.println(e);
					// nicht valide
					blnValid = false;
				}
				finally
				{
					Helper.close(rafCache);
				}

				// ------------------------------------------
				// 1. die cache-datei ist nicht vollstaendig verfuegbar
				// 2. nochmal versuchen
				// ------------------------------------------
				if((lngCacheFileSizeFromHeader == -1) || (lngCacheFileSizeFromHeader != flCache.length()))
				{
					// A header size of -1 or one that differs from the real length means another
					// builder is still writing, so wait and check again.
					Helper.wait_ms(150);
					if(cnfConfig.blnDebug == true) logContext.write("D GZIP/DSK Cache under rebuild");
					blnValid = false;
				}
			}

			if(blnValid)
			{
				break;
			}

			// ------------------------------------------
			// lock auf das Cachefile setzen
			// ------------------------------------------

			if(!Helper.fileLock(flCache.getPath()))
			{
				// Another request holds the build lock; poll until it is released. The loop
				// rechecks the cache first, so the finished file is served without rebuilding it.
				if(cnfConfig.blnDebug == true) logContext.write(new StringBuffer("D Waiting for lock release on ").append(flCache.getPath()).toString());

				Helper.wait_ms(100);
				continue;
			}

			// ------------------------------------------
			// Verzeichnis des Cachefiles sicherstellen
			// ------------------------------------------

			int pp = flCache.getPath().lastIndexOf(File.separator);

			if(pp == -1)
			{
				logContext.write(new StringBuffer("? No slash in cachefilepath: ").append(flCache.getPath()).toString());
				// Without a separator there is no directory to create, so the file is sent
				// uncompressed.
				return false;
			}

			String strCachePath = flCache.getPath().substring(0, pp);
			strCachePath = Helper.removeTrailingSlashes(strCachePath);

			(new File(strCachePath)).mkdirs();

			// ------------------------------------------
			// cachefile aufbauen
			// ------------------------------------------
			// Header (zuerst -1, nach erfolgreichem Bauen):
			// Dateigroesse cache gzipped
			// Dateigroesse original
			// Zeit original
			// danach die gzipped Daten

			FileOutputStream fosCache = null;
			FileInputStream fisLocal = null;

			try
			{
				if(cnfConfig.blnDebug) logContext.write(new StringBuffer("D Building cached file ").append(flCache.getPath()).toString());

				byte[] buffer = new byte[cnfConfig.intStreamBufferSize];

				// -----------------------------------------------
				// Streams öffnen
				// -----------------------------------------------
				fisLocal = new FileInputStream(flLocal);
				// This truncates any stale entry; the -1 placeholders below make concurrent
				// readers wait instead of serving a half-written file.
				fosCache = new FileOutputStream(flCache);

				// -----------------------------------------------
				// Header schreiben
				// -----------------------------------------------
				DataOutputStream dos = new DataOutputStream(fosCache);
				dos.writeLong(-1);
				dos.writeLong(-1);
				dos.writeLong(-1);

				// -----------------------------------------------
				// Kopiervorgang
				// -----------------------------------------------
				GZIPOutputStream gzos = new GZIPOutputStream(fosCache);

				int i = 0;

				while((i = fisLocal.read(buffer)) != -1)
				{
					gzos.write(buffer, 0, i);
				}

				// -----------------------------------------------
				// schreiben abschließen
				// -----------------------------------------------
				gzos.flush();
				// Closing writes the gzip trailer and also closes fosCache; this must happen
				// before the length is taken for the header.
				gzos.close();
				// fosCaches schliesst hier mit
				fisLocal.close();

				// -----------------------------------------------
				// Header mit den echten Werten ueberschreiben
				// -----------------------------------------------
				RandomAccessFile rafCache = new RandomAccessFile(flCache,"rw");

				// Dateigröße cache gzipped
				rafCache.writeLong(flCache.length() /* gesamt */   );

				// Dateigröße und Zeit original
				rafCache.writeLong(flLocal.length());
				// The first long is the total length including the 24 header bytes, e.g. 24 + 3000
				// = 3024. Readers compare it with the file length, so the entry counts as complete
				// only after this rewrite.
				rafCache.writeLong(flLocal.lastModified());

				rafCache.close();

				if(cnfConfig.blnDebug) logContext.write(new StringBuffer("D Building cached file ").append(flCache.getPath()).toString());
			}
			catch(IOException e)
			{
				// oops
				if(cnfConfig.blnDebug == true) logContext.write(new StringBuffer("D Cannot create GZIP cache for ").append(flCache.getPath()).append(" ").append(e.toString()).toString());

				Helper.close(fosCache);
				Helper.close(fisLocal);

				// The partial file is deleted so its -1 header does not keep other requests
				// waiting, and it is unlocked only after that.
				flCache.delete();

				Helper.fileUnlock(flCache.getPath());

				// ohne GZIP weitermachen
				return false;
			}

			// The lock is released only after the header is final, then the finished file is sent.
			Helper.fileUnlock(flCache.getPath());
			break;
		}

		// ------------------------------------------
		// gzipped-file in die response schreiben
		// ------------------------------------------

		byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
		RandomAccessFile rafCache = null;

		try
		{
			if(cnfConfig.blnDebug == true)
			{
				logContext.write(new StringBuffer("D Sending cached file ").append(flCache.getPath()).toString());
			}

			rafCache = new RandomAccessFile(flCache,"r");

			// Header ueberspringen
			rafCache.readLong();
			// This skips the remaining header longs so that only gzip data is streamed.
			rafCache.readLong();
			rafCache.readLong();

			// -----------------------------------------------
			// response schreiben
			// -----------------------------------------------
			httpRES.intStatusCode = 200;
			httpRES.strStatusCode = "OK";

			// gzip-Kodierung angeben, das Vary wird fest aktiviert
			httpRES.strContentEncoding = "gzip";
			// Vary is always "*", whatever the request.
			httpRES.strVary = "*";

			// Dateigroesse
			httpRES.lngContentLength = rafCache.length() - rafCache.getFilePointer();

			// The content length was taken after the 24-byte header was skipped, so it counts only
			// the gzip bytes.
			writeResponseHeader(httpREQ, imd, httpRES);

			// -----------------------------------------------
			// Kopieren
			// -----------------------------------------------

			int i = 0;

			while((i = rafCache.read(buffer)) != -1)
			{
				httpRES.osResponse.write(buffer, 0, i);
			}

			return true;
		}
		catch(IOException e)
		{
			// nix
		}
		finally
		{
			Helper.close(rafCache);
		}
		return false;
	}

	// -----------------------------------------------
	// GZIP-IT
	// -----------------------------------------------

	/**
	********************************************************************
	gzipped file into the http response, compressed in memory
	******************************************************************** */
	protected boolean sendFile_mem(File fl, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException
	{
		// memory complete
		if(cnfConfig.blnDebug == true) logContext.write(new StringBuffer("D Sending GZIP/MEM ").append(fl.getPath()).toString());
		byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
		// The buffer is presized to the original length, which fits in an int because this path is
		// only used below maximum_mem_size.
		DumbByteArrayOutputStream dbaos = new DumbByteArrayOutputStream((int)fl.length());

		GZIPOutputStream gzos = new GZIPOutputStream(dbaos);
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(fl);

			int i = 0;

			while((i = fis.read(buffer)) != -1)
			{
				gzos.write(buffer, 0, i);
			}

			// -----------------------------------------------
			// schreiben abschließen
			// -----------------------------------------------
			gzos.flush();
			// Closing finishes the gzip trailer, so dbaos.size() afterwards is the full compressed
			// length.
			gzos.close();
		}
		catch(IOException e)
		{
			return false;
		}
		finally
		{
			Helper.close(fis);
		}
		// -------------------
		// response schreiben
		// -------------------
		httpRES.intStatusCode = 200;
		httpRES.strStatusCode = "OK";

		// gzip-Kodierung angeben, das Vary wird fest aktiviert
		httpRES.strContentEncoding = "gzip";
		httpRES.strVary = "*";
		// Dateigroesse
		httpRES.lngContentLength = dbaos.size();

		writeResponseHeader(httpREQ, imd, httpRES);

		httpRES.osResponse.write(dbaos.toByteArray(), 0, dbaos.size());

		dbaos  = null;

		return true;
	}
}
