/*
 * Serves a diagnostic HTML page that reports request, context, session and cookie data and offers
 * small test forms. Each of doGet, doPost, doPut and doDelete stores the request and response in
 * instance fields and calls action(). action() picks a handler by an action name. That handler
 * either produces the whole response itself or has its output wrapped in a shared page frame
 * followed by a navigation table. Handlers in the chain write through the shared pw stream, so it
 * must be fetched before any of them runs. The generated forms and links point back to this
 * servlet with further action values, chaining one step to the next, for example test_sessions to
 * store_sessiondata.
 */
package net.welvora.httpd.servlet;

import de.norvania.util.HelperHTML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.welvora.httpd.servlet.util.ExtendedHttpServlet;
import net.welvora.httpd.servlet.util.FilePart;
import net.welvora.httpd.servlet.util.MultipartParser;
import net.welvora.httpd.servlet.util.Part;

@SuppressWarnings({"rawtypes", "resource", "deprecation"})
public class TestServlet extends ExtendedHttpServlet
{
    // Request and response of the call in progress. Each doXxx method assigns both before calling
    // action(), and every helper reads them from here instead of taking parameters.
    private HttpServletRequest req = null;
    private HttpServletResponse res = null;
    // Output stream used by the helpers. action() fetches it only after the early-return cases,
    // and actionExecUpload fetches its own. Helpers called from the dispatch chain assume it is
    // already set.
    private ServletOutputStream pw = null;

    // Double-quote character put around HTML attribute values, e.g. "name=" + HK + "choice" + HK
    // yields name="choice".
    private static final String HK = "\"";

	// True when the request carries the net.welvora.httpd.is_ssi_request attribute. It suppresses
	// the html/head/body frame and the image test, so the output can sit inside another page.
	private boolean blnIsSSIRequest = false;

    /**
     * Ctor
     */
    public TestServlet()
    {
        super(true);
    }

    /**
     * Performs action
     * @throws ServletException
     * @throws IOException
     */
    private void action() throws javax.servlet.ServletException, IOException
    {
      // IOExceptions raised anywhere in the dispatch are caught below and dropped.
      // ServletException from the include or forward tests still reaches the caller.
      try
      {
		// Recomputed on every call because the field outlives a single request. Only the
		// attribute's presence matters, not its value.
		blnIsSSIRequest = req.getAttribute("net.welvora.httpd.is_ssi_request") != null;

        // Process requested action...

        String strAction = (String) req.getAttribute("action");
        if (strAction == null) strAction = req.getParameter("action");
        if (strAction == null) strAction = "";

        // These four actions return before the output stream is fetched and before any frame text
        // is written, because they send raw bytes, a redirect, their own upload report or image
        // data.
        if (strAction.equals("send_bytes"))
        { // Performance test
            perfTestSendBytes();
            return;
        }

		if (strAction.equals("exec_redirect"))
        { // No output needed (Redirect only)
			actionExecRedirect();
			return;
		}

		if (strAction.equals("exec_upload"))
        { // Special case, starts an own response handling !!
			actionExecUpload();
			return;
        }

		if (strAction.equals("getimage"))
        { // Special case, starts an own response handling !!
			getImage();
			return;
        }

        // Start default output

        pw = res.getOutputStream();

		// The frame is skipped for SSI requests, whose output is embedded in another page that
		// already has its own html structure.
		if (!this.blnIsSSIRequest)
		{
			pw.println("<html>");
			pw.println("<head><title>WelvoRa::HTTPD is working</title></head>");
			pw.println("<body>");
			pw.println(getServletContext().getServerInfo() + "<br>");
			pw.println("<hr>");
		}

        // These header lines are written even for SSI requests; only the surrounding frame depends
        // on the flag.
        pw.println("Requested Action=" + HK + HelperHTML.toHTML(strAction) + HK + "<br>");
        pw.println("Requestmethod=" + HK + req.getMethod() + HK + "");
        pw.println("<hr>");

        // The chain uses plain if statements, not else-if, but the compared strings are all
        // distinct, so at most one handler runs. An unknown action runs none, and the page shows
        // just the header lines and navigation. Both the empty action and list_parameters reach
        // actionListParameters.
        if (strAction.equals("")                   ) actionListParameters();
        if (strAction.equals("list_parameters"    )) actionListParameters();
        if (strAction.equals("list_headers"       )) actionListHeaders();
        if (strAction.equals("list_req_attributes")) actionListRequestAttributes();
        if (strAction.equals("list_srv_attributes")) actionListServletAttributes();
        if (strAction.equals("list_cookies"       )) actionListCookies();
        if (strAction.equals("list_request_methods")) actionListRequestMethods();
        if (strAction.equals("list_context_methods")) actionListContextMethods();
        if (strAction.equals("list_context_ini"   )) actionListContextIni();
        if (strAction.equals("list_servlet_ini"   )) actionListServletIni();
        if (strAction.equals("test_formpost"      )) actionTestFormPost();
        if (strAction.equals("test_formupload"    )) actionTestFormUpload();
        if (strAction.equals("test_cookies"       )) actionTestCookies();
        if (strAction.equals("store_cookie"       )) actionStoreCookie();
        if (strAction.equals("test_sessions"      )) actionTestSessions();
        if (strAction.equals("store_sessiondata"  )) actionStoreSessionData();
        if (strAction.equals("list_sessiondata"   )) actionListSessionData();
        if (strAction.equals("test_redirect"      )) actionTestRedirect();
        if (strAction.equals("test_binary"        )) actionTestBinary();
        if (strAction.equals("test_choice"        )) actionTestChoice();
		if (strAction.equals("exec_choice"        )) actionExecChoice();
		if (strAction.equals("test_bigdata"       )) actionTestBigData();
		if (strAction.equals("test_include"       )) actionTestInclude();
		if (strAction.equals("test_forward"       )) actionTestForward();

        // Navigation is appended after every handler in the chain, so handlers must leave pw
        // usable and not close it.
        writeNavigation();

		if (!this.blnIsSSIRequest)
		{
			pw.println("</body>");
			pw.println("</head>");
			pw.println("</html>");
		}
      }
      catch (IOException e)
      {
        // I/O errors while writing the response are ignored
      }
    }

