/*
 * Sends one plain-text mail per send call over SMTP, either straight to the mail exchangers of the
 * recipient domain found through DNS or through a configured smart host. The caller sets sender,
 * recipient, subject and content with the setters, then calls send. send builds the header and
 * quoted-printable body, opens a socket with getMXConnection or getAuthConnection, and hands it to
 * send0. send0 drives the dialogue through waitFor and sendLine, which share the pwOut and brIn
 * streams and record the last command, the last reply and a byte count for the caller. A false
 * result means a server refused a step, while lookup, connection and login failures throw
 * MailSendException.
 */
package de.norvania.email;

import de.norvania.codecs.QuotedPrintableCodec;
import de.norvania.util.HelperIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.MX_KXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.dns;

public class MailSend {

    private String strDNS = null;

    private String strFrom_Name = null;

    private String strFrom_EMail = null;

    private String strTo_Name = null;

    private String strTo_EMail = null;

    private String strSubject = null;

    private String strContent = null;

    /**
     * Streams of the connection in use: send0 creates them, sendLine and waitFor read and write
     * them, and send closes them after each message.
     */
    private PrintWriter pwOut = null;

    private BufferedReader brIn = null;

    /**
     * Host name of the server the latest send connected to; send resets it to null before
     * connecting.
     */
    private String strMXHostUsed = null;

    /**
     * Last command sent and last reply line read, left in place so a caller can see where the
     * dialogue stopped after send returns false.
     */
    private String strLastSent = null;

    private String strLastRecv = null;

    /**
     * Characters of commands and message written during the latest send, not counting the CRLF
     * each line gets.
     */
    private long lngBytes = 0;

    /**
     * Smart host settings from setSmartHost; while strSM_Host is null, send delivers directly to
     * the MX hosts of the recipient domain.
     */
    private String strSM_Host = null;

    private String strSM_Auth = null;

    private String strSM_User = null;

    private String strSM_Pass = null;

    /**
     * Auth mode names for setSmartHost; getAuthConnection handles only AUTH_SMTP_AFTER_POP3 and
     * AUTH_NONE and throws for the others.
     */
    public static final String AUTH_SMTP_AFTER_POP3 = "AUTH_SMTP_AFTER_POP3";

    public static final String AUTH_PLAIN = "AUTH_PLAIN";

    public static final String AUTH_LOGIN = "AUTH_LOGIN";

    public static final String AUTH_CRAM_MD5 = "AUTH_CRAM_MD5";

    public static final String AUTH_NONE = "AUTH_NONE";

    public MailSend(String strDNS) {
        this.strDNS = strDNS;
    }

