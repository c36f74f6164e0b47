package net.welvora.httpd.servlet.util;

import java.util.Date;

/**
 * This class serves the trace / recording data structure for a
 * HttpSession object
 */
public class ExtendedHttpServletUser
{

	/*** The httpSession Session ID */
	public String strSESSION_ID;

	/*** The used servlet name */
	public String strSERVLET;

	/*** The user name */
	public String strUSER;

	/*** The IP address */
	public String strIP;

	/*** The last activity */
	public String strLAST_ACTIVITY_WA;

	/*** The time the user entered the servlet system */
	public Date datCREATED;

	/*** The time of the last activity */
	public Date datLAST_ACTIVITY;

	/**
	 * The summary is the servlet name, one space, then the session ID.
	 */
	public String toString()
	{
		return strSERVLET + " " + strSESSION_ID;
	}

	/**
	 * The one and only constructor
	 */
	public ExtendedHttpServletUser()
	{
		// Every string field starts empty rather than null, and both dates start at the
		// construction time.
		this.strSESSION_ID = "";
		this.strSERVLET = "";
		this.strUSER = "";
		this.strIP = "";
		this.strLAST_ACTIVITY_WA = "";
		this.datCREATED = new Date();
		this.datLAST_ACTIVITY = new Date();
	}

}