    /**
     * Executes choice action
     * @throws IOException
     */
    private void actionExecChoice() throws IOException
    {
        pw.println("<pre>You selected the following entries:");

		// getParameterValues returns one entry per selected option, e.g. selecting Tea and Beer
		// gives {"02","04"}. It returns null when nothing was selected, which prints Nothing.
		String s[] = req.getParameterValues("choice");
		if (s != null)
		{
			for (int i = 0; i < s.length; i++)
			{
				pw.print("<li>" + s[i]);
			}
		}
		else
		{
			pw.print("Nothing");
		}

        pw.print("</pre>");
    }

    /**
     * Executes getRealPath action
     * @throws IOException
     */
    private void actionExecRealPath() throws IOException
    {
        String s = req.getParameter("translate_path")+"\n";

        pw.print("<pre>");
        pw.print("Path entered   : " + s);
        pw.print("Path translated: " + getServletContext().getRealPath(s));
        pw.print("</pre>");
    }

    /**
     * Executes redirect action to
     * @throws IOException
     */
    private void actionExecRedirect() throws IOException
    {
        res.sendRedirect(req.getParameter("redirect_url"));
    }

    /**
     * Performs upload action
     * @throws IOException
     */
	private void actionExecUpload() throws IOException
	{
		// Fetches the stream itself because action() returns before its own getOutputStream call
		// for this action. No html frame is written on this path.
		pw = res.getOutputStream();
		pw.println("<pre>");

		// getContentLength reports -1 when the client sent no length.
		pw.println("Content-Length: " + req.getContentLength());

		// TODO: Max size now is 50MB -> Parametriseable...
		MultipartParser mp = new MultipartParser(req, 50 * 1024 * 1024);

		// The parser was given 50 * 1024 * 1024 = 52,428,800 bytes as its size limit. readNextPart
		// yields form fields and files in body order and null once the last part is consumed,
		// which ends the loop.
		Part part;
		while ((part = mp.readNextPart()) != null)
		{
			pw.println("");
			pw.println("Content: " + req.getContentType());
			pw.println(part.toString());

			// Only file parts are stored; plain text fields such as upload_text are just echoed
			// through toString().
			if (part.isFile())
			{
				FilePart fp = (FilePart) part;
				// A file part without a file name is reported and skipped rather than written.
				if (fp.getFileName() == null)
				{
					pw.println("Not stored, filename was null");
				}
				else
				{
					File flStore = new File(strREQ_HTDOCS, fp.getFileName());
					fp.writeTo(flStore); // Store to DOCUMENT_ROOT
					pw.println("Stored to HTDOCS (" + flStore + ")");
				}
			}
		}

		pw.println("</pre>");

		// Navigation is written here directly, since this path bypasses the call at the end of
		// action().
		writeNavigation();
	}

	/**
     * Lists servlet ctx init context parameters
     * @throws IOException
     */
    private void actionListContextIni() throws IOException
    {
        // Names are collected into a Vector and passed to HelperSort.quick with a
        // ComparatorString, so the listing follows that order instead of the container's
        // enumeration order.
        Vector v = new Vector();
        for (java.util.Enumeration e = getServletContext().getInitParameterNames(); e.hasMoreElements() ;)
            v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

        pw.print("<b>Attributes [getServletContext().getInitParameterNames()]</b><pre>");

        for(int i = 0; i < v.size(); i++)
        {
             String s1 = (String)v.elementAt(i);
             // Each value is looked up again by name; a null result prints (null) instead of
             // failing on toString().
             Object o = getServletContext().getInitParameter(s1);
             String s2 = o== null ? "(null)" : o.toString();
             pw.print("<li>" + s1 + "=" + s2);
        }

        pw.print("</pre>");
    }

