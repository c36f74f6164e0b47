/*
 * A test servlet that handles GET and POST the same way, writing an HTML page that lists the
 * request's headers, parameters and attributes. Each group is copied into a Vector, sorted with
 * HelperSort.quick and ComparatorString, and printed as list items. Every name and value passes
 * through escapeHtml before output.
 */
package net.welvora.httpd.servlet;

import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper servlet:
 *  Echos the headers, parameters and attributes.
 * Just for <include/> or <forward/>
 */
public class TestForward extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        doService(req,res);

    }

    /**
     * Override the doPost() in the servlet
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        doService(req,res);
    }

    /**
     * Escapes HTML special characters; null becomes "null".
     */
    private static String escapeHtml(String s) {
        // Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; a null value prints as the text
        // "null".
        if (s == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void doService(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        PrintWriter pw = null;
        // The page is written as characters, so this servlet always takes the response's writer.
        pw = res.getWriter();

        // Build the output
        pw.println("Output of forward/include value from class "+getClass().getName()+"<br>");
        pw.println("Press 'Back' in your browser to return to the test servlet");
        pw.println("<hr>");
        //======================================================
        // # Create the sorted list of header names
        //======================================================
        Vector names = new Vector();
        // The names are copied into a Vector because an Enumeration cannot be sorted in place.
        for (Enumeration enumHeaders=req.getHeaderNames();enumHeaders.hasMoreElements();) {
            names.addElement((String)enumHeaders.nextElement());
        }
        // Sort it via comparator
        HelperSort.quick(names, new ComparatorString());

        pw.print("<b>Headers [getHeaderNames()]</b><pre>");
        //======================================================
        // # Print the sorted list of header names
        //======================================================
        for (int i=0; i<names.size(); i++) {
            String strName = (String)names.elementAt(i);
            // Only the value returned by getHeader is shown, so repeated headers are not listed
            // separately.
            String strValue = req.getHeader(strName);
            pw.print("<li>"+escapeHtml(strName)+"="+escapeHtml(strValue));
        }
        pw.print("</pre>");
        pw.println("<hr>");

        //======================================================
        // # List the request parameters
        //======================================================

        names = new Vector();
        for (Enumeration enumParams=req.getParameterNames();enumParams.hasMoreElements();) {
            names.addElement((String)enumParams.nextElement());
        }
        // Sort it via comparator
        HelperSort.quick(names, new ComparatorString());

        pw.print("Parameterlist in QUERY_STRING:<pre>");
        for (int i=0; i<names.size(); i++) {
            String strName = (String)names.elementAt(i);
            // getParameter shows a single value, so a parameter sent several times shows only one
            // of its values.
            String strValue = req.getParameter(strName);
            pw.print("<li>"+escapeHtml(strName)+"="+escapeHtml(strValue));
        }
        pw.print("</pre>");

        //======================================================
        // # List the request attributes
        //======================================================
        names = new Vector();
        for (Enumeration enumAttribs=req.getAttributeNames();enumAttribs.hasMoreElements();) {
            names.addElement((String)enumAttribs.nextElement());
        }
        // Sort it via comparator
        HelperSort.quick(names, new ComparatorString());

        pw.print("<b>Attributes [req.getAttributeNames()]</b><pre>");
        for (int i=0; i<names.size(); i++) {
            String strName = (String)names.elementAt(i);
            Object objValue = req.getAttribute(strName);
            // A null attribute prints as "(null)", and any other object prints through its
            // toString.
            String strValue = (objValue==null?"(null)":objValue.toString());
            pw.print("<li>"+escapeHtml(strName)+"="+escapeHtml(strValue));
        }
        pw.print("</pre>");
    }

}