    /**
     * Opens the SMTP connection to the smart host on port 25. For AUTH_SMTP_AFTER_POP3 it first
     * logs in to the POP3 service on port 110 of the same host with the stored user and password,
     * closes that session, and only then connects, so the SMTP connection itself carries no login.
     */
    private Socket getAuthConnection() {

        if (strSM_Auth.equals(AUTH_SMTP_AFTER_POP3)) {

            Socket sok = null;
            try {
                String strBuffer = "";
                sok = new Socket(strSM_Host, 110);
                // Each POP3 reply must arrive within two seconds, or the read throws an
                // IOException that becomes the connection MailSendException below.
                sok.setSoTimeout(2000);
                PrintWriter pw = new PrintWriter(sok.getOutputStream(), true);
                BufferedReader br = new BufferedReader(new InputStreamReader(sok.getInputStream()));
                strBuffer = br.readLine();
                // POP3 positive replies start with '+'; any other line aborts the login.
                if (!strBuffer.startsWith("+")) {
                    throw new MailSendException("AUTH_SMTP_AFTER_POP3 Server returned error on logon");
                }

                pw.print("User " + strSM_User + "\r\n");
                pw.flush();
                strBuffer = br.readLine();
                if (!strBuffer.startsWith("+"))
                    throw new MailSendException("AUTH_SMTP_AFTER_POP3 Server returned error on USER [" + strBuffer + "]");

                pw.print("Pass " + strSM_Pass + "\r\n");
                pw.flush();
                strBuffer = br.readLine();
                if (!strBuffer.startsWith("+"))
                    throw new MailSendException("AUTH_SMTP_AFTER_POP3 Server returned error on PASS [" + strBuffer + "]");
            }
            catch (IOException e) {
                throw new MailSendException("AUTH_SMTP_AFTER_POP3 Cannot connect to POP3 server " + strSM_Host + " Reason: " + e.toString());
            }
            finally {
                // The POP3 socket is closed whether the login succeeded or not; a failed login has
                // already thrown, so no SMTP connection is attempted.
                HelperIO.close(sok);
            }

            try {
                return new Socket(strSM_Host, 25);
            }
            catch (IOException e) {
                throw new MailSendException("AUTH_SMTP_AFTER_POP3 Cannot connect to SMTP server " + strSM_Host + " Reason: "
                        + e.toString());
            }
        }
        else if (strSM_Auth.equals(AUTH_NONE)) {
            try {
                return new Socket(strSM_Host, 25);
            }
            catch (IOException e) {
                throw new MailSendException("AUTH_NONE Cannot connect to SMTP server " + strSM_Host + " Reason: " + e.toString());
            }
        }
        else {
            // Reached for AUTH_PLAIN, AUTH_LOGIN, AUTH_CRAM_MD5 and any other value.
            throw new MailSendException("Unsupported smarthost auth " + strSM_Auth);
        }
    }

    public long getBytes() {
        return lngBytes;
    }

    public String getLastReceived() {
        return strLastRecv;
    }

    public String getLastSent() {
        return strLastSent;
    }

    /**
     * Tries the hosts from getMXHosts in order and returns the first socket that connects, with a
     * 30 second read timeout; a host that refuses the connection is skipped silently.
     */
    private Socket getMXConnection(String strDomain) {

        String strMX_Hosts[] = getMXHosts(strDomain);

        if (strMX_Hosts == null)
            throw new MailSendException("Cannot find an MX server for " + strDomain);

        InetAddress inaLocal = null;

        for (int i = 0; i < strMX_Hosts.length; i++) {
            try {
                // A null local address with port 0 lets the system choose the local interface and
                // port.
                Socket sokMX = new Socket(strMX_Hosts[i], 25, inaLocal, 0);
                sokMX.setSoTimeout(30 * 1000);
                return sokMX;
            }
            catch (IOException e) {
                // try the next host
            }
        }

        throw new MailSendException("Cannot connect to any MX server for domain " + strDomain);
    }

