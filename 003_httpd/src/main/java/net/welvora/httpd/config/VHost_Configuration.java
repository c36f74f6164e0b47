package net.welvora.httpd.config;

import de.norvania.util.Application;
import de.norvania.util.HelperPath;
import de.norvania.util.IniManager;
import de.norvania.util.InitializationException;
import de.norvania.util.LogContext;
import de.norvania.util.StrTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.httpd.servlet.ServletContext_Impl;
import net.welvora.httpd.servlet.SessionManager;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.HttpIniManager;

/**
 * Manages the multiple virtual host configuration files which will be searched for within
 * a well defined directory.
 * 
 */
public class VHost_Configuration extends Application implements Constants
{
  private Configuration cnfMaster                           = null;
  private LogContext logMaster                              = null;
  private Vector vecConfigFiles                             = null;
  private Hashtable hshVHosts                               = null;
  private SessionManager smManager                          = null;
  /**
   * Recursion state of find_configs_file. It is reset to 0 for every root in init, because an
   * IOException thrown mid-scan skips the decrements.
   */
  private int intCurrentDirDepth                            = 0;

  /**
   * @param   cfg   a configuration object
   * @param   log   a log context to write the log data to
   * @param   smMgr servlet session manager
   */
  public VHost_Configuration(Configuration cfg, LogContext log, SessionManager smMgr)
  {
    super();

    this.cnfMaster = cfg;
    this.logMaster = log;
    this.smManager = smMgr;
    // Throws InitializationException when a config file cannot be loaded or no @default@ host is
    // declared.
    init();
  }

  /**
   * Make sure the VHost configuration uses the same base directory.
   * 
   * @param   ini           configuration to process
   */
  private void addSpecialPathes(IniManager ini)
  {
    // Every path is derived from the directory of the config file itself, so relative entries
    // resolve per vhost: "documents" = "htdocs" in a file under "a" becomes "a" + separator +
    // "htdocs".
    String strConfigDir = HelperPath.splitPath_getPath(ini.getFileName());
    strConfigDir = HelperPath.pathFixup(strConfigDir, File.separator);
    strConfigDir = HelperPath.removeTrailingSlashes(strConfigDir);
    ini.setPropertyString(ATTR_NAMESPACE, "configdir", strConfigDir);

    String strHTDOCS = ini.getPropertyString("VHOST", "documents", "htdocs");
    if (!HelperPath.isAbsolutePath(strHTDOCS))
      strHTDOCS = strConfigDir + File.separator + strHTDOCS;
    strHTDOCS = HelperPath.pathFixup(strHTDOCS, File.separator);
    strHTDOCS = HelperPath.removeTrailingSlashes(strHTDOCS);
    ini.setPropertyString(ATTR_NAMESPACE, "htdocs", strHTDOCS);

    String strZT_ROOT = null;
    try
    {
      // new File("") refers to the working directory. The absolute path is the fallback when
      // canonicalisation fails.
      strZT_ROOT = new File("").getCanonicalPath();
    }
    catch (IOException e)
    {
      strZT_ROOT = new File("").getAbsolutePath();
    }
    strZT_ROOT = HelperPath.pathFixup(strZT_ROOT, File.separator);
    strZT_ROOT = HelperPath.removeTrailingSlashes(strZT_ROOT);
    ini.setPropertyString(ATTR_NAMESPACE, "zt_root", strZT_ROOT);

    String strTEMPFILES = ini.getPropertyString("VHOST", "tempfiles", "tempfiles");
    if (!HelperPath.isAbsolutePath(strTEMPFILES))
      strTEMPFILES = strConfigDir + File.separator + strTEMPFILES;
    strTEMPFILES = HelperPath.pathFixup(strTEMPFILES, File.separator);
    strTEMPFILES = HelperPath.removeTrailingSlashes(strTEMPFILES);
    // Created on every load; an existing directory is left as is.
    new File(strTEMPFILES).mkdirs();
    ini.setPropertyString(ATTR_NAMESPACE, "tempfiles", strTEMPFILES);
  }

  /**
   * Frees up and disallocates all resources used by this class and their friends.
   */
  public void dispose()
  {
    // An ini registered under several server names appears here once per name, so its context's
    // dispose() is called once per name.
    super.blnDisposed = true;

    if (hshVHosts != null)
    {
      for (Enumeration e = hshVHosts.elements(); e.hasMoreElements();)
      {
        ServletContext_Impl sc = ((HttpIniManager)e.nextElement()).getServletContext();
        if (sc != null) sc.dispose();
      }
      hshVHosts.clear();
      hshVHosts = null;
    }
  }

