package net.welvora.httpd.config;

import de.norvania.util.IniManager;

import java.util.TimeZone;

/**
 * Contains the configuration settings for WelvoRa::HTTPD. Configuration data will be
 * read from the 'zt_httpd.ini'.
 * 
 * This class uses ini.Manager, so a well documented configuration file containing all available
 * options is only a short look away - overall it's well documented and explained within the
 * default configuration file.
 * 
 */
public class Configuration implements Constants
{
  /**
   * Single shared instance: getConfig creates it on the first call and dispose() clears it. The
   * ini manager is static as well, so the static query methods work without an instance.
   */
  private static Configuration cfg                        = null;
  private static IniManager ini                           = null;

  public static String strIniPath                         = "";
  /**
   * Set by init from the boot mode. Until then it is AMODE_NORMAL, so every mode_* query returns
   * false. dispose() leaves it unchanged.
   */
  public static long AMODE                                = AMODE_NORMAL;

  // virtual hosts
  public String[] strVH_vhost_root                        = null;
  public String[] strVH_cnf_file                          = null;
  public int intVH_search_depth                           = 0;

  // ini: [SERVER BASE CONFIGURATION]
  public int intHTTP_instances                            = 0;
  public boolean blnHTTP_roundrobin                       = false;
  public String strServer_Socket_listen_ip                = "";
  public int intServer_Socket_listen_port                 = 0;
  public int intServer_Socket_backlog                     = 0;
  public long lngSocket_timeout                           = 0;
  public long lngInstanceMaxWait                          = 0;
  public int intStreamBufferSize                          = 0;
  public String strServer_admin_name                      = "";
  public String strServer_admin_mail                      = "";

  public boolean blnSimulateOverload                      = false;
  public boolean blnKeepAlive                             = false;
  public boolean blnResolveNames                          = false;

  // ini: [LRWP CONNECTOR]
  public boolean blnLRWP_allowed                          = false;
  public String strLRWP_listen_ip                         = null;
  public int intLRWP_listen_port                          = -1;
  public long lngLRWP_client_timeout                      = 0; 

  // ini: [SERVLETS]
  public boolean blnUseServlets                           = false;
  public String strSrvlSessionManager                     = null;
  public long lngSrvlSessionTimeout                       = 0;
  public long lngSrvlSessionCleanupCycle                  = 0;
  public String strSrvlSessionDirectory                   = null;
  public String strSrvlSessionID                          = null;

  // ini: [MISC]
  public int intSemaphoreCheck                            = 0;
  public String strTimeZone                               = "";
  public long lngCheckpointSave                           = 0;
  public String strServerCheckpointDir                    = null;
  public long lngStatusDump                               = 0;
  public String strStatusExportFile                       = null;
  public String strStatusExportTo                         = null;
  public String strStatusExportSubject                    = null;
  public boolean blnDebug                                 = false;

  // ini: [LOGGING]
  public String strLogFile_Path                           = "";
  public String strLogFile_Praefix                        = "";
  public String strLogFile_Suffix                         = "";
  public String strLogFile_Options                        = "";
  public String strLogScrn_Options                        = "";
  public String strLogFile_DateFormat                     = "";
  public String strLogFile_TimeFormat                     = "";
  public String strLogFile_Yesterday                      = "";
  public int intLogFile_Keep                              = 0;

  // ini: [MODULES]
  public String[] strModules                              = null;

  /**
   * Initially loads the configurations.
   * 
   * @param   iAMODE        boot mode
   * @param   sIniPath      path to ini file
   * @see Constants         AMODE_*
   */
  private Configuration(long iAMODE, String sIniPath)
  {
    super();
    init(iAMODE, sIniPath);
  }

  /**
   * Explicitly free up all allocated resources.
   */
  public static final void dispose()
  {
    // Only the static references are cleared. AMODE and strIniPath keep their values, so the
    // mode_* queries still answer from the last boot mode, and the next getConfig builds a new
    // instance.
    cfg = null;
    ini = null;
  }

  /**
   * Loads the static configuration settings once and for all.
   * 
   * @param   iAMODE        boot mode
   * @param   sIniPath      path to ini file
   * @see Constants         AMODE_*
   */
  public static final Configuration getConfig(long iAMODE, String sIniPath)
  {
    // Boot mode and path are used only when no instance exists. Later calls return the existing
    // one and ignore both arguments until dispose() has run.
    if (cfg == null)
      cfg = new Configuration(iAMODE, sIniPath);
    return(cfg);
  }