    /**
     * Resolves the MX records of the domain, falling back to A records, and returns host names in
     * MX priority order, or null when no lookup returned records.
     */
    private String[] getMXHosts(String strDomain) {

        // Sets a JVM-wide system property, so the DNS server changes for every other reader of
        // this property in the process.
        System.getProperties().put("dns.server", strDNS);

        Record records[] = null;

        // Up to five lookup rounds, with a 250 ms pause after each round that finds nothing, the
        // last one included.
        for (int i = 0; i < 5; i++) {

            // record type 15 = MX
            records = dns.getRecords(strDomain, (short) 15);

            if (records == null) {
                // record type 1 = A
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

        if (records == null) {
            return null;
        }

        // sort MX records by ascending priority
        if (records[0] instanceof MXRecord && records.length > 0) {

            // Bubble sort: passes repeat until one makes no swap, so priorities 20, 10, 5 end as
            // 5, 10, 20; equal priorities keep their order.
            while (true) {
                boolean blnNotSorted = false;
                for (int j = 0; j < records.length - 1; j++) {

                    MXRecord mxrecord = (MXRecord) records[j];
                    MXRecord mxrecord2 = (MXRecord) records[j + 1];

                    if (((MX_KXRecord) mxrecord).getPriority() > ((MX_KXRecord) mxrecord2).getPriority()) {
                        records[j] = mxrecord2;
                        records[j + 1] = mxrecord;
                        blnNotSorted = true;
                    }

                }

                if (!blnNotSorted) {
                    break;
                }
            }
        }

        String strMX_Hosts[] = new String[records.length];

        for (int i = 0; i < records.length; i++) {

            String strTmp;

            // In the A record fallback the name of the record, which is the domain itself, becomes
            // the host to connect to.
            if (records[i] instanceof MXRecord) {
                strTmp = ((MXRecord) records[i]).getTarget().toString();
            }
            else {
                strTmp = ((ARecord) records[i]).getName().toString();
            }

            // DNS names end with a root dot, so 'mx.mail.example.' becomes 'mx.mail.example'.
            if (strTmp.endsWith(".")) {
                strTmp = strTmp.substring(0, strTmp.length() - 1);
            }

            strMX_Hosts[i] = strTmp;
        }

        return strMX_Hosts;
    }

    public String getMXHostUsed() {
        return strMXHostUsed;
    }

    /**
     * Demo: one instance sends the same message to two recipients through a POP3-authenticated
     * smart host, changing only the recipient between the calls.
     */
    public static void main(String args[]) throws IOException {

        MailSend ms = new MailSend("203.0.113.10");

        ms.setSmartHost("smtp.mail.example", AUTH_SMTP_AFTER_POP3, "sender@mail.example", "<PASSWORD>");
        ms.setFrom_EMail("sender@mail.example");
        ms.setSubject("Testmail mit Umlauten äöü ÄÖÜ ß");
        ms.setContent("Hi,\r\nIch habe hier eine kleine Testmail aus einer Toolbox generiert.\r\n"
                + "Kommen die Umlaute bei euch korrekt an?\r\n>>äöüÄÖÜß<<\r\nAlex\r\n");
        ms.setTo_EMail("recipient1@inbox.example");


        ms.send();
        System.out.println("Sent 1");

        ms.setTo_EMail("recipient2@other.example");
        ms.send();
        System.out.println("Sent 2");
    }

    /**
     * Returns true only if the greeting and every command up to the message body got a 2xx or 3xx
     * reply.
     */
    public boolean send() throws IOException {
        
    	QuotedPrintableCodec qpCodec = new QuotedPrintableCodec();
        final String ENCODING = "iso-8859-1";
        
        // The defaults are written into the fields, so they stay set for later send calls on this
        // instance until a setter replaces them.
        if (strFrom_Name == null) {
            strFrom_Name = strFrom_EMail;
        }

        if (strTo_Name == null) {
            strTo_Name = strTo_EMail;
        }

        StringBuffer strb = new StringBuffer();

        strb.append("From: \"" + strFrom_Name + "\" <" + strFrom_EMail + ">\r\n");
        strb.append("To: \"" + strTo_Name + "\" <" + strTo_EMail + ">\r\n");
        strb.append("Date: " + new Date().toString() + "\r\n");
        // The subject goes out as an encoded word in iso-8859-1 with quoted-printable text, the
        // form used for non-ASCII header values.
        strb.append(
        		"Subject: =?" + ENCODING + "?Q?" + qpCodec.encode(strSubject) + "?=\r\n");
        strb.append("MIME-Version: 1.0\r\n");
        strb.append("Content-type: text/plain; charset=" + ENCODING + "\r\n");
        strb.append("Content-transfer-encoding: quoted-printable\r\n");
        strb.append("\r\n");
        strb.append(qpCodec.encode(strContent));
        // The body ends with CRLF and '.', and sendLine appends another CRLF, which gives the
        // CRLF.CRLF that closes the DATA section.
        strb.append("\r\n.");

        lngBytes = 0;
        Socket sok = null;

        String strDomain = strTo_EMail.substring(strTo_EMail.indexOf("@") + 1);

        strMXHostUsed = null;


        if (strSM_Host == null) {
            sok = getMXConnection(strDomain);
        }
        else {
            sok = getAuthConnection();
        }

        // getHostName does a reverse lookup and gives the IP address text when no name is found.
        strMXHostUsed = sok.getInetAddress().getHostName();

        try {
            return send0(sok, strb.toString());
        }
        finally {
            // The socket and both streams are closed whatever send0 returns or throws.
            HelperIO.close(sok);
            HelperIO.close(brIn);
            HelperIO.close(pwOut);
        }
    }

    /**
     * Runs the SMTP steps in order: 220 greeting, HELO, MAIL FROM, RCPT TO, DATA, message, QUIT.
     * The first step that fails returns false without sending QUIT.
     */
    private boolean send0(Socket sok, String strMsg) throws IOException {

        pwOut = new PrintWriter(sok.getOutputStream(), true);
        brIn = new BufferedReader(new InputStreamReader(sok.getInputStream()));

        if (!waitFor("220"))
            return false;

        if (!sendLine("HELO WORLD"))
            return false;

        if (!sendLine("MAIL FROM: <" + strFrom_EMail + ">"))
            return false;

        if (!sendLine("RCPT TO: <" + strTo_EMail + ">"))
            return false;

        // The server answers DATA with 354, which sendLine accepts as a 3xx reply.
        if (!sendLine("DATA"))
            return false;

        if (!sendLine(strMsg))
            return false;

        // The message has already been accepted here, so the QUIT reply does not change the
        // result.
        sendLine("QUIT");

        return true;
    }

    /**
     * Writes one command plus CRLF, reads the full reply and returns true when its final line
     * begins with 2 or 3. The parameter shadows the field, hence this.strLastSent.
     */
    private boolean sendLine(String strLastSent) {
        try {
            this.strLastSent = strLastSent;
            strLastRecv = "";
            pwOut.print(strLastSent + "\r\n");
            pwOut.flush();
            lngBytes += strLastSent.length();

            // skip continuation lines ("250-...") of multi-line replies
            String strCmd;
            while (true) {
                strCmd = brIn.readLine();
                strLastRecv = strCmd;
                // A fourth character '-' marks a continuation line such as '250-SIZE'; reading
                // goes on until a line like '250 OK'.
                if (!strCmd.substring(3, 4).equals("-")) {
                    break;
                }
            }

            if (!(strCmd.startsWith("2") || strCmd.startsWith("3"))) {
                return false;
            }
        }
        catch (Exception e) {
            // A reply shorter than four characters, a null at end of stream and an I/O error all
            // end here as false.
            return false;
        }

        return true;
    }

    public void setContent(String s) {
        strContent = s;
    }

    public void setFrom_EMail(String s) {
        strFrom_EMail = s;
    }

    public void setFrom_Name(String s) {
        strFrom_Name = s;
    }

    public void setSmartHost(String strHost, String strAuth, String strUser, String strPass) {
        strSM_Host = strHost;
        strSM_Auth = strAuth;
        strSM_User = strUser;
        strSM_Pass = strPass;
    }

    public void setSubject(String s) {
        strSubject = s;
    }

    public void setTo_EMail(String s) {
        strTo_EMail = s;
    }

    public void setTo_Name(String s) {
        strTo_Name = s;
    }

    /**
     * Reads one complete reply, skipping continuation lines, and checks that its final line starts
     * with the expected code; send0 uses it for the server greeting.
     */
    private boolean waitFor(String strCmd) {

        String strResult;

        try {
            // No command precedes the greeting, so the last sent text is cleared.
            strLastSent = "";

            while (true) {
                strResult = brIn.readLine();
                strLastRecv = strResult;
                if (!strResult.substring(3, 4).equals("-")) {
                    break;
                }
            }

            return strResult.startsWith(strCmd);
        }
        catch (Exception e) {
            return false;
        }
    }
}
