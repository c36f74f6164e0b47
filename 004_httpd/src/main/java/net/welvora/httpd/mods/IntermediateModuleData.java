/*
 * Carries per-request data handed from module to module: the vhost ini, resolved directories, CGI
 * script details, the file to serve, the authenticated user, server name and port, and the
 * access-log settings. init(Socket) fills the paths from the vhost ini, resolving relative ones
 * against the directory that holds the ini file, and records the client address; iniVHOST must be
 * set before init runs. clone uses Object.clone, a shallow copy, so arrays and the ini object are
 * shared between copies.
 */
package net.welvora.httpd.mods;

import de.norvania.util.IniManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import net.welvora.httpd.util.Helper;

public class IntermediateModuleData implements Cloneable
{
	public IniManager iniVHOST = null;

	public String strConfigDir = null;
	public String strHTDOCS = null;
	public String strZT_ROOT = null;
	public String strTEMPFILES = null;
	public String[] strVHOSTS = null;

	public boolean blnIsFileRequest = false;
	public boolean blnIsDirRequest = false;

	public String strCgiScript = "";
	public String strCgiExtraPath = "";

	public String strFileToServe = "";
	public String[] strTriedRessources = new String[0];

	public String strAuthUser = "";

	// SERVER_NAME, SERVER_PORT
	public String strServerName = "";
	public int intServerPort = 80;

	// VHOST->CLF settings
	public String strLOG_PATH = "";
	public String strLOG_FILE = "";
	public InetAddress inaLOG_INA = null;
	public boolean blnLOG_RESOLVE_IP = false;
	public boolean blnLOG_COMBINED = false;


	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}


	/**
	 * Prepare all standard properties
	 */
	public void init(Socket sok)
	{
		// The config directory is the ini file's directory without trailing slashes, so appending
		// File.separator and a relative name yields exactly one separator between them.
		strConfigDir = Helper.splitPath_getPath(iniVHOST.getFileName());
		strConfigDir = Helper.pathFixup(strConfigDir, File.separator);
		strConfigDir = Helper.removeTrailingSlashes(strConfigDir);

		strHTDOCS = iniVHOST.getPropertyString("VHOST" ,"documents", "htdocs");

		if (Helper.isAbsolutePath(strHTDOCS) == false)
		{
			strHTDOCS = strConfigDir + File.separator + strHTDOCS;
		}

		strHTDOCS = Helper.pathFixup(strHTDOCS, File.separator);
		strHTDOCS = Helper.removeTrailingSlashes(strHTDOCS);

		try
		{
			// The server root is the working directory, canonical when possible and absolute if
			// canonicalisation fails.
			strZT_ROOT = new File("").getCanonicalPath();
		}
		catch (IOException e)
		{
			strZT_ROOT = new File("").getAbsolutePath();
		}

		strZT_ROOT = Helper.pathFixup(strZT_ROOT, File.separator);
		strZT_ROOT = Helper.removeTrailingSlashes(strZT_ROOT);

		strTEMPFILES = iniVHOST.getPropertyString("VHOST" ,"tempfiles", "tempfiles");

		if (Helper.isAbsolutePath(strTEMPFILES) == false)
		{
			strTEMPFILES = strConfigDir + File.separator + strTEMPFILES;
		}

		strTEMPFILES = Helper.pathFixup(strTEMPFILES, File.separator);
		strTEMPFILES = Helper.removeTrailingSlashes(strTEMPFILES);

		// Ensure directory
		new File(strTEMPFILES).mkdirs();

		strLOG_PATH = iniVHOST.getPropertyString("CLF_LOGGER" ,"logpath", "htdocs/logfiles");

		if (Helper.isAbsolutePath(strLOG_PATH) == false)
		{
			strLOG_PATH = strConfigDir + File.separator + strLOG_PATH;
		}

		strLOG_PATH = Helper.pathFixup(strLOG_PATH, File.separator);
		strLOG_PATH = Helper.removeTrailingSlashes(strLOG_PATH);

		strLOG_FILE = iniVHOST.getPropertyString("CLF_LOGGER" ,"logfile", "access.log");

		// The client address comes from the accepted socket and is used for access logging and the
		// CGI REMOTE_ variables.
		inaLOG_INA = sok.getInetAddress();
		blnLOG_RESOLVE_IP = iniVHOST.getPropertyBoolean("CLF_LOGGER" ,"logresolve", false);
		blnLOG_COMBINED = iniVHOST.getPropertyBoolean("CLF_LOGGER" ,"logcombined", true);
	}
}