  /**
   * @return  true if the configuration has been successfully initialized
   */
  public static final boolean hasLoaded()
  {
    // False before the first getConfig call and after dispose(), because ini is null then.
    if (ini == null) return(false);
    return(ini.hasLoaded());
  }

  /**
   * Initializes the structures holding the configuration data.
   * 
   * @param   iAMODE        boot mode
   * @param   sIniPath      path to ini file
   * @see Constants         AMODE_*
   */
  private final void init(long iAMODE, String sIniPath)
  {
    // The file name is appended by plain concatenation, so sIniPath must be empty or end with a
    // separator: "conf/" gives "conf/zt_httpd.ini". The second argument is true only when the
    // AMODE_NOFILE bit is set.
    ini = new IniManager(sIniPath + "zt_httpd.ini", (iAMODE & AMODE_NOFILE) != 0);
    String SECTION = "";

    AMODE = iAMODE;
    strIniPath = sIniPath;

    SECTION = "VHOSTS";
    strVH_vhost_root = ini.getPropertiesString(SECTION, "vhost_root", new String[]{ "www_root/" });
    strVH_cnf_file = ini.getPropertiesString(SECTION, "cfg_file", new String[]{ "vhost.cfg" });
    // VHost_Configuration compares this against a counter that starts at 0 and stops once the
    // counter exceeds it. So 2 means the root plus two levels of subdirectories are searched.
    intVH_search_depth = ini.getPropertyInt(SECTION, "search_depth", 2);

    SECTION = "SERVER BASE CONFIGURATION";
    intHTTP_instances = ini.getPropertyInt(SECTION, "instances", 10);
    blnHTTP_roundrobin = ini.getPropertyBoolean(SECTION, "round_robin", false);
    strServer_Socket_listen_ip = ini.getPropertyString(SECTION, "server_socket_listen_ip", "*");
    intServer_Socket_listen_port = ini.getPropertyInt(SECTION, "server_socket_listen_port", 80);
    intServer_Socket_backlog = ini.getPropertyInt(SECTION, "server_socket_backlog", 10);
    // Stored as read, without the unit scaling applied to the timeouts further down.
    lngSocket_timeout = ini.getPropertyLong(SECTION, "socket_timeout", 1500);
    lngInstanceMaxWait = ini.getPropertyLong(SECTION, "instance_maxwait", 2500);
    intStreamBufferSize = ini.getPropertyInt(SECTION, "stream_buffer_size", 8192);
    strServer_admin_name = ini.getPropertyString(SECTION, "server_admin_name",   "Joe Sixpack");
    strServer_admin_mail = ini.getPropertyString(SECTION, "server_admin_mail",   "joe@solarsystem.tld");

    blnSimulateOverload = ini.getPropertyBoolean(SECTION, "simulate_overload", false);
    blnKeepAlive = ini.getPropertyBoolean(SECTION, "keep_alive", true);
    blnResolveNames = ini.getPropertyBoolean(SECTION, "resolve_names", true);

    SECTION = "LRWP CONNECTOR";
    blnLRWP_allowed = ini.getPropertyBoolean(SECTION, "lrwp_allowed", true);
    strLRWP_listen_ip = ini.getPropertyString(SECTION, "lrwp_listen_ip", "*");
    intLRWP_listen_port = ini.getPropertyInt(SECTION, "lrwp_listen_port", 81);
    // Configured in seconds and kept in milliseconds: the default 15 becomes 15000.
    lngLRWP_client_timeout = ini.getPropertyLong(SECTION, "lrwp_client_timeout", 15) * 1000;
    
    SECTION = "SERVLETS";
    blnUseServlets = ini.getPropertyBoolean(SECTION, "use_servlets", true);
    strSrvlSessionManager = ini.getPropertyString(SECTION, "sessionmanager",
                                                          "net.welvora.httpd.servlet.MemorySessionManager");
    // Minutes to milliseconds: the default 60 becomes 3600000, and the 120 on the next line
    // becomes 7200000.
    lngSrvlSessionTimeout = ini.getPropertyLong(SECTION, "sessiontimeout", 60) * 60 * 1000;
    lngSrvlSessionCleanupCycle = ini.getPropertyLong(SECTION, "sessioncleanupcycle", 120) * 60 * 1000;
    strSrvlSessionDirectory = ini.getPropertyString(SECTION, "sessiondirectory", "session");
    strSrvlSessionID = ini.getPropertyString(SECTION, "sessionid", "sessid");

    SECTION = "MISC";
    // Seconds to milliseconds in int arithmetic: the default 2 becomes 2000. Values above 2147483
    // exceed the int range.
    intSemaphoreCheck = ini.getPropertyInt(SECTION, "semaphorecheck", 2) * 1000;
    strTimeZone = ini.getPropertyString(SECTION, "timezone", "");
    // The 60L operand makes this long arithmetic, so large minute counts do not overflow: the
    // default 15 becomes 900000. The same holds for status_dump, whose default 0 stays 0.
    lngCheckpointSave = ini.getPropertyInt(SECTION, "checkpoint_save", 15) * 60L * 1000L;
    strServerCheckpointDir = ini.getPropertyString(SECTION, "server_checkpoint_dir", "statistics");
    lngStatusDump = ini.getPropertyInt(SECTION, "status_dump", 0) * 60L * 1000L;
    strStatusExportFile = ini.getPropertyString(SECTION, "status_export_file", "status.dump");
    strStatusExportTo = ini.getPropertyString(SECTION, "status_export_to", "");
    strStatusExportSubject = ini.getPropertyString(SECTION, "status_export_subject", "");
    blnDebug = ini.getPropertyBoolean(SECTION, "debug", false);

    SECTION = "LOGGING";
    strLogFile_Path = ini.getPropertyString(SECTION, "logfile_path", "logfiles");
    strLogFile_Praefix = ini.getPropertyString(SECTION, "logfile_praefix",   "");
    strLogFile_Suffix = ini.getPropertyString(SECTION, "logfile_suffix",   "");
    strLogFile_Options = ini.getPropertyString(SECTION, "logfile_options", "#!?DMAR");
    strLogScrn_Options = ini.getPropertyString(SECTION, "logscrn_options", "#!?DMAR");
    strLogFile_DateFormat = ini.getPropertyString(SECTION, "logfile_dateformat", "dd.MM.yyyy");
    strLogFile_TimeFormat = ini.getPropertyString(SECTION, "logfile_timeformat", "HH:mm:ss");
    strLogFile_Yesterday = ini.getPropertyString(SECTION, "logfile_yesterday", "");
    intLogFile_Keep = ini.getPropertyInt(SECTION, "logfile_keep", 0);

    SECTION = "MODULES";
    strModules = ini.getPropertiesString(SECTION, "load_mod", new String[0]);

    // An empty entry keeps the JVM default zone. Otherwise the zone is set process-wide, and
    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
    if (strTimeZone.length() != 0)
    {
      TimeZone tz = TimeZone.getTimeZone(strTimeZone);
      TimeZone.setDefault(tz);
    }

    // The ini is written only when it could not be loaded and file mode is active. With
    // AMODE_NOFILE nothing is ever saved.
    if (!ini.hasLoaded() && (AMODE & AMODE_NOFILE) == 0)
      ini.save();
  }

