/*
 * Runs a CGI program for requests whose URL matches a configured handler mask and streams its
 * output back as the HTTP response. processREQ picks the handler, splits the URL into script and
 * extra path, builds the environment and command arguments, and sets blnIsRequestForUs; processRES
 * then starts the process, pipes any POST body into it, parses the CGI header lines and copies the
 * body to the client. The fields carry state between these calls, so processREQ must run first for
 * each request. An Alarm callback on another thread may destroy the process when the timeout
 * expires.
 */
package net.welvora.httpd.mods;

import de.norvania.io.CRLFInputStream;
import de.norvania.util.HelperFilter;
import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;
import de.norvania.util.VectorString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Alarm;
import net.welvora.httpd.util.AlarmCallback;
import net.welvora.httpd.util.Helper;

public class Mod_CGI extends Mod_Base implements AlarmCallback
{
	/**
	 * Running CGI process, also read by alarmCallback on the Alarm thread; it is null before start
	 * and after finish or failure.
	 */
	private Process proc;
	/**
	 * Start time of the process in ms; handleStreamResponse logs the delay to the first output
	 * line once, then sets it to 0.
	 */
	private long lngProcStartTime;
	private volatile boolean blnProcessKilled; // set by the Alarm thread
	/**
	 * Command line built in processREQ and passed to exec in startProcess.
	 */
	protected String[] strCmdArgs;
	/**
	 * Environment built in processREQ; substituteEnvironment reads it to fill %KEY% placeholders.
	 */
	protected Hashtable hshENV;
	
	public Mod_CGI(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);