    /**
     * Lists servlet ctx methods
     * @throws IOException
     */
    private void actionListContextMethods() throws IOException
    {
        // Calls a fixed set of ServletContext getters and prints their raw results. Enumerations
        // are flattened by listEnum, e.g. {a,b}.
        ServletContext sc = getServletContext();

        pw.print("<b>List by methods (getServletContext()..) </b><pre>");
        pw.print("<li>getAttributeNames() = " + listEnum(sc.getAttributeNames()));
        pw.print("<li>getInitParameterNames() = " + listEnum(sc.getInitParameterNames()));
        pw.print("<li>getMajorVersion() = " + sc.getMajorVersion());
        pw.print("<li>getMimeType(\"\") = " + sc.getMimeType(""));
        pw.print("<li>getMinorVersion() = " + sc.getMinorVersion());
        pw.print("<li>getRealPath(\"\\\") = " + sc.getRealPath("\\"));
        pw.print("<li>getServerInfo() = " + sc.getServerInfo());
        pw.print("<li>getServletContextName() = " + sc.getServletContextName());
        pw.print("</pre>");
    }

    /**
     * Lists available cookies
     * @throws IOException
     */
    private void actionListCookies() throws IOException {
        pw.print("<b>Cookies [getCookies()]</b>");
        // getCookies returns null, not an empty array, when the request carries no cookies. That
        // case prints a placeholder and returns before the list markup is opened.
        Cookie c[] = req.getCookies();
        if (c == null) {
            pw.print("<pre>** no cookies defined **</pre>");
            return;
        }
        pw.print("<blockquote><pre>");
        for(int i = 0; i < c.length; i++) {
             Cookie co = c[i];
             pw.print("<li>");
             pw.println("Name   : " + co.getName());
             pw.println("Value  : " + co.getValue());
             pw.print("<i>");
             pw.println("MaxAge : " + co.getMaxAge());
             pw.println("Version: " + co.getVersion());
             pw.println("Comment: " + co.getComment());
             pw.println("Domain : " + co.getDomain());
             pw.println("Path   : " + co.getPath());
             pw.println("Secure : " + co.getSecure());
             pw.print("</i>");
             pw.print("</li>");
        }
        pw.println("</pre></blockquote>");
    }

    /**
     * Lists HTTP headers
     * @throws IOException
     */
    private void actionListHeaders() throws IOException
    {
        // Header names are sorted the same way as the other listings. getHeader returns only the
        // first value for a name that occurs more than once.
        Vector v = new Vector();
        for (java.util.Enumeration e = req.getHeaderNames(); e.hasMoreElements() ;)
            v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

        pw.print("<b>Headers [getHeaderNames()]</b><pre>");

        for(int i = 0; i < v.size(); i++)
        {
             String s1 = (String)v.elementAt(i);
             String s2 = req.getHeader(s1);
             pw.print("<li>" + s1 + "=" + s2);
        }

        pw.print("</pre>");
    }

    /**
     * Lists parameters
     * @throws IOException
     */
    private void actionListParameters() throws IOException
    {
        Vector v = new Vector();
        for (java.util.Enumeration e = req.getParameterNames(); e.hasMoreElements() ;)
            v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

        // Posted form fields from test_formpost also appear here, since getParameterNames covers
        // urlencoded POST bodies as well as the query string.
        pw.print("Parameterlist in QUERY_STRING:<pre>");

        for(int i = 0; i < v.size(); i++)
        {
             String s1 = (String)v.elementAt(i);
             // getParameter gives just the first value of a repeated name, e.g.
             // choice=01&choice=02 lists choice=01. Both name and value pass through
             // HelperHTML.toHTML before output.
             String s2 = req.getParameter(s1);
             pw.print("<li>" + HelperHTML.toHTML(s1) + "=" + HelperHTML.toHTML(s2));
        }

        pw.print("</pre>");
    }

    /**
     * Lists request attributes
     * @throws IOException
     */
    private void actionListRequestAttributes() throws IOException
    {
        // Lists attributes present on this request, including the SSI marker and an action
        // attribute when set. Values are shown through toString(), and null as (null).
        Vector v = new Vector();
        for (java.util.Enumeration e = req.getAttributeNames(); e.hasMoreElements() ;)
            v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

        pw.print("<b>Attributes [req.getAttributeNames()]</b><pre>");

        for(int i = 0; i < v.size(); i++)
        {
             String s1 = (String)v.elementAt(i);
             Object o = req.getAttribute(s1);
             String s2 = o== null ? "(null)" : o.toString();
             pw.print("<li>" + s1 + "=" + s2);
        }

        pw.print("</pre>");
    }