  /**
   * As reloading the config might throw away important data (like a changed software version
   * number) we check for this. You might want to remove this at a later time.
   * 
   * @return  true if the configuration has been modified - this is typically because of a missing
   *          entry which has been added with a default configuration value
   */
  public static final boolean isModified()
  {
    // False before the first getConfig call and after dispose().
    if (ini == null) return(false);
    return(ini.isModified());
  }

  /**
   * @return    true if operating in "ini in memory" mode
   */
  public static final boolean mode_nofile()
  {
    // Bit test against the boot mode flags. The other mode_* methods work the same way, each with
    // its own bit.
    if ((AMODE & AMODE_NOFILE) == 0) return(false);
    return(true);
  }

  /**
   * @return    true if main logging has been disabled
   */
  public static final boolean mode_nomainlog()
  {
    if ((AMODE & AMODE_NOMAINLOG) == 0) return(false);
    return(true);
  }

  /**
   * @return    true if watchdog timer is disabled
   */
  public static final boolean mode_nowatchdog()
  {
    if ((AMODE & AMODE_NOWATCHDOG) == 0) return(false);
    return(true);
  }

  /**
   * @return    true if VHOST logging has been disabled
   */
  public static final boolean mode_novhostlog()
  {
    if ((AMODE & AMODE_NOVHOSTLOG) == 0) return(false);
    return(true);
  }
}

// EOF