		proc						= null;
		lngProcStartTime	= 0;
		blnProcessKilled	= false;
		strCmdArgs				= null;
		hshENV						= null;
	}

	/**
	 * Replaces each %KEY% in the template with that key's value from hshENV, after pathFixup with
	 * the platform separator. hshENV must be set first. For example, with KEY mapped to "a/b",
	 * "run %KEY%" becomes "run " followed by the fixed-up "a/b".
	 */
	private String substituteEnvironment(String strTemplate)
	{
		String strResult = strTemplate;
		Enumeration e = hshENV.keys();
		while (e.hasMoreElements())
		{
			String strKey = (String)e.nextElement();
			String strData = HelperPath.pathFixup((String)hshENV.get(strKey), File.separator);
			strResult = HelperFilter.replaceMore(strResult, new StringBuffer("%").append(strKey).append("%").toString(), strData);
		}
		return strResult;
	}

	/**
	 * Timeout callback. It sets blnProcessKilled before destroying the process, so when the
	 * blocked read or write in processRES fails, the catch block answers 408 instead of 500.
	 */
	public void alarmCallback()
	{ // This method is called from another thread when the timeout expires!
		// proc is copied to a local first, because the request thread may set the field to null at
		// any time.
		Process p = proc;
		if (p != null)
		{
			blnProcessKilled = true;
			p.destroy();
			logContext.write("? CGI Process time out");
		}
	}
	
	/**
	 * Copies exactly Content-Length bytes of the request body to the process's stdin, then closes
	 * stdin so the CGI sees end of input. The copy stops early if the client stream ends first;
	 * the bytes still missing show in the final log line.
	 */
	private void handlePOST(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException
	{
		if (httpREQ.strAction.equalsIgnoreCase("POST") == false)
		{ // This method is invoked on each request. POST data is only there with a POST!
			return;
		}
				
		OutputStream osProc = proc.getOutputStream();
		
		long lngLen		= httpREQ.lngContentLength;
		// The buffer is the smaller of the stream buffer size and the body length; with a length
		// of 0 it is empty and the loop below does not run.
		byte[] buf 		= new byte[Math.min(cnfConfig.intStreamBufferSize, (int)lngLen)]; 
		int i					= 0;

		logContext.write(new StringBuffer("D Sending POST data, len=").append(lngLen).toString());  

		while ((lngLen>0))
		{ 
			// Each read asks for no more than the bytes still owed, so data after the body is
			// never consumed from the connection.
			if (lngLen >= buf.length)
			{
				i = httpREQ.crlfisRequest.read(buf, 0, buf.length);
			}
			else
			{					
				i = httpREQ.crlfisRequest.read(buf, 0, (int)lngLen);
			}
			if (i == -1)
			{
				break;
			}
			osProc.write(buf, 0, i);
			lngLen-=i; 
		}

				
		// close stream
		try
		{
			osProc.flush();
		}
		catch (IOException e)
		{
			logContext.write(new StringBuffer("? During handlePOST/flush(): ").append(e.toString()).toString());
			throw e;
		}

		// Closing stdin signals end of input; a flush or close failure is logged and rethrown so
		// processRES reports it as a POST error.
		try
		{
			osProc.close(); 
		}	
		catch (IOException e)
		{
			logContext.write(new StringBuffer("? During handlePOST/close(): ").append(e.toString()).toString());
			throw e;
		}

		logContext.write(new StringBuffer("D POST data sent, bytes remainng: ").append(lngLen).toString());
	}
	
	/**
	 * Reads the CGI header lines up to the first blank line, maps Status, Location, Content-Type
	 * and Content-Length onto httpRES, and keeps all other lines. It then writes the header and
	 * copies the rest of the stream to the client. If the first line starts with "HTTP", the CGI
	 * sent a full response header, and every line is passed through verbatim.
	 */
	protected void handleStreamResponse(CRLFInputStream crlfisCGI, long lngLength, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException
	{
		httpRES.intStatusCode		= 200;
		httpRES.strStatusCode		= "OK";
		httpRES.strConnection		= "close";

		boolean blnIsFullHeader		= false;

		// At most 50 header lines are parsed; if there are more, the remaining bytes are copied as
		// body.
		int intLimit							= 50;
		VectorString vecAddHeader = new VectorString(intLimit); // keep unhandled headers and write them later

		for (int i = 0; i < intLimit; i++)
		{
			String strLine = crlfisCGI.readCRLFLine();

			// The first readCRLFLine returns only after the process produced output or ended, so
			// this measures the time to the first response.
			if (lngProcStartTime != 0)
			{
				logContext.write(new StringBuffer("C CGI got response after ").append(TimeFactory.getTime() - lngProcStartTime).append("ms").toString());
				lngProcStartTime = 0;
			}

			if ((strLine == null) || (strLine.length() == 0))
			{
				break;
			}
				
			if ((i == 0) && strLine.startsWith("HTTP"))
			{
				blnIsFullHeader = true;
			}
				
			if (blnIsFullHeader)
			{
				vecAddHeader.addElement(new StringBuffer(strLine).append("\r\n").toString());
			}
			else
			{
				int pp = strLine.indexOf(":");
				String strCmd 	= "";
				String strArg		= "";
					
				if (pp == -1)
				{
					strCmd = strLine.trim().toLowerCase();
				}
				else
				{
					strCmd = strLine.substring(0, pp).trim().toLowerCase();
					strArg = strLine.substring(pp+1).trim();
				}

				// For example, "Status: 404 Not Found" sets the code to 404 and the text to "Not",
				// because the tokenizer splits on spaces and only the second token is kept.
				if (strCmd.equals("status"))
				{
					StringTokenizer strt = new StringTokenizer(strArg, " ");
					httpRES.intStatusCode = Integer.parseInt(strt.nextToken());
					httpRES.strStatusCode = "";
					if (strt.hasMoreTokens())
					{
						httpRES.strStatusCode = strt.nextToken(); // Not really allowable, but may work...
					}
				}
				else if (strCmd.equals("location"))
				{
					httpRES.strLocation = strArg;
					// Location turns the response into a 302 only while the status is still 200,
					// so an earlier Status line keeps its code; a Status line after Location
					// overrides the 302.
					if (httpRES.intStatusCode == 200)
					{
						httpRES.intStatusCode = 302;
						httpRES.strStatusCode = "Redirected";
					}
				}
				else if (strCmd.equals("content-type"))
				{
					httpRES.strContentType = strArg;
				}
				else if (strCmd.equals("content-length"))
				{
					httpRES.lngContentLength = Long.parseLong(strArg);
				}
				else
				{
					vecAddHeader.addElement(new StringBuffer(strLine).append("\r\n").toString());
				}
			}
		}

		// Any bytes read mean that at least a header arrived, so the header is sent at once; with
		// no bytes at all it is delayed until body data appears.
		boolean blnHeaderFlushed = false;
			
		// check by bytes read if we can determine if CGI sent only a valid partial header or only a full response
		if (crlfisCGI.getBytesRead() > 0)
		{
			logContext.write(new StringBuffer("C Got ").append((blnIsFullHeader ? "full" : "partial")).append(" header, flushing").toString());
			handleStreamResponseFlushHeader(blnIsFullHeader, httpRES, vecAddHeader);
			blnHeaderFlushed = true;
		}
			
		long lngBytes = crlfisCGI.getBytesRead();
		
		// without a valid length, read till end of stream
		long lngDataLength = lngLength - crlfisCGI.getBytesRead();
		// With a length of -1, as processRES passes, the subtraction is negative and the limit
		// becomes 0x7FFFFFFF, so the body is read until end of stream.
		if (lngDataLength < 0)
		{
			lngDataLength = 0x7FFFFFFF;
		}

		byte[] buffer = new byte[Math.min(cnfConfig.intStreamBufferSize, (int)lngDataLength)];
		int i = 0;

		logContext.write(new StringBuffer("C Reading CGI output. Bufsize=").append(buffer.length).toString());
			
		while (lngDataLength > 0)
		{
			if (lngDataLength >= buffer.length)
			{
				i = crlfisCGI.read(buffer, 0, buffer.length);
			}
			else
			{
				i = crlfisCGI.read(buffer, 0, (int)lngDataLength);
			}
			if (i == -1)
			{
				break;
			}
				
			// Sends the header just before the first body bytes if it was not sent above; when
			// there is no output at all, no header is written and the error path answers instead.
			if (blnHeaderFlushed == false)
			{ // If full header is there, but no body, delay sending header till here.
				logContext.write("C Delayed header");
				handleStreamResponseFlushHeader(blnIsFullHeader, httpRES, vecAddHeader);
				blnHeaderFlushed = true;
			}
				
			httpRES.osResponse.write(buffer, 0, i);
			lngDataLength -= i;
			lngBytes += i;
		}
			
		logContext.write(new StringBuffer("C Got ").append(lngBytes).append(" bytes from CGI").toString());

		try
		{
			// Waits for the process to exit so it is not left running once its output is consumed;
			// an interrupt just stops the wait.
			if (proc != null) proc.waitFor(); // wait for clean process exit (none for LRWP)
		}
		catch (InterruptedException e){}

		// lngBytes counts header and body bytes, so 0 means the process produced nothing at all,
		// for example because the alarm killed it.
		if ((proc != null) && (lngBytes == 0)) // killed for its timeout or no output: Mod_Error_Response answers
		{
			throw new IOException("no output from CGI");
		}

		httpRES.osResponse.flush();
		httpRES.osResponse.close();
	}

	/**
	 * Writes the response header, then the kept CGI lines and the blank line that ends the header.
	 * For a partial CGI header, the server's own header lines from httpRES come first, so the
	 * mapped Status, Location and type values take effect.
	 */
	protected void handleStreamResponseFlushHeader(boolean blnIsFullHeader, Http_Response httpRES, VectorString vecAddHeader) throws IOException
	{
		if (blnIsFullHeader == false)
		{
			String[] strHeader = httpRES.getHeader(); // the last item is skipped, the closing CRLF is written below
			
			// The loop stops one element early because the last element of getHeader is the
			// closing CRLF, which is written after the extra lines.
			for (int i = 0; i < strHeader.length - 1; i++)
			{
				httpRES.osResponse.write(strHeader[i].getBytes());
				logContext.write(new StringBuffer("H O-1:").append(strHeader[i]).toString());
			}
		}

		for (int i = 0; i < vecAddHeader.size(); i++)
		{
			httpRES.osResponse.write(vecAddHeader.elementAt(i).getBytes());
			logContext.write(new StringBuffer("H O-2:").append(vecAddHeader.elementAt(i)).toString());
		}

		httpRES.osResponse.write("\r\n".getBytes());
				
		logContext.write("H O:");
	}

	/**
	 * Claims the request if a cgi_handler entry "mask,command" matches the URL; the first matching
	 * entry wins. It splits the URL into script and extra path, then builds the environment and
	 * argument array that processRES uses.
	 */
	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		if (isEnabled(imd, true) == false)
		{
			return false;
		}

		String strMASK	= "";
		
		String[] strMasks = imd.iniVHOST.getPropertiesString(MOD_NAME, "cgi_handler", new String[0]);

		int intIdx = -1;
		String strURL = httpREQ.strURL;
		
		for (int i = 0; i < strMasks.length; i++)
		{
			// Entries without a comma are skipped, because they have no command part.
			int pp = strMasks[i].indexOf(",");
			if (pp != -1)
			{
				strMASK = strMasks[i].substring(0, pp);
				if (url_match(strURL, strMASK))
				{
					intIdx = i;
					break;
				}
			}
		}
		
		if (intIdx == -1)
		{
			return false;
		}
		
		blnIsRequestForUs = true;
		
		StringTokenizer strt = new StringTokenizer(strMasks[intIdx], ",");
		strMASK = strt.nextToken();

		// An entry such as "mask," with an empty command has only one token, so the request is
		// claimed but no command is prepared.
		if (strt.hasMoreTokens() == false)
		{
			return false;
		}
		
		imd.strFileToServe = strt.nextToken();

		// identify file:
		// * may be a part in the path:http://dom.tld/d1%20d2/test.cgi/p1/p2/comma,seperated
		// such request would produce:
		// Query: comma,seperated
		// Script: d1 d2/test.cgi
		// XTRA: /p1/p2

		imd.strCgiScript = httpREQ.strURL;
		
		int pp = 0;
		if (imd.strCgiScript.startsWith(strMASK))
		{
			pp = strMASK.length();
		}
		else
		{
			pp = imd.strCgiScript.indexOf("/", strMASK.indexOf("*"));
		}
		if (pp != -1)
		{
			imd.strCgiExtraPath	= imd.strCgiScript.substring(pp);
			imd.strCgiScript		= imd.strCgiScript.substring(0, pp);
		}
		
		hshENV = createEnvironment(httpREQ, imd, httpRES);
		
		// split the handler template into arguments first, so substituted values stay within their argument
		StringTokenizer strtArgs = new StringTokenizer(imd.strFileToServe);
		strCmdArgs = new String[strtArgs.countTokens()];
		for (int i = 0; i < strCmdArgs.length; i++)
		{
			// Each argument token is substituted on its own, so a value that contains spaces stays
			// one argument for exec.
			strCmdArgs[i] = HelperPath.pathFixup(substituteEnvironment(strtArgs.nextToken()), "");
		}
		
		// The substituted full command line is kept in strFileToServe for log and error messages
		// only; exec uses strCmdArgs.
		imd.strFileToServe = substituteEnvironment(imd.strFileToServe);
			
		imd.strFileToServe = HelperPath.pathFixup(imd.strFileToServe, "");
			
		return true;
	}
	
	/**
	 * Runs the claimed CGI in three stages and records in strError which stage failed. On success
	 * it returns true; on any IOException it stops the alarm, destroys the process, sets 408 or
	 * 500 and returns false.
	 */
	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		if (blnIsRequestForUs == false)
		{
			return false;
		}

		String strError = "";

		try
		{
			strError = "? Error starting process";
			startProcess(httpREQ, imd, httpRES);
			strError = "? Error processing POST";
			handlePOST(httpREQ, imd, httpRES);
			strError = "? Error getting CGI data";
			handleStreamResponse(new CRLFInputStream(proc.getInputStream()), -1, httpREQ, imd, httpRES);
			
			// The alarm must be removed once output is complete, or it could fire later for a
			// process that has already finished.
			Alarm.deregister(this); // remove this task

			// Note: proc.exitValue() could return a error code (non-null)
			
			logContext.write("D CGI finished");
			
			proc = null;
		}
		catch (IOException e)
		{
			Alarm.deregister(this);
			if (proc != null)
			{
				proc.destroy();
			}
			proc = null;
			
			// blnProcessKilled tells a timeout apart from other I/O failures, because destroying
			// the process only shows up here as a failed read or write.
			if (blnProcessKilled)
			{
				logContext.write(new StringBuffer("! CGI Timeout ").append(imd.strFileToServe).toString());
				httpRES.intStatusCode = 408;
			}
			else
			{
				if (e instanceof java.net.SocketException)
				{ // socket errors are logged at debug level only
					// The '?' level prefix of strError is replaced with 'D'.
					strError = new StringBuffer("D").append(strError.substring(1)).toString();
				}
				logContext.write(new StringBuffer(strError).append(" [").append(imd.strFileToServe).append("]: ").append(e.toString()).toString());
				httpRES.intStatusCode = 500;
			}
			httpRES.strStatusCode = ""; // not the "OK" of a started response
			return false; // Mod_Error_Response writes the status set above
		}

		return true;
	}

	/**
	 * Builds a fresh environment as "KEY=value" strings, optionally applies socket_timeout (given
	 * in seconds) to the client socket, and arms the CGI timeout before executing strCmdArgs.
	 */
	private void startProcess(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException
	{
			Hashtable hshEnv = createEnvironment(httpREQ, imd, httpRES);
			
			String[] strEnv = new String[hshEnv.size()];
			
			int k = 0;
			
			Enumeration e = hshEnv.keys();
			
			while (e.hasMoreElements ())
			{
				String strKey = (String)e.nextElement();
				strEnv[k++] = new StringBuffer(strKey).append("=").append((String)hshEnv.get(strKey)).toString();
			}
				
			logContext.write(new StringBuffer("C Query: ").append(httpREQ.strQuery).toString());

			for (int i = 0; i < strEnv.length; i++)
			{
				logContext.write(new StringBuffer("C Environ: ").append(strEnv[i]).toString());
			}
			
			// Set socket timeout
			int intSocketTimeout = imd.iniVHOST.getPropertyInt(MOD_NAME, "socket_timeout", -1);
			if (intSocketTimeout != -1)
			{
				try
				{
					// For example, socket_timeout=20 sets a socket read timeout of 20000 ms.
					imd.sok.setSoTimeout(intSocketTimeout * 1000); // in ms!
					logContext.write(new StringBuffer("D Set socket timeout to ").append(intSocketTimeout).toString());
				}
				catch (SocketException ex)
				{
					logContext.write(new StringBuffer("? Cannot set socket timeout to ").append(intSocketTimeout).toString());
				}
			}

			// Set CGI timeout
			blnProcessKilled = false;

			// blnProcessKilled is cleared before the alarm is armed, so a flag left from an
			// earlier run cannot mark this one as timed out. cgi_timeout defaults to 30, which
			// registers a 30000 ms alarm.
			long lngCgiTimeout = imd.iniVHOST.getPropertyLong(MOD_NAME, "cgi_timeout", 30);
			Alarm.register(this, lngCgiTimeout * 1000, true);
			
			logContext.write(new StringBuffer("C Starting ").append(imd.strFileToServe).toString());
			lngProcStartTime = TimeFactory.getTime();

			proc = Runtime.getRuntime().exec(strCmdArgs, strEnv);

			logContext.write(new StringBuffer("C Started as ").append(proc.toString()).toString());
	}

	/**
	 * A mask containing '*' is matched with Helper.checkString against the mask plus a trailing
	 * '*'. Any other mask must equal the URL after both get a trailing '/' and pathFixup, so
	 * "/run" matches "/run" and "/run/" but not "/run/x".
	 */
	static final boolean url_match(String strURL, String strMask)
	{
		if (strMask.indexOf("*") != -1)
		{
			if (Helper.checkString(strURL, new StringBuffer(strMask).append("*").toString()))
			{
				return true;
			}
		}
		else
		{
			String strMASK = HelperPath.pathFixup(new StringBuffer(strMask).append("/").toString(), "/");
			String strURLNorm = HelperPath.pathFixup(new StringBuffer(strURL).append("/").toString(), "/");
			
			if (strURLNorm.equals(strMASK))
			{
				return true;
			}
		}
		return false;
	}
}