    /**
     * Lists request methods
     * @throws IOException
     */
    private void actionListRequestMethods() throws IOException
    {
        // Prints each request getter's raw result. A null value appears as the text null through
        // string concatenation, and only the parameter name list goes through HelperHTML.toHTML.
        pw.print("<b>List by methods (HttpServletRequet) </b><pre>");
        pw.print("<li>getAuthType() = " + req.getAuthType());
        pw.print("<li>getAttributeNames() = " + listEnum(req.getAttributeNames()));
        pw.print("<li>getContextPath() = " + req.getContextPath());
        pw.print("<li>getCharacterEncoding() = " + req.getCharacterEncoding());
        pw.print("<li>getContentLength() = " + req.getContentLength());
        pw.print("<li>getContentType() = " + req.getContentType());
        pw.print("<li>getContextPath() = " + req.getContextPath());
        pw.print("<li>getHeaderNames() = " + listEnum(req.getHeaderNames()));
        pw.print("<li>getLocale() = " + req.getLocale());
        pw.print("<li>getLocales() = " + listEnum(req.getLocales()));
        pw.print("<li>getMethod() = " + req.getMethod());
        pw.print("<li>getParameterNames() = " + HelperHTML.toHTML(listEnum(req.getParameterNames())));
        pw.print("<li>getPathInfo() = " + req.getPathInfo());
        pw.print("<li>getPathTranslated() = " + req.getPathTranslated());
        pw.print("<li>getProtocol() = " + req.getProtocol());
        pw.print("<li>getQueryString() = " + req.getQueryString());
        pw.print("<li>getRemoteAddr() = " + req.getRemoteAddr());
        pw.print("<li>getRemoteHost() = " + req.getRemoteHost());
        pw.print("<li>getRemoteUser() = " + req.getRemoteUser());
        pw.print("<li>getRequestedSessionId() = " + req.getRequestedSessionId());
        pw.print("<li>getRequestURI() = " + req.getRequestURI());
        pw.print("<li>getRequestURL() = " + req.getRequestURL());
        pw.print("<li>getScheme() = " + req.getScheme());
        pw.print("<li>getServerName() = " + req.getServerName());
        pw.print("<li>getServerPort() = " + req.getServerPort());
        pw.print("<li>getServletPath() = " + req.getServletPath());
        pw.print("<li>getUserPrincipal() = " + req.getUserPrincipal());
        pw.print("<li>isSecure() = " + req.isSecure());
        pw.print("<li>isRequestedSessionIdFromCookie() = " + req.isRequestedSessionIdFromCookie());
        pw.print("<li>isRequestedSessionIdFromURL() = " + req.isRequestedSessionIdFromURL());
        pw.print("<li>isRequestedSessionIdValid() = " + req.isRequestedSessionIdValid());

        pw.print("</pre>");
    }

    /**
     * Lists servlet attributes
     * @throws IOException
     */
    private void actionListServletAttributes() throws IOException
    {
        // Same collect, sort and print pattern as the request attributes, but over ServletContext
        // attributes, which are shared by every request in the application.
        Vector v = new Vector();
        for (java.util.Enumeration e = getServletContext().getAttributeNames(); e.hasMoreElements() ;)
            v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

        pw.print("<b>Attributes [getServletContext().getAttributeNames()]</b><pre>");

        for(int i = 0; i < v.size(); i++)
        {
             String s1 = (String)v.elementAt(i);
             Object o = getServletContext().getAttribute(s1);
             String s2 = o== null ? "(null)" : o.toString();
             pw.print("<li>" + s1 + "=" + s2);
        }

        pw.print("</pre>");
    }

   /**
    * Lists servlet init parameters
    * @throws IOException
    */
   private void actionListServletIni() throws IOException
   {
       // Reads this servlet's own init parameters from getServletConfig(), whereas
       // actionListContextIni reads the application-wide ones from the context.
       Vector v = new Vector();
       for (java.util.Enumeration e = getServletConfig().getInitParameterNames(); e.hasMoreElements() ;)
           v.addElement((String)e.nextElement());

		de.norvania.sort.HelperSort.quick(v, new de.norvania.sort.ComparatorString());

       pw.print("<b>Attributes [getServletConfig().getInitParameterNames()]</b><pre>");

       for(int i = 0; i < v.size(); i++)
       {
            String s1 = (String)v.elementAt(i);
            Object o = getServletConfig().getInitParameter(s1);
            String s2 = o== null ? "(null)" : o.toString();
            pw.print("<li>" + s1 + "=" + s2);
      }

       pw.print("</pre>");
   }

