package net.welvora.httpd.mods;

import de.norvania.util.HelperPath;

import java.io.File;
import java.net.Socket;

import net.welvora.httpd.util.HttpIniManager;

/**
 * Little class that holds information specific to a vhost, such as paths and files to be used from
 * a request. 
 * All intermediate processing data is stored here and can be shared between modules.
 */
public class IntermediateModuleData implements Cloneable {

    /* Server-referenced data */
    public Socket sok = null;
    public HttpIniManager iniVHOST = null;

    // Infofields for Modules
    public String strConfigDir = null;
    public String strHTDOCS = null;	// (file|cgi|...)-only
    public String strZT_ROOT = null;
    public String strTEMPFILES = null;
    public String[] strVHOSTS = null;		// names of all vhosts available to this instance
	
    /* Common data */
    public boolean blnIsFileRequest = false; 	// don't change this field if you're not a file-modification-module
    public boolean blnIsDirRequest = false; 	// same as above, but for directories
    public String strCgiScript = "";
    public String strCgiExtraPath = "";
    public String strFileToServe = "";
    /**
     * Starts as an empty array rather than null, so callers can read its length without a null
     * check.
     */
    public String[] strTriedRessources = new String[0];	// list of tried files
    public String strAuthUser = "";
    public String strLocalServerName = "";
    public String strLocalServerAddress = "";
    public int intLocalServerPort = 80;
    public String strRemoteServerName = "";
    public String strRemoteServerAddress = "";

    // CLF_Logger stuff
    public String strLOG_PATH = "";
    public String strLOG_FILE = "";
    public boolean blnLOG_COMBINED = false;	


    public IntermediateModuleData() { 
    }


    /**
     * Performs a shallow clone of this object
     */
    public Object clone() {
        try {
            // Shallow copy: the socket, the ini manager and the arrays (strVHOSTS,
            // strTriedRessources) are shared with the original, so give the copy new arrays
            // instead of changing elements in place. Null is returned only if cloning is refused,
            // which cannot happen while this class implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException ignore) { }
        return null;
    }


    /**
     * Initialises the paths and logger settings from the vhost ini-file.
     */
    public void init() {	
        // iniVHOST must be set before init() is called. strConfigDir is read first because the log
        // path below is resolved against it.
        this.strConfigDir = this.iniVHOST.getPropertyString("net.welvora.httpd.", "configdir");
        this.strHTDOCS = this.iniVHOST.getPropertyString("net.welvora.httpd.", "htdocs");
        this.strZT_ROOT = this.iniVHOST.getPropertyString("net.welvora.httpd.", "zt_root");
        this.strTEMPFILES = this.iniVHOST.getPropertyString("net.welvora.httpd.", "tempfiles");

        this.strLOG_PATH = this.iniVHOST.getPropertyString("CLF_LOGGER", "logpath", "htdocs/logfiles");
        // A relative log path is resolved against the config dir. For example, configdir
        // "/etc/vh1" with the default "htdocs/logfiles" gives "/etc/vh1/htdocs/logfiles".
        if (!HelperPath.isAbsolutePath(this.strLOG_PATH)) this.strLOG_PATH = this.strConfigDir+File.separator+this.strLOG_PATH;
        this.strLOG_PATH = HelperPath.pathFixup(this.strLOG_PATH, File.separator);
        this.strLOG_PATH = HelperPath.removeTrailingSlashes(this.strLOG_PATH);
        this.strLOG_FILE = this.iniVHOST.getPropertyString("CLF_LOGGER", "logfile", "access.log");
        this.blnLOG_COMBINED = this.iniVHOST.getPropertyBoolean("CLF_LOGGER", "logcombined", true);
    }

}
