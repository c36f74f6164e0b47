/*
 * Delivers an EMail over SMTP, opening one connection per envelope recipient and sending the full
 * message through each one. Without a smarthost, the recipient's domain is resolved through the
 * configured DNS server to MX hosts, or to an A record as a fallback, and the first reachable host
 * on port 25 is used. With setSmartHost() set, the connection goes to that host instead,
 * optionally after a POP3 login. send0() runs the SMTP dialogue through the shared osSok, pwOut
 * and brIn fields, which waitFor() and sendLine() use to read replies, and send() closes them
 * after each recipient.
 */
package de.norvania.email;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.dns;

public class MailSend {
  /**
   * DNS server address that getMXHosts writes into the "dns.server" system property before each
   * lookup.
   */
  private String strDNS = null;

  /**
   * Streams of the current SMTP session, set by send0 and read by sendLine and waitFor; they live
   * on the instance, so one instance carries one session at a time.
   */
  private OutputStream osSok = null;
  private PrintWriter pwOut = null;
  private BufferedReader brIn = null;

  // Result and log info
  private String strMXHostUsed = null;
  /**
   * Last command and last reply line, kept for the error text thrown by send.
   */
  private String strLastSent = null;
  private String strLastRecv = null;

  // Smarthost info
  private String strSM_Host = null;
  /**
   * When strSM_Host is null, mail is delivered directly via MX lookup; otherwise getAuthConnection
   * uses strSM_Auth to decide how to connect.
   */
  private String strSM_Auth = null;
  private String strSM_User = null;
  private String strSM_Pass = null;

  /**
   * Values accepted as strAuth; getAuthConnection handles only AUTH_SMTP_AFTER_POP3 and AUTH_NONE
   * and throws for the others.
   */
  public static final String AUTH_SMTP_AFTER_POP3 = "AUTH_SMTP_AFTER_POP3";
  public static final String AUTH_PLAIN           = "AUTH_PLAIN";
  public static final String AUTH_LOGIN           = "AUTH_LOGIN";
  public static final String AUTH_CRAM_MD5        = "AUTH_CRAM_MD5";
  public static final String AUTH_NONE            = "AUTH_NONE";

  //---------------------------------------------------------------------------
  public MailSend(String strDNS) {
    this.strDNS = strDNS;
  }