   /**
    * Lists session data
    * @throws IOException
    */
   private void actionListSessionData() throws IOException {
        pw.println("<b>Session Data [getSession()]</b>");

        // getSession(false) never creates a session, so this only reports a session that
        // test_sessions opened earlier.
        HttpSession sess = req.getSession(false);
        if (sess == null) {
            pw.println("<pre>There is no session or the session is outdated. Create one first ! ('Test Sessions')</pre>");
            return;
        }

        pw.println("<pre>");
        pw.println("ID           : " + sess.getId());
        pw.println("Created      : " + new Date(sess.getCreationTime()));
        pw.println("Last access  : " + new Date(sess.getLastAccessedTime()));
        // The expiry is estimated as TimeFactory.getTime() plus the max inactive interval in
        // seconds times 1000L. The long literal makes the product long, e.g. 1800 s adds 1,800,000
        // ms. The estimate is measured from the time of this call.
        pw.println("Invalid after: " + new Date(de.norvania.util.TimeFactory.getTime() + sess.getMaxInactiveInterval() * 1000L));
        // Any case other than a cookie-borne ID is reported as URL, which covers links rewritten
        // by encodeURL.
        if (req.isRequestedSessionIdFromCookie())
             pw.println("Session-ID is: stored in Cookie");
         else pw.println("Session-ID is: stored in URL");
        pw.println("</pre>");

        pw.print("<blockquote><pre>");
        // Attribute values print through their toString(); a session with no attributes leaves an
        // empty block.
        java.util.Enumeration e = sess.getAttributeNames();
        while(e.hasMoreElements()) {
         pw.print("<li>");
         String strKey = (String)e.nextElement();
         pw.print(strKey + " = " + sess.getAttribute(strKey));
        }
        pw.println("</pre></blockquote>");
    }

    /**
     * Stores cookie data
     * @throws IOException
     */
    private void actionStoreCookie() throws IOException {
        // Returns without writing anything unless both the name and the value parameters are
        // present.
        String cn = req.getParameter("cookie_name");
        String cv = req.getParameter("cookie_value");

        if (cn == null || cv == null) {
            return;
        }

        Cookie c = new Cookie(cn, cv);
        String s = null;
        // Each optional field is applied only when non-empty, so an empty form field keeps the
        // Cookie default. cookie_age and cookie_version go through Integer.parseInt, so a
        // non-numeric entry throws NumberFormatException out of the handler.
        s = req.getParameter("cookie_age");
        if (s.length() != 0) c.setMaxAge(Integer.parseInt(s));
        s = req.getParameter("cookie_version");
        if (s.length() != 0) c.setVersion(Integer.parseInt(s));
        s = req.getParameter("cookie_comment");
        if (s.length() != 0) c.setComment(s);
        s = req.getParameter("cookie_domain");
        if (s.length() != 0) c.setDomain(s);
        s = req.getParameter("cookie_path");
        if (s.length() != 0) c.setPath(s);
        // addCookie only adds a header to this response. The cookie shows up in List Cookies on a
        // later request from the browser.
        res.addCookie(c);

        pw.print("<pre>Cookie stored - try 'List Cookies' now</pre>");
    }

    /**
     * Stores session data
     * @throws IOException
     */
    private void actionStoreSessionData() throws IOException {
        // Uses getSession(false), so the data lands only in a session that test_sessions already
        // opened; that page's form posts here.
        HttpSession sess = req.getSession(false);
        if (sess == null) {
            pw.println("OOPS - There is no session for us, but there should one !");
            return;
        }
        // The session_param value becomes the attribute name and session_value its value. Reusing
        // a name replaces the earlier entry.
        sess.setAttribute(req.getParameter("session_param"), req.getParameter("session_value"));

        // Shows the updated session content in the same response.
        actionListSessionData();
    }

    /**
	 * Tests big data output
     * @throws IOException
     */
	private void actionTestBigData() throws IOException
	{
		pw.println("<b>Testing big data</b><p>");

		// This is a HTML page with aPRox 1024kb

		pw.print("This is an HTML page with aprox. 1024kb in size");

		// Builds one line of 1024 'A' characters and prints it 1024 times with a running number.
		// The body thus carries 1024 * 1024 = 1,048,576 letters plus numbers, spaces and line
		// breaks, a little over 1 MB.
		StringBuffer strb = new StringBuffer(1024);
		for (int i=0; i < 1024; i++) strb.append("A");
		String s = strb.toString();

		pw.print("<pre>\n");
		for (int i = 0; i < 1024; i++)
		{
			pw.print(i+1); pw.print(" "); pw.println(s);
			// Flushing after each line pushes the data out in pieces instead of holding the whole
			// page in the response buffer.
			pw.flush();
		}

		pw.print("</pre>\n");
	}

    /**
     * Tests binary data
     * @throws IOException
     */
    private void actionTestBinary() throws IOException  {

        // An SSI page embeds this output as text, so no image reference is emitted then.
        if(blnIsSSIRequest) {
            pw.println("Binary/Image not possible when called by SSI");
            return;
        }

        pw.println("You should see an image here<br>");
        // The img source calls this servlet again with action=getimage, which getImage answers
        // with the raw picture. encodeURL keeps the session ID in the link when cookies are not in
        // use.
        pw.println("<img src="+HK+res.encodeURL(req.getServletPath() + "?action=getimage")+HK+ " name="+HK+"testimage.jpg"+HK+">");
    }

