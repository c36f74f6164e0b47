/*
 * Builds a plain-text email in a chosen character set and renders it as the byte stream that an
 * SMTP DATA command expects. The sender, recipients, reply address, extra headers and body lines
 * are collected in mutable fields. reset() clears these fields and fills in the default headers.
 * generateMail() assembles everything in a fixed order into a ByteString, which the getMailAs*
 * methods return as a byte array, a file or a stream. getSmtpRecipients() and getSmtpSender()
 * reduce the display forms to bare addresses for the SMTP envelope.
 */
package de.norvania.email;

import de.norvania.codecs.QuotedPrintableCodec;
import de.norvania.template.TemplateParser;
import de.norvania.util.ByteString;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperIO;
import de.norvania.util.VectorString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class EMail {
  private static final String VERSION = "20/1 EMailObject v1.1";
  protected static final String CRLF = "\r\n";

  /**
   * Charset name used for the Content-type header, the encoded Subject and the body bytes; the
   * constructor checks it once, and the empty catch blocks later depend on that check.
   */
  protected String strEncoding = null;

  /**
   * When false, BCC recipients still get the mail through getSmtpRecipients() but are left out of
   * the rendered header.
   */
  protected boolean blnAddBCCToHeader = false;
  /**
   * Body lines, each already dot-stuffed and ending in CRLF by addContent.
   */
  protected StringBuffer strbContent = null;
  /**
   * Extra header lines stored complete as "Name: value", in insertion order; setHeader replaces an
   * existing entry in place.
   */
  protected VectorString svecHeader = null;

  private String strMailFrom = null;
  private VectorString svecMailTo = null;
  private VectorString svecMailCC = null;
  private VectorString svecMailBCC = null;
  private String strReplyTo = null;
  private String strSubject = "";

  //---------------------------------------------------------------------------
  public EMail() throws UnsupportedEncodingException {
    this(false);
  }

  //---------------------------------------------------------------------------
  public EMail(String strEncoding) throws UnsupportedEncodingException {
    this(strEncoding, false);
  }

  //---------------------------------------------------------------------------
  public EMail(String strEncoding, boolean blnAddBCCToHeader) throws UnsupportedEncodingException {
    this.strEncoding = strEncoding;

    // reset() builds the Content-type header from strEncoding, so the encoding has to be assigned
    // before this call.
    reset();
    this.blnAddBCCToHeader = blnAddBCCToHeader;

    // Ensure we have the desired encoding
    "".getBytes(strEncoding);
  }

  //---------------------------------------------------------------------------
  public EMail(boolean blnAddBCCToHeader) throws UnsupportedEncodingException {
    this("iso-8859-1", blnAddBCCToHeader);
  }

  //---------------------------------------------------------------------------
  public void addContent(String strLine) {
    // A line with a single dot would end the SMTP DATA section
    if (strLine.startsWith(".")) {
      // Any line starting with a dot gets a second one, so ".sig" becomes "..sig"; the receiving
      // server removes the extra dot again.
      strLine = "." + strLine;
    }
    strbContent.append(strLine);
    // A line that already ends in CRLF is not doubled, but a line ending in a bare LF still gets
    // CRLF added after it.
    if (!strLine.endsWith(CRLF)) {
      strbContent.append(CRLF);
    }
  }

  //---------------------------------------------------------------------------
  public void addRecipient(String strRecipient) {
    // Line breaks are removed so a recipient cannot add further header lines; blank or
    // whitespace-only input is ignored.
    String strTrimmed = removeLineBreaks(strRecipient).trim();
    if (strTrimmed.length() > 0) {
      svecMailTo.addElement(strTrimmed);
    }
  }

  //---------------------------------------------------------------------------
  public void addRecipientBCC(String strRecipient) {
    String strTrimmed = removeLineBreaks(strRecipient).trim();
    if (strTrimmed.length() > 0) {
      svecMailBCC.addElement(strTrimmed);
    }
  }

  //---------------------------------------------------------------------------
  public void addRecipientCC(String strRecipient) {
    String strTrimmed = removeLineBreaks(strRecipient).trim();
    if (strTrimmed.length() > 0) {
      svecMailCC.addElement(strTrimmed);
    }
  }

  //---------------------------------------------------------------------------
  private static String removeLineBreaks(String str) {
    // Used by every setter that feeds a header line, so that each value stays on a single header
    // line; null is passed through unchanged.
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
  private String extractSmtpUser(String strAddress) {
    int intStart = strAddress.lastIndexOf('<') + 1;
    int intEnd = strAddress.indexOf('>', intStart);
    if (intEnd == -1) {
      intEnd = strAddress.length();
    }

    // "<>" gives start 1 and end 1, so an empty address comes back; getSmtpRecipients drops such
    // entries.
    if (intStart == intEnd) {
      // Empty string
      return "";
    }
    else {
      return strAddress.substring(intStart, intEnd);
    }
  }

  //---------------------------------------------------------------------------
  private ByteString generateMail() {
    // Sized from the body length plus 1024 for the headers.
    ByteString bsOut = new ByteString(strbContent.length() + 1024);
    // Headers are written in a fixed order: From, To, CC, then BCC only when enabled, Reply-To
    // only when set, the extra headers, and finally Subject.
    bsOut.append(new StringBuffer("From: ").append(strMailFrom).append(CRLF).toString());
    if (svecMailTo.size() > 0) {
      bsOut.append("To: ");
      for (int i = 0; i < svecMailTo.size(); i++) {
        bsOut.append(new StringBuffer(String.valueOf(svecMailTo.elementAt(i))).append(", ").toString());
      }
      // Cuts the trailing ", " left by the loop, so two recipients end up as "a, b".
      bsOut.setLength(bsOut.getLength() - 2);
      bsOut.append(CRLF);
    }

    if (svecMailCC.size() > 0) {
      bsOut.append("CC: ");
      for (int i = 0; i < svecMailCC.size(); i++) {
        bsOut.append(new StringBuffer(String.valueOf(svecMailCC.elementAt(i))).append(", ").toString());
      }
      bsOut.setLength(bsOut.getLength() - 2);
      bsOut.append(CRLF);
    }

    if (svecMailBCC.size() > 0 && blnAddBCCToHeader) {
      bsOut.append("BCC: ");
      for (int i = 0; i < svecMailBCC.size(); i++) {
        bsOut.append(new StringBuffer(String.valueOf(svecMailBCC.elementAt(i))).append(", ").toString());
      }
      bsOut.setLength(bsOut.getLength() - 2);
      bsOut.append(CRLF);
    }

    // strReplyTo is "" after reset(), so this header appears only after setReplyTo has been given
    // a non-empty value.
    if (strReplyTo.length() != 0) {
      bsOut.append(new StringBuffer("Reply-To: ").append(strReplyTo).append(CRLF).toString());
    }

    for (int i = 0; i < svecHeader.size(); i++) {
      bsOut.append(svecHeader.elementAt(i));
      bsOut.append(CRLF);
    }

    // The Subject line is always written, with an empty value when no subject was set.
    bsOut.append("Subject: ");
    if (strSubject.length() > 0) {
      QuotedPrintableCodec qpCodec = new QuotedPrintableCodec();
      try {
        // Wraps the quoted-printable text in an RFC 2047 encoded-word "=?charset?q?...?=". Inside
        // such a word "_" stands for a space and "?" ends the word, so both are escaped, and
        // spaces become "_" because a raw space would break the word.
        bsOut.append(new StringBuffer("=?").append(strEncoding).append("?q?").append(qpCodec.encode(strSubject.getBytes(strEncoding)).replace("_", "=5F").replace("?", "=3F").replace(" ", "_").replace("\t", "=09")).append("?=").toString(), strEncoding);
      }
      catch (UnsupportedEncodingException e) {
        // Never happens since we ensured in the constructor that we support this encoding
      }
    }
    bsOut.append(CRLF);
    // Blank line separates header and body
    bsOut.append(CRLF);

    try {
      // Body bytes use the chosen charset, which matches the Content-type header set by reset().
      bsOut.append(strbContent.toString(), strEncoding);
    }
    catch (UnsupportedEncodingException e) {
      // Never happens since we ensured in the constructor that we support this encoding
    }
    // The lone "." followed by CRLF ends the SMTP DATA section; the text before it always ends in
    // CRLF, either from the blank separator line or from addContent.
    bsOut.append(".");
    bsOut.append(CRLF);

    return bsOut;
  }

  //---------------------------------------------------------------------------
  public String getEncoding() {
    return this.strEncoding;
  }

  //---------------------------------------------------------------------------
  private int getHeaderIdx(String strName) {
    // Matches "name:" case-insensitively as a prefix, so "content-type" finds "Content-type:
    // text/plain". Returns the first match, or -1 when there is none.
    String strHeader = new StringBuffer(String.valueOf(strName)).append(":").toString();
    strHeader = strHeader.toLowerCase();

    for (int i = 0; i < svecHeader.size(); i++) {
      if (svecHeader.elementAt(i).toLowerCase().startsWith(strHeader)) {
        return i;
      }
    }
    return -1;
  }

  //---------------------------------------------------------------------------
  public byte[] getMailAsByteArray() {
    // Each call renders the mail anew from the current fields.
    return generateMail().toByteArray();
  }

  //---------------------------------------------------------------------------
  public void getMailAsFile(File flOut) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(flOut);
      ByteString bs = generateMail();
      // Only the used part of the internal buffer, up to getLength(), is written.
      fos.write(bs.getInternalByteArray(), 0, bs.getLength());
    }
    catch (IOException e) {
      throw e;
    }
    finally {
      // Runs on both success and failure, so the file handle is released either way.
      HelperIO.close(fos);
    }
  }

  //---------------------------------------------------------------------------
  public OutputStream getMailAsStream() throws IOException {
    ByteString bs = generateMail();
    // Returns an in-memory stream that already holds the whole mail; nothing is sent anywhere.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(bs.getLength());
    baos.write(bs.getInternalByteArray(), 0, bs.getLength());
    return baos;
  }

  //---------------------------------------------------------------------------
  public String[] getSmtpRecipients() {
    // Envelope recipients come in the order To, CC, BCC; BCC is always included here, because
    // blnAddBCCToHeader only controls the header.
    VectorString sv = new VectorString(svecMailTo.size() + svecMailCC.size() + svecMailBCC.size());

    for (int i = 0; i < svecMailTo.size(); i++) {
      sv.addElement(svecMailTo.elementAt(i));
    }

    for (int i = 0; i < svecMailCC.size(); i++) {
      sv.addElement(svecMailCC.elementAt(i));
    }

    for (int i = 0; i < svecMailBCC.size(); i++) {
      sv.addElement(svecMailBCC.elementAt(i));
    }

    // Each entry is reduced to its bare address. Empty results are removed and i is stepped back,
    // so the element shifted into slot i is checked as well.
    for (int i = 0; i < sv.size(); i++) {
      String strAddress = sv.elementAt(i);
      strAddress = extractSmtpUser(strAddress);

      if (strAddress.length() == 0) {
        sv.removeElementAt(i);
        i--;
      }
      else {
        sv.setElementAt(strAddress, i);
      }
    }

    String[] strRecipients = new String[sv.size()];
    sv.copyInto(strRecipients);
    return strRecipients;
  }

  //---------------------------------------------------------------------------
  public String getSmtpSender() {
    return extractSmtpUser(strMailFrom);
  }

  //---------------------------------------------------------------------------
  public static void main(String[] args) throws Throwable {
    // Demo: prints the parsed recipients of a sample list, then builds a mail whose body comes
    // from a template with two variables. It prints that mail decoded in the mail's charset and
    // writes it to a file.
    String[] arrRecipients = HelperExtract.getRFC822_Recipients("\"Max Muster\" <max@mail.example>, \"Erika Beispiel\" <erika@shop.example>");
    for (int i = 0; i < arrRecipients.length; i++) {
      System.out.println(arrRecipients[i]);
    }

    EMail em = new EMail(true);
    em.setMailFrom("\"Max Muster\" <max.muster@firm.example>");
    em.addRecipient("\"Max Muster\" <max@mail.example>");
    em.addRecipient("\"Erika Beispiel\" <erika@shop.example>");
    String strBody = "Der Datenimport der Shopdaten wurde beendet.\n" + "\n" + "Ben\u00f6tigte Zeit: [%duration%]\n" + "Eingabedatei  : [%inputfile%]";
    TemplateParser tplTmp = new TemplateParser();
    tplTmp.setVar("duration", "100sek");
    tplTmp.setVar("inputfile", "c:\\test");
    em.setContent(tplTmp.process(strBody));
    System.out.println(new String(em.getMailAsByteArray(), em.getEncoding()));
    em.getMailAsFile(new File("C:/mail.out"));
  }

  //---------------------------------------------------------------------------
  public void reset() {
    // Clears all content and recipients and restores the default headers. The Date value is taken
    // here, so it shows when reset() ran, not when the mail was sent.
    strbContent = new StringBuffer();
    svecHeader = new VectorString();

    strMailFrom = "";
    svecMailTo = new VectorString();
    svecMailCC = new VectorString();
    svecMailBCC = new VectorString();
    strReplyTo = "";
    strSubject = "";

    setHeader("Date", new java.util.Date().toString());
    setHeader("MIME-Version", "1.0");
    setHeader("Content-type", new StringBuffer("text/plain; charset=").append(strEncoding).toString());
    setHeader("Content-transfer-encoding", "8bit");
    setHeader("Priority", "Normal");
    setHeader("X-Mailer", VERSION);
  }

  //---------------------------------------------------------------------------
  public void setContent(String strLine) {
    // Replaces the current body rather than appending to it.
    strbContent.setLength(0);

    StringReader sr = new StringReader(strLine);
    BufferedReader br = new BufferedReader(sr);
    String strBuffer = null;
    try {
      // readLine splits on LF, CR or CRLF and strips the terminator, so every line ends up with
      // exactly one CRLF from addContent; an empty string leaves the body empty.
      while ((strBuffer = br.readLine()) != null) {
        this.addContent(strBuffer);
      }
    }
    catch (IOException e) {
    }
  }

  //---------------------------------------------------------------------------
  public void setHeader(String strHeader, String strContent) {
    strHeader = removeLineBreaks(strHeader);
    strContent = removeLineBreaks(strContent);
    // An existing header with the same name is overwritten at its position, so the defaults from
    // reset() can be changed without creating duplicates.
    int idx = getHeaderIdx(strHeader);
    if (idx == -1) {
      svecHeader.addElement(new StringBuffer(String.valueOf(strHeader)).append(": ").append(strContent).toString());
    }
    else {
      svecHeader.setElementAt(new StringBuffer(String.valueOf(strHeader)).append(": ").append(strContent).toString(), idx);
    }
  }

  //---------------------------------------------------------------------------
  public void setMailFrom(String strFrom) {
    strMailFrom = removeLineBreaks(strFrom);
  }

  //---------------------------------------------------------------------------
  public void setReplyTo(String strReply) {
    strReplyTo = removeLineBreaks(strReply);
  }

  //---------------------------------------------------------------------------
  public void setSubject(String strNewSubject) {
    // Line breaks are not removed here; generateMail encodes the subject before it is written.
    strSubject = strNewSubject;
  }
}