  /**
   * Tries to find VHOST configuration files embedded in the servers' executable.
   * 
   * @param   strVHostRoot  root directory within the VHOST data store
   * @param   strConfigs    list of configuration files to look for
   * @throws  IOException   stupid exception handling - any I/O error is non-fatal
   */
  private final void find_configs_embedded(String strVHostRoot, String[] strConfigs)
                                                                                            throws IOException
  {
    String strRoot = HelperPath.removeLeadingSlashes(strVHostRoot);
    strRoot = HelperPath.removeTrailingSlashes(strRoot);
    strRoot = HelperPath.pathFixup(strRoot, "/");

    // it's perfectly ok to use UNIX style paths for this operation instead of the system
    // default file separator - the class.getResourceAsStream() method will internally map
    // all different kinds of file separators
    strRoot = "/" + strRoot + "/";

    for (int j = 0; j < strConfigs.length; j++)
    {
      String strFile = HelperPath.buildRessourcePath(strRoot + strConfigs[j]);
      // The stream is opened only to test that the resource exists and is closed right away.
      InputStream is = getClass().getResourceAsStream(strFile);
      if (is != null)
      {
        // Overlapping roots or patterns can find the same file twice; it is kept only once.
        if (!vecConfigFiles.contains(strFile))
          vecConfigFiles.addElement(strFile);
        Helper.close(is);
      }
    }
  }

  /**
   * Search for VHOST configuration files in the physical directory. The syntax for the list of
   * possible filenames should look like "*.cfg,vhost.ini".
   * 
   * @param   strDir        directory to consider (will search down recursively)
   * @param   strConfigs    list of configuration files to look for
   * @throws  IOException   stupid exception handling - any I/O error is non-fatal
   */
  private final void find_configs_file(String strDir, String[] strConfigs)
                                                                                            throws IOException
  {
    // check if we reached our maximum directory search depth
    if (intCurrentDirDepth > cnfMaster.intVH_search_depth) return;

    log("D Searching "+strDir);
    // Incremented before descending and decremented on both return paths, so sibling directories
    // see the same depth.
    intCurrentDirDepth++;

    strDir = HelperPath.removeTrailingSlashes(strDir);
    File flRoot = new File(strDir);
    String[] strFiles = flRoot.list();
    // list() returns null for a missing or unreadable directory, so such a root is skipped without
    // a log entry.
    if (strFiles == null || strFiles.length == 0)
    {
      intCurrentDirDepth--;
      return;
    }

    for (int i = 0; i < strFiles.length; i++)
    {
      File flTmp = new File(flRoot.getCanonicalPath(), strFiles[i]);
      if (!flTmp.isDirectory())
      {
        // check the current filename against the list defining all the possible
        // VHOST configuration files and try to find a match
        for (int j = 0; j < strConfigs.length; j++)
        {
          if (StrTool.matches(strFiles[i], strConfigs[j]))
          {
            String strFile = HelperPath.pathFixup(flTmp.getCanonicalPath(), File.separator);
            if (!vecConfigFiles.contains(strFile))
              vecConfigFiles.addElement(strFile);
          }
        }
      }
      else
      {
        find_configs_file(flTmp.getCanonicalPath(), strConfigs);
      }
    }

    intCurrentDirDepth--;
  }

  /**
   * @return  the names of all configured virtual hosts
   */
  public final String[] getAllHosts()
  {
    // Requires a loaded table; dispose() sets it to null. The list has one entry per server name,
    // in Hashtable order.
    String[] hosts = new String[hshVHosts.size()];

    int i = 0;
    for (Enumeration e = hshVHosts.keys(); e.hasMoreElements();)
      hosts[i++] = (String)e.nextElement();

    return(hosts);
  }

  /**
   * @return  the virtual host configuration for the given host
   * @see     Configuration
   */
  public final HttpIniManager getIniManager(String strVHost)
  {
    HttpIniManager ini = null;

    // Keys are stored lowercased, so the lookup ignores case. A null or unknown host falls back to
    // @default@, which init guarantees exists.
    if (strVHost != null)
      ini = (HttpIniManager)hshVHosts.get(strVHost.toLowerCase());
    if (ini == null)
      ini = (HttpIniManager)hshVHosts.get("@default@");

    return(ini);
  }