    /**
     * Tests choice data
     * @throws IOException
     */
    private void actionTestChoice() throws IOException
    {
        pw.println("You should see a list. Select 1 or more entries<br>");
        // The form posts the selection to exec_choice. The multiple attribute lets the browser
        // send several choice values, read there with getParameterValues.
        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?action=exec_choice")+HK);
        pw.print(" method="+HK+"post"+HK+">");
        pw.println("<select name=" + HK + "choice" + HK + " size=\"5\" multiple>");
        pw.println("  <option value=\"01\">Coffee</option>");
        pw.println("  <option value=\"02\">Tea</option>");
        pw.println("  <option value=\"03\">Water</option>");
        pw.println("  <option value=\"04\">Beer</option>");
        pw.println("  <option value=\"05\">Wine (red)</option>");
        pw.println("  <option value=\"06\">Wine (white)</option>");
        pw.println("  <option value=\"07\">Vodka</option>");
        pw.println("  <option value=\"08\">Tequilla</option>");
        pw.println("  <option value=\"09\">Sake</option>");
        pw.println("  <option value=\"10\">Rum</option>");
        pw.println("</select>");
        pw.print(" <input type=" + HK + "submit"  + HK + " value=" + HK + "Send"  + HK + ">");
        pw.print("</form>");
    }

