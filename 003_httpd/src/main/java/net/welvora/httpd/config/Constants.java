package net.welvora.httpd.config;

/**
 * Contains the default constants used within different places of the software including
 * application mode flags, well, version numbers along with some other stuff. This constants
 * will be referenced by the core classes and also some of their worker threads.
 * 
 */
public interface Constants
{ 
  /**
   * version and product name used everywhere
   */
  public static final String VERSION                        = "1.63";
  /**
   * product name and main constant referenced by a lot of places
   */
  public static final String PRODUCT_NAME                   = "WelvoRa::HTTPD";

  /**
   * configuration file name
   */
  public static final String CONFIGFILE                     = "zt_httpd.ini";


  // startup modes
  public static final long AMODE_NORMAL                     = 0;
  /**
   * Single-bit flags that combine with OR, so AMODE_NOMAINLOG | AMODE_NOFILE is 5. Configuration
   * tests each flag with a bitwise AND, so every new flag needs its own unused bit.
   */
  public static final long AMODE_NOMAINLOG                  = (1 << 0);
  public static final long AMODE_NOWATCHDOG                 = (1 << 1);
  /**
   * Also selects in-memory ini handling and the lookup of VHOST files as classpath resources
   * instead of in the file system.
   */
  public static final long AMODE_NOFILE                     = (1 << 2);
  public static final long AMODE_NOVHOSTLOG                 = (1 << 3);


  /**
   * copyright notice
   */
  public static final String COPYRIGHT                      = "(C) 2003-2006 Example Systems GmbH" +
                                                              System.getProperty("line.separator") +
                                                              "Samplestreet 1, D-00000 Sampletown" +
                                                              System.getProperty("line.separator") +
                                                              "E-Mail: contact@vendor.example";

  /**
   * line terminator used by the HTTP protocol
   */
  public static final String CRLF                           = "\r\n";

  // following constants might be set and/or accessed using the context
  public static final String ATTR_NAMESPACE                 = "net.welvora.httpd.";

  /**
   * VHost_Configuration writes the first four of these keys as literal strings under
   * ATTR_NAMESPACE, so a value changed here must be changed there too.
   */
  public static final String ATTR_CONFIGDIR                 = "configdir";
  public static final String ATTR_HTDOCS                    = "htdocs";
  public static final String ATTR_ZT_ROOT                   = "zt_root";
  public static final String ATTR_TEMPFILES                 = "tempfiles";
  public static final String ATTR_IS_SSI_REQUEST            = "is_ssi_request";
}

// EOF