  /**
   * Loads the VHOST configurations. VHOST configuration files are searched for in *all* subdirectories
   * and not in the current directory only. Every new VHOST will be written to the log file.
   */
  private final void init()
  {
    // Built locally and published only at the end, so a failing init leaves the previous table in
    // place for reload() and for running requests.
    Hashtable hshVHosts = new Hashtable(); // requests keep the hosts in use until these are complete (reload)
    vecConfigFiles = new Vector(10, 5);

    // scan all VHOST configuration directories for valid configuration files
    for (int i = 0; i < cnfMaster.strVH_vhost_root.length; i++)
    {
      try
      {
        intCurrentDirDepth = 0;
        if (Configuration.mode_nofile())
        {
          find_configs_embedded(cnfMaster.strVH_vhost_root[i], cnfMaster.strVH_cnf_file);
        }
        else
        {
          find_configs_file(cnfMaster.strVH_vhost_root[i], cnfMaster.strVH_cnf_file);
        }
      }
      catch (IOException e)
      {
        log("? " + e.toString());
      }
    }

    // parse the configuration files and build an array of all configuration files
    // *EXTREMELY BAD* exception handling - lotsa work to do
    log("D Found " + vecConfigFiles.size() + " configuration files");
    for (int i = 0; i < vecConfigFiles.size(); i++)
    {
      String strConfig = (String)vecConfigFiles.elementAt(i);
      log("D Loading " + strConfig);
      HttpIniManager ini = new HttpIniManager(strConfig, Configuration.mode_nofile());
      if (!ini.hasLoaded())
      {
        log("? Config file '" + strConfig + "' missing or empty, abort");
        // A file that cannot be loaded aborts the whole load, while a file without server_name is
        // only skipped.
        throw new InitializationException();
      }
      String[] strServers = ini.getPropertiesString("VHOST", "server_name");
      if (strServers.length == 0)
      {
        log("? Config file '" + strConfig + "' doesn't contain any 'server_name' entry, ignored");
        continue;
      }
      addSpecialPathes(ini);

      if (cnfMaster.blnUseServlets)
      {
        log("D ServletContext " + strConfig);
        // One servlet context per config file, shared by all of its server names.
        ini.setServletContext(new ServletContext_Impl(cnfMaster, ini, logMaster, smManager));
      }
      // A later file declaring the same server name replaces the earlier mapping.
      for (int j = 0; j < strServers.length; j++)
        hshVHosts.put(strServers[j].toLowerCase(), ini);
    }

    // check VHOST entries for "extends" declarations and assign them to their master VHOST
    // this is done in a separate step to enable VHOST definition in arbitrary order
    log("D Resolving 'extends' entries");
    // A second pass, so a vhost may extend one declared in a file loaded after it.
    for (Enumeration enumer = hshVHosts.elements(); enumer.hasMoreElements();)
    {
      IniManager iniThis = (IniManager)enumer.nextElement();
      String[] strNames = iniThis.getPropertiesString("VHOST", "server_name");
      // Without an "extends" entry every vhost inherits from @default@. The default itself is
      // skipped below, because its own name equals that target.
      String strExtends = iniThis.getPropertyString("VHOST", "extends", "@default@");

      boolean blnDuplicate = false;
      for (int i = 0; i < strNames.length; i++)
      {
        if (strNames[i].equalsIgnoreCase(strExtends))
        {
          blnDuplicate = true;
          break;
        }
      }
      if (blnDuplicate) continue;

      // try to find a master with a matching name
      IniManager iniMaster = (IniManager)hshVHosts.get(strExtends.toLowerCase());
      // A missing @default@ also ends up here for every vhost, but init aborts below in that case
      // anyway.
      if (iniMaster == null)
      {
        log("? " + iniThis.getFileName() + " extends '" + strExtends +
                                      "' but cannot find a config which declares this - ignored");
        continue;
      }
      log("D " + iniThis.getFileName() + " extends " + iniMaster.getFileName());
      iniThis.setMaster(iniMaster);
    }

    // finally a default virtual host definition is required
    if (!hshVHosts.containsKey("@default@"))
    {
      log("? VHost @default@ is not defined, abort");
      throw new InitializationException();
    }

    vecConfigFiles = null;
    this.hshVHosts = hshVHosts;

    log("# VHOST configuration loaded");
  }

  /**
   * Logs a string to the log context or to the console if no LogContext object has been
   * set up.
   * 
   * @param   s   string to log
   */
  private final void log(String s)
  {
    if (logMaster != null)
      logMaster.write(s);
    else
      System.out.println(">> " + s);
  }

  /**
   * Reloads the current VHOST configuration. This will keep the old data if an
   * error occured.
   */
  public final void reload()
  {
    // Copied before init because a successful init replaces the field. If init fails, the field is
    // unchanged and the old contexts stay alive.
    Hashtable hshOld = (Hashtable)hshVHosts.clone();

    try
    {
      init();
    }
    catch (InitializationException e)
    {
      log ("! Reverting to old configuration");
      return;
    }
    // The old contexts are disposed only after the new table is in place. The new inis carry their
    // own contexts.
    for (Enumeration e = hshOld.elements(); e.hasMoreElements();)
    {
      ServletContext_Impl sc = ((HttpIniManager)e.nextElement()).getServletContext();
      if (sc != null) sc.dispose();
    }
  }
}

// EOF