  //---------------------------------------------------------------------------
  private static String removeLineBreaks(String str) {
    if (str == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c != '\r' && c != '\n') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  //---------------------------------------------------------------------------
  private Socket getAuthConnection() {
    if (strSM_Auth.equals(AUTH_SMTP_AFTER_POP3)) {
      // Login at POP3 server and create SMTP connection
      Socket sok = null;

      try {
        // Login at POP3
        String strBuffer = "";

        // POP3 login on port 110 with a 5 second read timeout; each reply must start with "+" as
        // in "+OK", otherwise the login is aborted with an exception.
        sok = new Socket(strSM_Host, 110);
        sok.setSoTimeout(5000);
        PrintWriter pw = new PrintWriter(sok.getOutputStream(), true);
        BufferedReader br = new BufferedReader(new InputStreamReader(sok.getInputStream()));

        strBuffer = br.readLine();
        if (!strBuffer.startsWith("+")) {
          throw new MailSendException("AUTH_SMTP_AFTER_POP3 Server returned error on logon");
        }

        // Credentials are stripped of line breaks so they cannot add further POP3 commands.
        pw.print(new StringBuffer("User ").append(removeLineBreaks(strSM_User)).append("\r\n").toString());
        pw.flush();

        strBuffer = br.readLine();
        if (!strBuffer.startsWith("+")) {
          throw new MailSendException(new StringBuffer("AUTH_SMTP_AFTER_POP3 Server returned error on USER [").append(strBuffer).append("]").toString());
        }

        pw.print(new StringBuffer("Pass ").append(removeLineBreaks(strSM_Pass)).append("\r\n").toString());
        pw.flush();

        strBuffer = br.readLine();
        if (!strBuffer.startsWith("+")) {
          throw new MailSendException(new StringBuffer("AUTH_SMTP_AFTER_POP3 Server returned error on PASS [").append(strBuffer).append("]").toString());
        }
      }
      catch (IOException e) {
        throw new MailSendException(new StringBuffer("AUTH_SMTP_AFTER_POP3 Cannot connect to POP3 server ").append(strSM_Host).append(" Reason: ").append(e.toString()).toString());
      }
      finally {
        // The POP3 session is closed before the SMTP socket is opened; under the SMTP-after-POP3
        // scheme, the server accepts the later connection because of this login.
        HelperIO.close(sok);
      }

      // Create an SMTP connection
      try {
        return new Socket(strSM_Host, 25);
      }
      catch (IOException e) {
        throw new MailSendException(new StringBuffer("AUTH_SMTP_AFTER_POP3 Cannot connect to SMTP server ").append(strSM_Host).append(" Reason: ").append(e.toString()).toString());
      }
    }
    else if (strSM_Auth.equals(AUTH_NONE)) {
      // Create an SMTP connection
      try {
        return new Socket(strSM_Host, 25);
      }
      catch (IOException e) {
        throw new MailSendException(new StringBuffer("AUTH_NONE Cannot connect to SMTP server ").append(strSM_Host).append(" Reason: ").append(e.toString()).toString());
      }
    }
    else {
      throw new MailSendException(new StringBuffer("Unsupported smarthost auth ").append(strSM_Auth).toString());
    }
  }

  //---------------------------------------------------------------------------
  public String getLastReceived() {
    return strLastRecv;
  }

  //---------------------------------------------------------------------------
  public String getLastSent() {
    return strLastSent;
  }

  //---------------------------------------------------------------------------
  private Socket getMXConnection(String strDomain) {
    // getMXHosts returns null only when five lookup rounds found neither MX nor A records.
    String[] strMX_Hosts = getMXHosts(strDomain);

    if (strMX_Hosts == null) {
      throw new MailSendException(new StringBuffer("Cannot find an MX server for ").append(strDomain).toString());
    }

    // We have a list of MX hosts prio ordered; let's connect

    InetAddress inaLocal = null;

    for (int i = 0; i < strMX_Hosts.length; i++) {
      try {
        // A null local address with local port 0 lets the system pick the outgoing interface and
        // port. Hosts are tried in order, and a failed connect moves on to the next one.
        Socket sokMX = new Socket(strMX_Hosts[i], 25, inaLocal, 0);
        sokMX.setSoTimeout(30000);
        return sokMX;
      }
      catch (IOException e) {
      }
    }

    throw new MailSendException(new StringBuffer("Cannot connect to any MX server for domain ").append(strDomain).toString());
  }

  //---------------------------------------------------------------------------
  private String[] getMXHosts(String strDomain) {
    // This sets a JVM-wide system property, so it affects every DNS lookup in the process that
    // reads it.
    System.getProperties().put("dns.server", strDNS);

    Record[] records = null;

    // Makes up to five rounds, 250 ms apart, each trying MX records and then A records; an
    // interrupt only shortens the wait.
    for (int i = 0; i < 5; i++) {
      // Get MX records (type 15)

      records = dns.getRecords(strDomain, (short) 15);

      if (records == null) {
        // If we can't find an MX for this domain, we search for an A record (type 1)
        records = dns.getRecords(strDomain, (short) 1);
      }

      if (records != null) {
        break;
      }

      try {
        Thread.sleep(250);
      }
      catch (InterruptedException e) {
      }
    }

    // Check if we found anything
    if (records == null) {
      return null;
    }

    // If we have MX records, sort them by priority
    boolean blnNotSorted = false;
    // Sorts by ascending priority with a bubble sort, so the lowest value, which is the preferred
    // host, comes first; e.g. priorities 20 and 10 become 10 and 20.
    if (records[0] instanceof MXRecord && records.length > 0) {
      do {
        blnNotSorted = false;
        for (int j = 0; j < records.length - 1; j++) {
          MXRecord mxrecord = (MXRecord) records[j];
          MXRecord mxrecord1 = (MXRecord) records[j + 1];
          if (mxrecord.getPriority() > mxrecord1.getPriority()) {
            records[j] = mxrecord1;
            records[j + 1] = mxrecord;
            blnNotSorted = true;
          }
        }
      }
      while (blnNotSorted);
    }

    // Store in target String[]
    String[] strMX_Hosts = new String[records.length];
    for (int i = 0; i < records.length; i++) {
      String strTmp;
      if (records[i] instanceof MXRecord) {
        strTmp = ((MXRecord) records[i]).getTarget().toString();
      }
      else {
        // For an A record the owner name, which is the queried domain itself, is used as the host.
        strTmp = ((ARecord) records[i]).getName().toString();
      }
      // Remove trailing .
      if (strTmp.endsWith(".")) {
        // DNS names are absolute and carry a trailing dot, so "mx1.example." becomes
        // "mx1.example".
        strTmp = strTmp.substring(0, strTmp.length() - 1);
      }
      strMX_Hosts[i] = strTmp;
    }

    return strMX_Hosts;
  }

  //---------------------------------------------------------------------------
  public static void main(String[] args) throws IOException {
    // Demo: builds a mail with a non-ASCII subject and body in the default charset and sends it
    // through a smarthost after a POP3 login.
    EMail em = new EMail();
    em.setMailFrom("max@mail.example");
    em.addRecipient("max@mail.example");
    em.addRecipient("max.muster@firm.example");
    em.setSubject("Testmail mit Umlauten \u00e4\u00f6\u00fc \u00c4\u00d6\u00dc \u00df");
    em.addContent("Das ist eine Testmail \u00e4\u00f6\u00fc \u00c4\u00d6\u00dc \u00df");

    MailSend ms = new MailSend("203.0.113.10");
    ms.setSmartHost("smtp.mail.example", MailSend.AUTH_SMTP_AFTER_POP3, "max@mail.example", "PASSWORD");
    ms.send(em);
    System.out.println("Sent");
  }

  //---------------------------------------------------------------------------
  public void send(EMail em) throws IOException {
    // Get a list of recipients without John Doe <jdoe@example.com> syntax
    String[] strRecipients = em.getSmtpRecipients();

    // Connect to the recipients mailserver and send the mail
    for (int i = 0; i < strRecipients.length; i++) {
      // Connect to the MX server for the recipients domain

      String strDomain = HelperExtract.splitUserName_getDomain(strRecipients[i]);
      Socket sok = null;

      // The domain is used only on the MX route; with a smarthost every recipient goes to the same
      // host, yet each one still gets its own connection.
      if (strSM_Host == null) {
        sok = getMXConnection(strDomain);
      }
      else {
        sok = getAuthConnection();
      }

      // Each recipient gets a separate session carrying the full message; a rejection throws and
      // stops delivery to the remaining recipients.
      try {
        // Post one message to one mail server
        if (!send0(sok, em.getSmtpSender(), strRecipients[i], em.getMailAsByteArray())) {
          throw new MailSendException(new StringBuffer("Mail to ").append(strRecipients[i]).append(" not accepted. Sent [").append(strLastSent).append("] Received [").append(strLastRecv).append("]").toString());
        }
      }
      finally {
        // The socket, reader and writer of this session are closed whether send0 succeeded or
        // threw.
        HelperIO.close(sok);
        HelperIO.close(brIn);
        HelperIO.close(pwOut);
      }
    }
  }

  //---------------------------------------------------------------------------
  private boolean send0(Socket sok, String strSender, String strRecipient, byte[] bytMsg) throws IOException {
    osSok = sok.getOutputStream();
    // An autoflush writer sends the text commands, while the raw stream stays available so the
    // message bytes can bypass the writer's charset conversion.
    pwOut = new PrintWriter(osSok, true);
    brIn = new BufferedReader(new InputStreamReader(sok.getInputStream()));

    // The server greeting must start with 220 before any command is sent.
    if (!waitFor("220")) {
      return false;
    }

    // Every command must get a 2xx or 3xx reply; DATA is answered with 354, which the 3xx case
    // admits.
    if (!sendLine("HELO WORLD")) {
      return false;
    }

    if (!sendLine(new StringBuffer("MAIL FROM: <").append(removeLineBreaks(strSender)).append(">").toString())) {
      return false;
    }

    if (!sendLine(new StringBuffer("RCPT TO: <").append(removeLineBreaks(strRecipient)).append(">").toString())) {
      return false;
    }

    if (!sendLine("DATA")) {
      return false;
    }

    // The message from generateMail already ends with the "." line, so the reply read here is the
    // server's verdict on the whole mail.
    if (!sendLine(bytMsg)) {
      return false;
    }

    // The QUIT reply is read but not checked, since the mail has already been accepted at this
    // point.
    sendLine("QUIT");
    return true;
  }

  //---------------------------------------------------------------------------
  private boolean sendLine(String strLastSent) {
    String strCmd;

    try {
      this.strLastSent = strLastSent;
      this.strLastRecv = "";
      // CRLF is added here, so the command text must not carry its own.
      pwOut.print(strLastSent + "\r\n");
      pwOut.flush();

      // In a multi-line reply, every line but the last has '-' after the three-digit code, e.g.
      // "250-SIZE" followed by "250 OK"; only the last line is judged and kept. A null or
      // too-short line raises an exception, which counts as failure.
      do {
        strCmd = brIn.readLine();
        strLastRecv = strCmd;
      }
      while (strCmd.substring(3, 4).equals("-"));

      if (!(strCmd.startsWith("2") || strCmd.startsWith("3"))) {
        return false;
      }
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------
  private boolean sendLine(byte[] bytMsg) {
    String strCmd;

    try {
      // A placeholder stands in for the body, which keeps error messages short.
      this.strLastSent = "<message>";
      this.strLastRecv = "";
      // The bytes go straight to the socket stream so they keep the encoding chosen in EMail;
      // pwOut was flushed after the previous command, so the order on the wire is preserved.
      osSok.write(bytMsg);
      osSok.flush();

      do {
        strCmd = brIn.readLine();
        strLastRecv = strCmd;
      }
      while (strCmd.substring(3, 4).equals("-"));
      if (!(strCmd.startsWith("2") || strCmd.startsWith("3"))) {
        return false;
      }
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------
  public void setSmartHost(String strHost, String strAuth, String strUser, String strPass) {
    // Setting a host switches send() from MX lookup to this host for every recipient; the user and
    // password are read only for AUTH_SMTP_AFTER_POP3.
    this.strSM_Host = strHost;
    this.strSM_Auth = strAuth;
    this.strSM_User = strUser;
    this.strSM_Pass = strPass;
  }

  //---------------------------------------------------------------------------
  private boolean waitFor(String strCmd) {
    String strResult;

    try {
      // strLastSent is cleared because no command precedes the greeting.
      this.strLastSent = "";

      // Skip all continuation lines (250-foobar)
      do {
        strResult = brIn.readLine();
        strLastRecv = strResult;
      }
      while (strResult.substring(3, 4).equals("-"));

      // Prefix match on the final reply line, so "220 mail ready" passes for "220".
      return strResult.startsWith(strCmd);
    }
    catch (Exception e) {
      return false;
    }
  }
}
