/*
 * Wraps the inherited ini-file handling and adds one slot for a ServletContext_Impl that callers
 * attach and read back. The constructors pass their arguments straight to the parent.
 */
package net.welvora.httpd.util;

import de.norvania.util.IniManager;

import net.welvora.httpd.servlet.ServletContext_Impl;

// --------------------------------------------------------------------
/**
 * class for a IniManager with extension<br>
 * to handle the HttpIniManager.
 */

// --------------------------------------------------------------------
public class HttpIniManager extends IniManager
{
	private ServletContext_Impl	sc	= null;

	public HttpIniManager(String strFile)
	{
		super(strFile);
	}

	public HttpIniManager(String strFile, boolean blnEmbed)
	{
		super(strFile, blnEmbed);
	}

	public HttpIniManager getIniMaster()
	{
		// The cast throws ClassCastException if the inherited master is some other IniManager
		// type; a null master comes back as null.
		return (HttpIniManager)super.getMaster();
	}

	public ServletContext_Impl getServletContext()
	{
		return sc;
	}

	public void setServletContext(ServletContext_Impl sc)
	{
		this.sc	= sc;
	}

}
