package net.welvora.httpd.response;

import java.util.Vector;

import net.welvora.httpd.util.Helper;

public class Http_Response implements Cloneable
	{
	/** For the CLF_Logger ... */
	public long lngRequestFinished = 0;

	/** The Connection ... */
	public java.io.OutputStream osResponse = null;

	/** Value of the Location header */
	public String strLocation;

	/** Vector for AddHeader() */
	private java.util.Vector vecAddHeader = new java.util.Vector();

	public String strProtocol; // e.g. HTTP/1.1
	public int intStatusCode;  // e.g. 400
	public String strStatusCode; // e.g. Bad Request
	public String strDate;
	public String strServer;
	public String strConnection; // close
	public String strContentType;
	public String strContentEncoding;
	public String strVary;
	public long lngContentLength;
	public long lngLastModified;
	// Statistics (not part of the server response)
	public long lngTransferredBytes;

	/** WWW-Authenticate: $Method realm="$Space" */
	public String strWWWAuthenticate_Method;
	public String strWWWAuthenticate_Space;
	
	// ========================================================================
	// Construction
	// ========================================================================

	/**
	 * Constructor
	 */
	public Http_Response()
		{
		init();
		} // Http_Response()

	// ========================================================================
	// Public
	// ========================================================================

	/** Add a header */
	public void addHeader(String strKey, String strData)
		{
		vecAddHeader.addElement(strKey + ": " + strData);
		} // addHeader()

	/** Clone ... */
	public Object clone()
		{
		try
			{
			// super.clone() copies fields shallowly. The header vector is cloned so that
			// addHeader() on the copy leaves this object's extra headers unchanged. osResponse
			// stays shared.
			Http_Response r = (Http_Response) super.clone();
			r.vecAddHeader = (java.util.Vector) vecAddHeader.clone();
			return r;
			} // try
		catch(CloneNotSupportedException Ex)
			{
			// Cannot happen, because the class implements Cloneable.
			return null;
			} // catch()
		} // clone()

	/** Get the HTTP Header */
	public String[] getHeader()
		{
		Vector vecRes = new Vector(25,5);
			
		vecRes.addElement(strProtocol+" "+intStatusCode+" "+strStatusCode+"\r\n");

		vecRes.addElement("Date: "+strDate+"\r\n");
		vecRes.addElement("Server: "+strServer+"\r\n");
		vecRes.addElement("Connection: "+strConnection+"\r\n");

		// All string fields must be non-null here. init() sets them to "", and an empty value
		// leaves its header out.
		if(strContentType.length()!=0)
			{
			vecRes.addElement("Content-Type: "+strContentType+"\r\n");
			} // if()

		if(strContentEncoding.length()!=0)
			{
			vecRes.addElement("Content-Encoding: "+strContentEncoding+"\r\n");
			} // if()

		if(strVary.length()!=0)
			{
			vecRes.addElement("Vary: "+strVary+"\r\n");
			} // if()

		// -1, as set by init(), means no length is known and the header is omitted.
		if(lngContentLength!=(-1))
			{
			vecRes.addElement("Content-Length: "+lngContentLength+"\r\n");
			} // if()

		if(strLocation.length()!=0)
			{
			vecRes.addElement("Location: "+strLocation+"\r\n");
			} // if()

		if(lngLastModified!=(-1))
			{
			vecRes.addElement("Last-Modified: "+Helper.toHTTPDate(lngLastModified)+"\r\n");
			} // if()

		if(strWWWAuthenticate_Method.length()!=0 && strWWWAuthenticate_Space.length()!=0)
			{
			vecRes.addElement("WWW-authenticate: "+strWWWAuthenticate_Method+" realm=\""+strWWWAuthenticate_Space+"\""+"\r\n");
			} // if()

		// Output the additional headers
		for(int i=0;i<vecAddHeader.size();i++)
			{
			String s = (String)vecAddHeader.elementAt(i);
			// Trimmed so that whitespace or CR/LF at either end of an added header does not break
			// the line ending.
			vecRes.addElement(s.trim()+"\r\n");
			} // for()

		/** End of the Header */
		vecRes.addElement("\r\n");
		
		String[] s = new String[vecRes.size()];
		vecRes.copyInto(s);
		
		return s;
		} // getHeader()

	/** Init the Object */
	public void init()
		{
		// Resets every field and clears the added headers, so the object can be reused.
		strLocation = "";
		lngRequestFinished = de.norvania.util.TimeFactory.getTime();
		vecAddHeader.removeAllElements();

		strProtocol = "HTTP/1.1"; // HTTP/1.1
		intStatusCode = 0;
		strStatusCode = "";
		strDate = net.welvora.httpd.util.Helper.toHTTPDate(de.norvania.util.TimeFactory.getTime());
		strServer = "WelvoRa::HTTPD 1.30";
		strConnection = "close";
		strContentType = "";
		strContentEncoding = "";
		strVary = "";
		// -1 marks an absent value for getHeader(). lngTransferredBytes at -1 makes the CLF log
		// print "-".
		lngContentLength = -1;
		lngLastModified = -1;
		// Statistics (not part of the server response)
		lngTransferredBytes = -1;
		
		// WWW-Authenticate
		strWWWAuthenticate_Method = "";
		strWWWAuthenticate_Space = "";
		} // init()
	} // class Http_Response