    /**
     * Tests cookies data
     * @throws IOException
     */
    private void actionTestCookies() throws IOException
    {
        pw.println("<b>Testing cookies</b><p>");
        // The field names in this form must match the parameters read by actionStoreCookie, which
        // the form posts to.
        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?action=store_cookie")+HK);
        pw.print("method="+HK+"post"+HK+">\n");
        pw.print("<pre>\n");
        pw.print("Name    <input type="+HK+"text"+HK+" name="+HK+"cookie_name"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text) \n");
        pw.print("Value   <input type="+HK+"text"+HK+" name="+HK+"cookie_value"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text) \n");
        pw.print("Max age <input type="+HK+"text"+HK+" name="+HK+"cookie_age"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (numeric, seconds; -1 = Browsersession only) \n\n");
        pw.print("Version <input type="+HK+"text"+HK+" name="+HK+"cookie_version"+HK + " size="+HK+"5"+HK + " maxlength="+HK+"5"+HK + "> (numeric)\n");
        pw.print("Comment <input type="+HK+"text"+HK+" name="+HK+"cookie_comment"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text) \n\n");
        pw.print("Domain  <input type="+HK+"text"+HK+" name="+HK+"cookie_domain"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text, you must know what you're doing here !) \n");
        pw.print("Path    <input type="+HK+"text"+HK+" name="+HK+"cookie_path"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text. you must know what you're doing here !) \n");
        pw.print("</pre>\n");
        pw.print("<input TYPE="+HK+"submit"+HK+" value="+HK+"Send"+HK+"></form>\n");
    }

    /**
     * Tests form data
     * @throws IOException
     */
    private void actionTestFormPost() throws IOException {
        pw.println("<b>Testing forms</b><p>");
        // Posts two text fields to list_parameters, so the result page shows them through
        // actionListParameters.
        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?action=list_parameters")+HK);
        pw.print("method="+HK+"post"+HK+">\n");
        pw.print("Value 1: <input type="+HK+"text"+HK+" name="+HK+"form_field_1"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "><br>\n");
        pw.print("Value 2: <input type="+HK+"text"+HK+" name="+HK+"form_field_2"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "><br>\n");
        pw.print("<input TYPE="+HK+"submit"+HK+" value="+HK+"Send"+HK+"></form>\n");
    }

    /**
     * Tests file upload
     * @throws IOException
     */
    private void actionTestFormUpload() throws IOException
    {
        pw.println("<b>Testing upload (multipart/form-data)</b><p>");
        // multipart/form-data encoding is needed for the file content to be sent. The form targets
        // exec_upload, which actionExecUpload parses with MultipartParser.
        pw.print("<form enctype="+HK+"multipart/form-data"+HK+" action="+HK+res.encodeURL(req.getServletPath() + "?action=exec_upload")+HK);
        pw.print("method="+HK+"post"+HK+">\n");
        pw.print("File: <input type="+HK+"file"+HK+" name="+HK+"upload_file"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "><br>\n");
        pw.print("Text: <input type="+HK+"text"+HK+" name="+HK+"upload_text"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + ">\n");
        pw.print("<input TYPE="+HK+"submit"+HK+" value="+HK+"Send"+HK+"></form>\n");
    }

    /**
     * Tests servlet forward (getNamedDispatcher)
     * @throws ServletException
     * @throws IOException
     */
    private void actionTestForward() throws javax.servlet.ServletException, IOException
    {
        // A forward discards uncommitted buffered output, so this line should not reach the
        // browser. Seeing it means output was already committed or the forward did not happen.
        pw.println("if you see this, something went wrong (1).");

		// getNamedDispatcher looks a servlet up by its registered name rather than by a path.
		RequestDispatcher rd = getServletContext().getNamedDispatcher("testforward?parameter=value");
        rd.forward(req, res);

		pw.println("if you see this, something went wrong (2).");
    }

    /**
     * Tests servlet include (getRequestDispatcher)
     * @throws ServletException
     * @throws IOException
     */
    private void actionTestInclude() throws javax.servlet.ServletException, IOException
    {
		pw.println("<b>Testing include</b><br>");
        pw.println("include starts");
		pw.println("<hr><pre>");

		// include runs the target with this request and response and inserts its output between
		// the pre tags. Unlike forward, control and the stream return here, and the closing lines
		// follow.
		RequestDispatcher rd = getServletContext().getRequestDispatcher("net.welvora.httpd.servlet.TestForward?parameter=value");
        rd.include(req, res);

		pw.println("</pre><hr>");
		pw.println("include ends");
    }

    /**
     * Tests redirect type
     * @throws IOException
     */
    private void actionTestRedirect() throws IOException
    {
        pw.println("<b>Testing redirect</b><p>");
        // Posts redirect_url to exec_redirect, which answers with a redirect instead of a page.
        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?action=exec_redirect")+HK);
        pw.print("method="+HK+"post"+HK+">\n");
        pw.print("<pre>\n");
        pw.print("URL to redirect: <input type="+HK+"text"+HK+" name="+HK+"redirect_url"+HK + " size="+HK+"50"+HK + " maxlength="+HK+"50"+HK + "><br> (Protocol, URL, path... like http://www.demo-server.example) \n");
        pw.print("</pre>\n");
        pw.print("<input TYPE="+HK+"submit"+HK+" value="+HK+"Send"+HK+"></form>\n");
    }

    /**
     * Test session data
     * @throws IOException
     */
    private void actionTestSessions() throws IOException {
        pw.println("<b>Testing sessiondata</b><p>");

        // getSession() without an argument creates a session when none exists. This is therefore
        // the step that lets store_sessiondata and list_sessiondata find one. isNew() tells
        // whether the client has yet to join it.
        HttpSession sess = req.getSession();
        if (sess.isNew())
             pw.println("A new session with ID '" + sess.getId() + "' was created for you");
        else pw.println("An existing session with ID '" + sess.getId() + "' is used");

        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?action=store_sessiondata")+HK);
        pw.print("method="+HK+"post"+HK+">\n");
        pw.print("<pre>\n");
        pw.print("Name    <input type="+HK+"text"+HK+" name="+HK+"session_param"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text) \n");
        pw.print("Value   <input type="+HK+"text"+HK+" name="+HK+"session_value"+HK + " size="+HK+"20"+HK + " maxlength="+HK+"20"+HK + "> (text) \n");
        pw.print("</pre>\n");
        pw.print("<input TYPE="+HK+"submit"+HK+" value="+HK+"Send"+HK+"></form>\n");
    }

    /**
     * Handles generic client requests
     * @param req server command/request
     * @param res server response
     * @throws javax.servlet.ServletException
     * @throws IOException
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // Stores the request and response before action(), which reads them from the fields. All
        // four HTTP methods share this same dispatch.
        this.req = req;
        this.res = res;
        action();
    }

    /**
     * Handles generic client requests
     * @param req server command/request
     * @param res server response
     * @throws ServletException servlet specific exception
     * @throws IOException server I/O exception
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        this.req = req;
        this.res = res;
        action();
    }

    /**
     * Handles generic client requests
     * @param req server command/request
     * @param res server response
     * @throws ServletException servlet specific exception
     * @throws IOException server I/O exception
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // Form posts from the test pages arrive here. Their action comes from the query string
        // placed in each form's action attribute.
        this.req = req;
        this.res = res;
        action();
    }


    /**
     * Handles generic client requests
     * @param req server command/request
     * @param res server response
     * @throws ServletException
     * @throws IOException server I/O exception
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        this.req = req;
        this.res = res;
        action();
    }

    /**
     * Creates binary output from a JPG file
     * @throws IOException
     */
    private void getImage() throws IOException
    {
        // The picture is loaded as a web-application resource, and its content type comes from the
        // container's MIME mapping for the .jpg extension.
        String strFile = "testpic.jpg";

        res.setContentType(getServletContext().getMimeType(strFile));
        res.setContentLength(-1); // Length unknown

        InputStream is =
           getServletContext().getResourceAsStream(strFile);

        // A missing resource yields null from getResourceAsStream, answered with 404 before any
        // body is written.
        if (is == null)
        {
           res.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot load image");
           return;
        }

        ServletOutputStream sos = res.getOutputStream();
        byte[] buffer = new byte[512];
        int i = -1;

        int intSize = 0;

        try
        {
           // Copies in 512-byte chunks until read returns -1, writing exactly the count read. For
           // example, a 1300-byte file goes out as 512, 512 and 276 bytes.
           while ( (i = is.read(buffer)) != -1)
           {
             sos.write(buffer, 0, i);
             intSize += i;
           }

           sos.flush();

        }
        catch(IOException e)
        {
           res.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot load image");
        }
    }

    /**
     * List an properties enumeration
     * @param e enumeration of elements
     * @return String with elements
     */
    private String listEnum(java.util.Enumeration e)
    {
        // Joins the elements with commas between braces, e.g. a and b give {a,b}, and an empty
        // enumeration gives {}. The enumeration is used up afterwards.
        StringBuffer strb = new StringBuffer();
        strb.append("{");
        while (e.hasMoreElements())
        {
           strb.append(e.nextElement());
           // The comma is added only when another element follows, so there is no trailing
           // separator.
           if (e.hasMoreElements()) strb.append(",");
        }
        strb.append("}");
        return strb.toString();
    }

    /**
     * perfTestSendBytes
     * @throws IOException
     */
    private void perfTestSendBytes() throws IOException
    {
        // size gives the number of zero bytes to send, e.g. size=1000 writes 1000 bytes with no
        // HTML around them. A missing or non-numeric size makes parseInt throw, which is turned
        // into a RuntimeException.
        String s = req.getParameter("size");
        int i = -1;
        try
        {
           i = Integer.parseInt(s);
        }
        catch(NumberFormatException e)
        {
           throw new RuntimeException("Illegal 'size' argument");
        }

        // new byte[i] is zero-filled, so the body is i zero bytes written in a single call.
        res.getOutputStream().write(new byte[i]);
    }


    /**
     * Write a POST button
     * @param strLabel Button name
     * @param strAction action to execute
     * @throws IOException writing to client
     */
    private void writeButtonPOST(String strLabel, String strAction) throws IOException {
        pw.print("<form action="+HK+res.encodeURL(req.getServletPath() + "?" + strAction)+HK);
        pw.print(" method="+HK+"post"+HK+">");
        pw.print(" <input type="+HK+"submit"+HK+" value="+HK+strLabel+HK+">");
        pw.print("</form>");
    }

    /**
     * Write a GET label
     * @param strLabel Label name
     * @param strAction action to execute
     * @throws IOException writing to client
     */
    private void writeLabelGET(String strLabel, String strAction) throws IOException {
        // Builds servletPath?action=<name> and passes it through encodeURL; the label is printed
        // as given.
        pw.print("<a href="+HK+res.encodeURL(req.getServletPath() + "?action=" + strAction)+HK+">");
        pw.print(strLabel);
        pw.print("</a>&nbsp;");
    }

    /**
     * Writes the Navigation block
     * @throws IOException
     */
    private void writeNavigation() throws IOException
    {
        pw.print("<hr>");

        // Four-column table in which each cell holds one writeLabelGET link. Cells without an
        // action get a non-breaking space, so every row keeps four columns.
        pw.print("<table cellspacing=0 cellpadding=3 border=1>\n");

        pw.print("<tr>\n");
        pw.print("<td colspan=\"4\" align=\"center\">Navigation</td>");
        pw.print("</tr>\n");

        pw.print("<tr>\n");
        // The action names here must match the strings compared in action(); otherwise the link
        // leads to a page with no handler output.
        pw.print("<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Parameters" , "list_parameters");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Headers" , "list_headers");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Request-Attributes", "list_req_attributes");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Servlet-Attributes", "list_srv_attributes");
        pw.print("</td>\n");
        pw.print("</tr>\n");

        pw.print("<tr>\n");
        pw.print("<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Request Methods" , "list_request_methods");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Context Methods" , "list_context_methods");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Cookies" , "list_cookies");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Sessiondata", "list_sessiondata");
        pw.print("</td>");
        pw.print("</tr>");

        pw.print("<tr>\n");
        pw.print("<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Context Ini", "list_context_ini");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("List Servlet Ini", "list_servlet_ini");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");pw.print("&nbsp;");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");pw.print("&nbsp;");
        pw.print("</td>\n");
        pw.print("</tr>\n");

        pw.print("<tr>");
        pw.print("<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Form" , "test_formpost");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Upload" , "test_formupload");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Cookies" , "test_cookies");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Sessions", "test_sessions");
        pw.print("</td>");
        pw.print("</tr>");
        pw.print("<tr>");
        pw.print("<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Redirect", "test_redirect");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Binary", "test_binary");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test Choice", "test_choice");
        pw.print("</td>\n<td width=\"25%\" wrap=\"nowrap\">");writeLabelGET("Test BigData", "test_bigdata");
        pw.print("</td>");
        pw.print("</tr>");

        pw.println("</table>");
    }
}
