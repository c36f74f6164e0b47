/*
 * Debugging helpers. getCallStack returns the current call stack as text, starting at its caller.
 * The two writeLog methods append a message or a stack trace to a log file, serialized through one
 * shared lock.
 */
package de.norvania.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class HelperDebug {

  private static final Object LOG_LOCK = new Object();
  private static final String LOG_FILE = "debug.log";

  public static final String getCallStack() {
    Throwable t = null;
    try {
      // Throwing and catching a new Throwable is how the stack trace at this point is obtained.
      throw new Throwable();
    } catch (Throwable tx) {
      t = tx;
      StringBuffer strb = new StringBuffer();
      try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        BufferedReader br =
          new BufferedReader(new StringReader(sw.toString()));
        String strBuffer = null;
        boolean blnFoundStart = false;
        while ((strBuffer = br.readLine()) != null) {
          strBuffer = strBuffer.trim();
          if (strBuffer.length() == 0) { continue; }

          if (blnFoundStart) {
            strb.append(strBuffer);
            strb.append("\r\n");
          }

          // Every line up to and including the getCallStack frame is dropped, so the result starts
          // with the frame that called this method; kept lines are trimmed and joined with CRLF.
          if (strBuffer.indexOf("HelperDebug.getCallStack") != -1) {
            blnFoundStart = true;
          }
        }
      } catch (IOException e) {}
      return strb.toString();
    }
  }

  public static final void writeLog(String strMsg) {
    synchronized (LOG_LOCK) {
      try {
        // The file is reopened in append mode on each call, relative to the working directory, and
        // any failure is silently ignored.
        PrintWriter pw = new PrintWriter(new FileWriter(LOG_FILE, true));
        pw.println(strMsg);
        pw.flush();
        pw.close();
      } catch (Throwable e) {}
    }
  }

  public static final void writeLog(Throwable t) {
    synchronized (LOG_LOCK) {
      try {
        PrintWriter pw = new PrintWriter(new FileWriter(LOG_FILE, true));
        t.printStackTrace(pw);
        pw.flush();
        pw.close();
      } catch (Throwable e) {}
    }
  }
}
