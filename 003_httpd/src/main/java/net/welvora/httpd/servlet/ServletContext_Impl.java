package net.welvora.httpd.servlet;

import de.norvania.classloader.ExtendedClassLoader;
import de.norvania.io.ExtendedBufferedOutputStream;
import de.norvania.util.Application;
import de.norvania.util.ByteString;
import de.norvania.util.HelperFilter;
import de.norvania.util.HelperPath;
import de.norvania.util.IniManager;
import de.norvania.util.LogContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.HttpIniManager;

/**
 * This class implements a servlet context like defined in the Servlet
 * specification (v2.3).
 **/
public class ServletContext_Impl
    extends	    Application
    implements	    ServletContext			// Class java.servlet.ServletContext
    {

    /**
     * Global configuration object that belongs to the current HTTPD instance
     * you should not not change this object.
     **/
    private	    Configuration			cnfGlobal	    =	null;

    /**
     * Read-only configuration object for the current virtual host. You should
     * not change this object.
     **/
    private	    HttpIniManager			iniVHOST	    =	null;

    /**
     * Global log context that belongs to the current HTTPD instance and should
     * be used/can be used if you whish to log messages.
     **/
    private	    LogContext				logGlobal	    =	null;

    /**
     * Session manager.
     **/
    private	    SessionManager			smManager	    =	null;

    /**
     * Log context used by this servlet context.
     **/
    private	    LogContext				logLocal	    =	null;

    /**
     * Our classloader for this context.
     **/
    private	    ExtendedClassLoader			clsLoader	    =	null;

    /**
     * Context init params that can be obtained by getInitParameter() etc.
     **/
    private	    Hashtable				hshContextInitParams=	null;

    /**
     * Context attributes that can be obtained by getAttribute() etc.
     **/
    private	    Hashtable				hshContextAttribs=	null;

    private	    String				strConfigDir    =	null;
    private	    String				strHTDOCS	    =	null;
    private	    String				strTEMPFILES    =	null;
    private	    String				strZT_ROOT	    =	null;

    /**
     * All servlet definitions of this context. Each one holds its pool of
     * servlet instances together with a boolean array "blnBusy" that
     * indicates whether the particular instance is busy.
     */
    private	    LoadedServlet[]			msLoaded	    =	null;

    /**
     * Cached class reference of javax.servlet.SingleThreadModel, resolved on
     * first use.
     **/
    static	    Class				clsSingleThreadModel
						    =	null;

    /**
     * Constructor.
     **/
    public ServletContext_Impl( Configuration cnfGlobal, HttpIniManager iniVHOST, LogContext logGlobal, SessionManager smManager )
	{

	this.cnfGlobal = cnfGlobal;
	this.iniVHOST  = iniVHOST;
	this.logGlobal = logGlobal;
	this.smManager = smManager;
	init();
	}

    /**
     * Dispose the context, destroy loaded servlets, and free context
     * resources.
     **/
    public void dispose()
        {

        blnDisposed = true;

        // Destroy loaded servlets
        for ( int i = 0;  i < msLoaded.length;  i++ )
            {
            // The SSI definition holds no instances between calls, so its srvlMain is null here.
            if ( msLoaded[i].srvlMain != null )
                {
                for ( int j = 0;  j < msLoaded[i].srvlMain.length;  j++ )
                    {
                    // Errors are caught per instance, so one failing destroy() does not stop the
                    // remaining instances from being destroyed.
                    try
                        {
                        if ( msLoaded[i].srvlMain[j] != null )
                            msLoaded[i].srvlMain[j].destroy();
                        }
                    catch ( java.lang.Throwable t )
                        {
		        if ( logLocal != null )
		            logLocal.write( "? Error during destroy of " + msLoaded[i].strServletName, t );
                        }
                    }
                }
            }

        // Free classloader
        if ( clsLoader != null )
            {
            // Disposed only after every servlet is destroyed, since their classes came from this
            // loader. Setting it to null makes a repeated dispose() skip this step.
            clsLoader.dispose();
            clsLoader = null;
            }
        }

    /**
     * Returns the servlet container attribute with the given name, or null
     * if there is no attribute by that name.
     *
     * @param	strName			Attribute name
     *
     * @return	An object containing the value of the attribute, or null if
     *		the attribute does not exist.
     **/
    public Object getAttribute( String strName )
        {

	// Hashtable rejects a null key, so a null name throws NullPointerException.
	return hshContextAttribs.get( strName );
	}

    /**
     * Returns the names of all context attributes.
     *
     * @return	An enumeration of attribute names.
     **/
    public Enumeration getAttributeNames()
	{

	return hshContextAttribs.keys();
	}

    /**
     * Not supported.
     *
     * @param	strName			String specifying the context path of
     *		 			another web application in the container.
     *
     * @return	Always null.
     **/
    public ServletContext getContext( String strName )
        {

        return null;
        }

    /**
     * Returns a String containing the value of the named context-wide
     * initialization parameter, or null if the parameter does not exist.
     *
     * @param	strKey			Key whose value is requested
     *
     * @return	Initialization parameter, or null if none exist.
     **/
    public String getInitParameter( String strKey )
        {

	// The cast holds because load_merge_ini only stores String values.
	return (String) hshContextInitParams.get( strKey );
	}

    /**
     * Returns the names of the context's initialization parameters as an
     * Enumeration of String objects, or an empty Enumeration if the context
     * has no initialization parameters.
     *
     * @return	An empty enumeration if none exist, otherwise the init
     *		parameters.
     **/
    public Enumeration getInitParameterNames()
	{

	return hshContextInitParams.keys();
	}

    /**
     * Returns the major version of the Java servlet API that this servlet
     * container supports.
     *
     * @return	2
     **/
    public int getMajorVersion()
	{

	return 2;
	}

    /**
     * Returns the MIME type of the specified file as determined by the
     * virtual host configuration.
     *
     * @param	strFile			String specifying the name of a file
     *
     * @return	The MIME type of the specified file.
     **/
    public String getMimeType( String strFile )
	{

	return Helper.getMimeType( iniVHOST, strFile );
	}

    /**
     * Returns the minor version of the servlet API that this servlet
     * container supports.
     *
     * @return	3
     **/
    public int getMinorVersion()
	{

	return 3;
	}

    /**
     * Not supported.
     *
     * @param	strName			A String specifying the name of a servlet
     *		 			to wrap
     *
     * @return	Always null.
     **/
    public RequestDispatcher getNamedDispatcher( String strName )
        {

        return null;
        }

    /**
     * Returns a String containing the real path for a given virtual path,
     * resolved relative to the htdocs directory.
     *
     * @param	strFile			Path to be translated into a file
     *
     * @return	File path on server's file system corresponding to the
     *		specified virtual path.
     **/
    public String getRealPath( String strFile )
	{

	// The virtual path is joined to htdocs with a separator, so "/srv/www" and "/img/a.png" give
	// "/srv/www//img/a.png" before pathFixup is applied with the platform separator.
	return HelperPath.pathFixup( strHTDOCS + File.separator + strFile, File.separator );
	}

    /**
     * Not supported.
     *
     * @param	strPath			A String specifying the pathname to the
     *		 			resource
     *
     * @return	Always null.
     **/
    public RequestDispatcher getRequestDispatcher( String strPath )
        {

        return null;
        }

    /**
     * Returns a URL to the named resource as found by the context
     * classloader.
     *
     * @param	strName			Path identifying a resource
     *
     * @return	Resource URL, or null if none exists.
     **/
    public URL getResource( String strName )
	    throws	java.net.MalformedURLException
	{

	return clsLoader.getResource( strName );
	}

    /**
     * Returns the named resource as found by the context classloader as an
     * InputStream.
     *
     * @param	strName			Path identifying a resource
     *
     * @return	InputStream to read the resource, or null if none exists.
     **/
    public InputStream getResourceAsStream( String strName )
	{

	return clsLoader.getResourceAsStream( strName );
	}

    /**
     * Returns the paths of the files and directories (these end with "/")
     * directly below a directory of the htdocs.
     *
     * @param	strPath			Directory path, starting with "/"
     *
     * @return	Set of paths, or null if there is no such directory.
     **/
    public java.util.Set getResourcePaths( String strPath )
	{

	String[] strFiles = new File( getRealPath( strPath ) ).list();
	// File.list() returns null when the path is not a directory or cannot be read.
	if ( strFiles == null )
	    return null;
	java.util.Set set = new java.util.HashSet();
	// Example: "/img" holding a.png and a directory sub gives "/img/a.png" and "/img/sub/". The
	// set has no defined order.
	String strBase = strPath.endsWith( "/" ) ? strPath : strPath + "/";
	for ( int i = 0;  i < strFiles.length;  i++ )
	    set.add( strBase + strFiles[i] + ( new File( getRealPath( strBase + strFiles[i] ) ).isDirectory() ? "/" : "" ) );
	return set;
	}

    /**
     * Returns the name and version of the servlet container on which the
     * servlet is running.
     *
     * @return	String containing the servlet container name and version
     *		number.
     **/
    public String getServerInfo()
	{

	String strVersion = "1.63";
	return "WelvoRa::HTTPD " + strVersion;
	}

    /**
     * Returns a null reference.
     *
     * @param	strName			Name of servlet as specified in config file.
     *
     * @return	A null reference.
     **/
    public Servlet getServlet( String strName )
	    throws  ServletException
	{

	return null;
	}

    /**
     * Returns the context name.
     *
     * This method returns the first name of the server name list that is
     * defined in the appropriate virtual host description in the
     * configuration file (in the option "server_name").
     *
     * @return	The servlet context name
     **/
    public String getServletContextName()
        {

        String[] arrServerName = iniVHOST.getPropertiesString( "VHOST", "server_name", new String[0] );
        // Only the first server_name is used; "unnamed_context" is returned when none is
        // configured.
        if ( arrServerName.length == 0 )
            return "unnamed_context";
        return arrServerName[0];
        }

    /**
     * Returns an empty enumeration.
     *
     * @return	An empty enumeration.
     **/
    public Enumeration getServletNames()
	{

	return new Hashtable().keys();
	}

    /**
     * Returns an empty enumeration.
     *
     * @return	An empty enumeration.
     **/
    public Enumeration getServlets()
	{

	return new Hashtable().keys();
	}

    /**
     * Initalize the context (prepare everything).
     **/
    private void init()
        {

	final   String  SECTION	    = "SERVLETS";

        // Read needed stuff from config
        strConfigDir  = ( (IniManager) iniVHOST ).getPropertyString( "net.welvora.httpd.", "configdir"   );
	strHTDOCS     = ( (IniManager) iniVHOST ).getPropertyString( "net.welvora.httpd.", "htdocs"	 );
	strTEMPFILES  = ( (IniManager) iniVHOST ).getPropertyString( "net.welvora.httpd.", "tempfiles"  );
	strZT_ROOT    = ( (IniManager) iniVHOST ).getPropertyString( "net.welvora.httpd.", "zt_root"    );

        // Define context attribs
        hshContextAttribs	=   new Hashtable();

        // Set some attribs
        setAttribute( "configdir", strConfigDir );
        setAttribute( "htdocs",    strHTDOCS    );
        setAttribute( "tempfiles", strTEMPFILES );
        setAttribute( "zt_root",   strZT_ROOT   );

        // Initalize logging
        logLocal = logGlobal;

        // Create classloader
        logLocal.write( "D Initalizing classloader" );
        // Example: a classpath of "%HTDOCS%/lib" with htdocs "/srv/www" becomes
        // "/srv/www/lib;.;/srv/www" before the fixup. The current directory and htdocs are always
        // appended last.
        String strClassPath = ( (IniManager) iniVHOST ).getPropertyString( SECTION, "classpath", "" ) + ";.;" + strHTDOCS;
        strClassPath = HelperFilter.replaceMore( strClassPath, "%HTDOCS%",    strHTDOCS    );
        strClassPath = HelperFilter.replaceMore( strClassPath, "%CONFIGDIR%", strConfigDir );
        strClassPath = HelperPath.pathFixup( strClassPath, File.separator );
        clsLoader = new ExtendedClassLoader( strClassPath, "L", logLocal );
        logLocal.write( "# Classloader ready. Path: " + strClassPath );

        // Load context init params
        hshContextInitParams = new Hashtable();
        // Context init params come from the same SERVLETS section that holds the classpath.
        load_merge_ini( SECTION, hshContextInitParams );

        // Allocate servlet structure
        Vector v = new Vector( 5, 2 );

        // Get all servletdefinitions
        Enumeration e = ( (IniManager) iniVHOST ).getSections( true );
        while ( e.hasMoreElements() )
            {
            int pp;
            String strSection = (String) e.nextElement();
            // Section names are split at the first underscore. "Servlet_my_app" has the prefix
            // "Servlet", matched case-insensitively, and the servlet name "my_app". Sections
            // without an underscore are skipped.
            if ( ( pp = strSection.indexOf( "_" ) ) == -1 )
                continue;
            String strPrefix = strSection.substring( 0, pp );
            if ( ! strPrefix.equalsIgnoreCase( "servlet" ) )
                continue;
            logLocal.write( "# Found servlet definition [" + strSection + "]" );
            LoadedServlet ms	    = new LoadedServlet();
            ms.strSection	    = strSection;
            ms.strServletName	    = strSection.substring( pp + 1 );
            ms.strServletClass	    = ( (IniManager) iniVHOST ).getPropertyString( strSection, "class", "" );
            ms.strURLPart	    = ( (IniManager) iniVHOST ).getPropertyString( strSection, "urlpart", "" );
            // Only the exact, case-sensitive value "cookie", which is also the default, selects
            // cookies; any other value turns them off.
            ms.blnUseCookie	    = ( (IniManager) iniVHOST ).getPropertyString( strSection, "sessionid", "cookie" ).equals( "cookie" );
            ms.blnIsSSIServlet	    = ms.strServletName.equalsIgnoreCase( "ssi" );
            // The SSI definition gets no class at load time, because _execSSI supplies its class
            // name per call. So no class check and no pool are set up for it.
            if ( ms.blnIsSSIServlet )
                {
                // SSI is always treated as single threaded
                ms.blnSingleThreaded = true;

                // Session management is also always cookie based
                ms.blnUseCookie = true;
                }
            else
                {
                // Ok, we found now a servlet-definition, but is it a valid servlet definition?
                Class clsServlet = null;
                Class clsCandidate;
                try
                    {
                    // Any failure to load the class skips the whole definition, so it never
                    // appears in msLoaded.
                    clsServlet = clsLoader.loadClass( ms.strServletClass );
                    }
                catch ( java.lang.ClassNotFoundException ex )
                    {
                    logLocal.write( "? Class for servlet '" + ms.strServletClass + "' not found", ex );
                    continue;
                    }
                catch ( java.lang.NoClassDefFoundError ex )
                    {
                    logLocal.write( "? Class for servlet '" + ms.strServletClass + "' was compiled but not found", ex );
                    continue;
                    }
                catch ( java.lang.Throwable ex )
                    {
                    logLocal.write( "? Error during loadClass of '" + ms.strServletClass + "'", ex );
                    continue;
                    }
                clsCandidate = clsServlet;
                // The cache is static and shared by all contexts. Class.forName resolves through
                // the loader of this class, not clsLoader, so servlet classes must see the same
                // SingleThreadModel class for isAssignableFrom to match.
                if ( clsSingleThreadModel == null )
                    {
                    try
                        {
                        clsSingleThreadModel = Class.forName( "javax.servlet.SingleThreadModel" );
                        }
                    catch ( java.lang.ClassNotFoundException e1 )
                        {
                        // A missing servlet API becomes an Error that leaves init() and so the
                        // constructor.
                        throw new java.lang.NoClassDefFoundError( e1.getMessage() );
                        }
                    }
                // Only this flag depends on SingleThreadModel; the pool size below still comes
                // from poolsize alone.
                ms.blnSingleThreaded = clsSingleThreadModel.isAssignableFrom( clsCandidate );
                }

            // Load init params
            Hashtable hsh = new Hashtable();
            load_merge_ini( strSection, hsh );

            // Setup servlet config
            ms.srvlConfig = new ServletConfig_Impl( ms.strServletName, this, hsh );

            // Add to list of defined servlets
            v.addElement( ms );

            logLocal.write( "# Loaded servlet definition [" + strSection + "]" );
            }

        // Copy to our structure
        msLoaded = new LoadedServlet[ v.size() ];
        v.copyInto( msLoaded );

        for ( int i = 0;  i < msLoaded.length;  i++ )
            {
            if ( ! msLoaded[i].blnIsSSIServlet )
                {
                // Get pool size
                int intInstances = ( (IniManager) iniVHOST ).getPropertyInt( msLoaded[i].strSection, "poolsize", 1 );

                // poolsize defaults to 1. A value of 0 gives empty arrays, so every _execSRVL call
                // for this servlet runs out its retries. A negative value throws
                // NegativeArraySizeException out of init().
                msLoaded[i].srvlMain  = new Servlet[ intInstances ];
                msLoaded[i].blnBusy   = new boolean[ intInstances ];

                // Loaded needed servlet instances
                for ( int s = 0;  s < intInstances;  s++ )
                    {
                    msLoaded[i].srvlMain[s] = loadServlet( msLoaded[i].strServletClass, msLoaded[i].srvlConfig );
                    msLoaded[i].blnBusy[s]  = false;
                    // loadServlet logs its own failures and returns null, so only instances that
                    // were created are reported here.
                    if ( msLoaded[i].srvlMain[s] != null )
                        logLocal.write( "D Created instance for " + msLoaded[i].strServletName + " " + (s + 1) + "/" + intInstances );
                    }
                }
            }
        }

    /**
     * Loads a servlet instance. Don't forget to free the servlet yourself
     * when it's no longer needed by calling servlet.destroy().
     * 
     * @param	strServletClass		Servlet class name
     * @param	srvlConfig		ServletConfig instance for this servlet
     *
     * @return	The servlet reference, if successful, otherwise null.
     **/
    private Servlet loadServlet( String strServletClass, ServletConfig srvlConfig )
        {

        Servlet	    srvRun;
	Object	    objRun;
	Class	    clsSrv = null;

	// Get class reference
	try
	    {
	    clsSrv = clsLoader.loadClass( strServletClass );
	    objRun = null;
	    }
	catch ( java.lang.Throwable e )
	    {
	    logLocal.write( "? Error loading class " + strServletClass + ": " + e.toString() );
	    return null;
	    }

	// Instantiate servlet
	try
	    {
	    objRun = clsSrv.newInstance();
	    }
	catch ( java.lang.Throwable e )
	    {
	    logLocal.write( "? Error instantiating class " + strServletClass + ": " + e.toString() );
	    return null;
	    }

	// Check that this is a servlet
	if ( ! ( objRun instanceof Servlet ) )
	    {
	    logLocal.write( "? Class " + strServletClass + " is not a servlet" );
	    return null;
	    }

        srvRun = (Servlet) objRun;

	// Init the servlet
	try
	    {
	    srvRun.init( srvlConfig );
	    }
	catch ( java.lang.Throwable t )
	    {
	    logLocal.write( "? Error during init of " + strServletClass, t );
	    return null;
	    }

        // Return loaded servlet to user
        return srvRun;
        }

    /**
     * Loads the init params of a section and merges the keys of an optional
     * init_include file.
     */
    private void load_merge_ini( String strSection, Hashtable hsh )
	{

	// Ok, now do the init_param's
	String[] strParam = ( (IniManager) iniVHOST ).getPropertiesString( strSection, "init_param" );
	for ( int i = 0;  i < strParam.length;  i++ )
	    {
	    int pp;
	    // Each init_param is split at its first comma and both sides are trimmed: "title, My Page,
	    // v2" gives key "title" and value "My Page, v2". Entries without a comma are ignored.
	    if ( ( pp = strParam[i].indexOf( "," ) ) != -1 )
		hsh.put( strParam[i].substring( 0, pp ).trim(), strParam[i].substring( pp + 1 ).trim() );
	    }

	// Merge a externally included section defition
	String strInclude = ( (IniManager) iniVHOST ).getPropertyString( strSection, "init_include" );
	// An empty init_include means only the init_param entries are used.
	if ( strInclude.length() <= 0 )
	    return;

        // Open include section initfile
        IniManager ini = new IniManager( HelperPath.pathFixup( strConfigDir + File.separator + strInclude, File.separator ) );
	if ( ! ini.hasLoaded() )
	    {
	    logLocal.write( "? Cannot read init_include " + strInclude );
	    return;
	    }

	// Seek keys
	Enumeration e = ini.getKeys( "", false );
	while ( e.hasMoreElements() )
	    {
	    String strKey = (String) e.nextElement();
	    hsh.put( strKey, (String) ini.getPropertyString( "", strKey ) );
	    }
	}

    /**
     * Write the exception of the specified message to the server log file so
     * the administrator can be notified.
     *
     * @param	exception		The exception to be logged
     * @param	strMessage		String containing the message to be logged
     **/
    public void log( Exception exception, String strMessage )
	{

	// Write to logfile
	logLocal.write( "S " + strMessage, exception );
	}

    /**
     * Writes the specified message to a servlet log file, use the appropriate
     * information level of the used logging system.
     *
     * @param	strMessage		String containing the message to be logged
     **/
    public void log( String strMessage )
	{

	// Write to logfile
	logLocal.write( "S " + strMessage );
	}

    /**
     * Writes an explanatory message and a stack trace for a given Throwable
     * exception to the servlet log file, use the appropriate information
     * level of the used logging system.
     *
     * @param	strMessage		String containing the message to log
     * @param	throwable		Throwable error or exception
     **/
    public void log( String strMessage, Throwable throwable )
	{

	// Write to logfile
	logLocal.write( "S " + strMessage, throwable );
	}

    /**
     * Removes the attribute with the given name from the servlet context. After
     * removal, subsequent calls to ServletContext.getAttribute( name ) to
     * retrieve the attribute's value will return null.
     *
     * @param	strName			The name of the attribute to remove.
     **/
    public void removeAttribute( String strName )
	{

	hshContextAttribs.remove( strName );
	}

    /**
     * Binds an object to a given attribute name in this servlet context. If
     * the name specified is already used for an attribute, the old attribute
     * is replaced by the new one.
     *
     * @param	strName			String specifying the name of the attribute.
     * @param	obj			Object representing the attribute to be bound.
     **/
    public void setAttribute( String strName, Object obj )
	{
        
	// Hashtable accepts neither a null name nor a null value; either one throws
	// NullPointerException.
	hshContextAttribs.put( strName, obj );
	}

    //
    // WelvoRa::HTTPD specific implementation
    // ------------------------------------------
    //

    /**
     * Execute a servlet.
     *
     * @param	ms			Servlet to be executed
     * @param	reqHTTP			HTTP request data
     * @param	imd			Intermediate module data
     * @param	resHTTP			HTTP response data
     *
     * @return	true if the servlet was executed, false if no free servlet
     *		instance became available.
     **/
    public boolean _execSRVL( LoadedServlet ms, Http_Request reqHTTP, IntermediateModuleData imd, Http_Response resHTTP )
        {

        // Try to obtain free servlet
        int     intCountDown    = 20;
        int     intUsedInstance = -1;

        do
            {
            synchronized ( ms ) // test and set in one step: other instances look for a free servlet too
                {
                // The first free slot wins, so under light load the low-numbered instances are
                // reused most.
                for ( int i = 0;  i < ms.blnBusy.length;  i++ )
                    {
                    if ( ms.blnBusy[i] == false )
                        {
                        ms.blnBusy[i] = true;
                        intUsedInstance = i;
                        logLocal.write( "D Exec servlet " + ms.strServletName + " " + (i + 1) + "/" + ms.srvlMain.length );
                        break;
                        }
                    }
                }
            if ( intUsedInstance != -1 )
                break;
            // Post-decrement means the test passes on 20 down to 1 and gives up on 0. That is 21
            // scans with 20 pauses between them, about one second at 50 ms each, before the
            // request gets status 506.
            if ( intCountDown-- == 0 )
                {
                resHTTP.intStatusCode = 506;
                resHTTP.strStatusCode = "No free servlet instance available";
                return false;
                }
            try
                {
                synchronized( resHTTP )
                    {
                    // wait() needs the monitor of resHTTP, hence the synchronized block. It acts
                    // as a pause of up to 50 ms between scans, and an interrupt is swallowed so
                    // the retry loop goes on.
                    resHTTP.wait( 50 );
                    }
                }
            catch ( java.lang.Throwable t )
                {
                }
            }
        while ( intUsedInstance == -1 );

        // Initalize intermediate servlet data (except request attribute & session)
        IntermediateServletData reqdat = new IntermediateServletData();
        // Each call starts with an empty table of request attributes.
        reqdat.blnUseCookies	    =	ms.blnUseCookie;
        reqdat.hshRequestAttribs    =	new Hashtable();
	reqdat.imd		    =	imd;
	reqdat.reqHTTP		    =	reqHTTP;
	reqdat.resHTTP		    =	resHTTP;
        reqdat.session		    =	null;
        reqdat.srvlContext	    =	this;
	reqdat.cnfGlobal	    =	cnfGlobal;
	reqdat.iniVHOST		    =	iniVHOST;
	reqdat.logContextGlobal	    =	logGlobal;
	reqdat.logContextLocal	    =	logLocal;
	reqdat.smManager	    =	smManager;

        // Create & init request and response container
        HttpServletRequest_Impl     reqSRVL = new HttpServletRequest_Impl( reqdat );
        HttpServletResponse_Impl    resSRVL = new HttpServletResponse_Impl( reqdat, true );

        // Execute servlet
	try
            {
            ms.srvlMain[ intUsedInstance ].service( reqSRVL, resSRVL );
            }
	catch ( java.net.SocketException e )
	    {
	    // we get this on abrupt disconnect (thats okay)
	    }
        catch ( java.lang.Throwable t )
            {
            logLocal.write( "? Error during exec of " + ms.strServletClass, t );
            }

        logLocal.write( "D Left servlet " + ms.strServletName + " " + (intUsedInstance + 1) + "/" + ms.srvlMain.length );

        // Flush
        try
            {
            ((ServletResponse_Impl) resSRVL).flushBuffer();
            }
        catch ( java.lang.Throwable t )
            {
            }

        // Close output stream
        try
            {
            resHTTP.osResponse.close();
            }
        catch ( java.lang.Throwable t )
            {
            }

        // Release servlet instance
        synchronized ( ms )
            {
            // Released under the same lock that claimed the slot. Service, flush and close each
            // catch Throwable, so this line is reached after a failing servlet too and the slot
            // stays usable.
            ms.blnBusy[ intUsedInstance ] = false;
            }
        
        // Return to caller
        return true;
        }

    /**
     * Called once to make a one-time exec of a SSI servlet.
     *
     * This method is a WelvoRa::HTTPD specific extension.
     *
     * A fresh instance of the given servlet class is loaded into the SSI
     * servlet definition, executed with its output captured in memory, and
     * destroyed after the run.
     *
     * @param	strServletClass		Name of java class to instantiate. That
     *		 			means: The java classname and *NOT* the
     *		 			section name.
     * @param	hshReqAttribs		Request attributes as key/value pairs
     *		 			for this call.
     * @param	reqHTTP			HTTP request data
     * @param	imd			Intermediate module data
     * @param	resHTTP			HTTP response data
     * @param	bytstr			ByteString buffer that is filled with the
     *					servlet output when the call has finished.
     *
     * @return	false if no SSI servlet definition exists.
     **/
    public boolean _execSSI( String strServletClass, Hashtable hshReqAttribs, Http_Request reqHTTP, IntermediateModuleData imd, Http_Response resHTTP, ByteString bytstr )
        {

        int idx = -1;

        // Find SSI servlet index
        for ( int i = 0;  i < msLoaded.length;  i++ )
            {
            if ( msLoaded[i].blnIsSSIServlet )
                {
                idx = i;
                break;
                }
            }

        // Not found?
        if ( idx == -1 )
            return false;

        // Set servlet class to handle    
        synchronized ( msLoaded[idx] ) // the SSI definition is shared: run one SSI call at a time
            {
        // Each call overwrites the class name and the instance array of the shared SSI definition,
        // so everything from here until srvlMain is reset must stay inside this lock.
        msLoaded[idx].strServletClass = strServletClass;

        // Now load
        msLoaded[idx].srvlMain = new Servlet[] { loadServlet( msLoaded[idx].strServletClass, msLoaded[idx].srvlConfig ) };

        // Set SSI flag
        hshReqAttribs.put( "net.welvora.httpd.is_ssi_request", "true" );

        // Initalize intermediate servlet data (except request attribute & session)
        IntermediateServletData reqdat = new IntermediateServletData();
        reqdat.blnUseCookies	    =	msLoaded[idx].blnUseCookie;
        reqdat.hshRequestAttribs    =	hshReqAttribs;
	reqdat.imd		    =	imd;
	reqdat.reqHTTP		    =	reqHTTP;
	reqdat.resHTTP		    =	resHTTP;
        reqdat.session		    =	null;
        reqdat.srvlContext	    =	this;
	reqdat.cnfGlobal	    =	cnfGlobal;
	reqdat.iniVHOST		    =	iniVHOST;
	reqdat.logContextGlobal	    =	logGlobal;
	reqdat.logContextLocal	    =	logLocal;
	reqdat.smManager	    =	smManager;

	// Get current response handler and replace by memory buffer
	OutputStream osSave = resHTTP.osResponse;
	ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
	// Servlet output goes to an in-memory buffer instead of the client. The real stream is kept in
	// osSave and put back after the run.
	resHTTP.osResponse = new ExtendedBufferedOutputStream( baos, cnfGlobal.intStreamBufferSize );

        // Create & init request and response container
        HttpServletRequest_Impl     reqSRVL = new HttpServletRequest_Impl( reqdat );
        HttpServletResponse_Impl    resSRVL = new HttpServletResponse_Impl( reqdat, false );

        // Execute servlet
        try
            {
            msLoaded[idx].srvlMain[0].service( reqSRVL, resSRVL );
            }
        catch ( java.lang.Throwable t )
            {
            logLocal.write( "? Error during exec of " + strServletClass, t );
            }

        // Flush
        try
            {
            ((ServletResponse_Impl) resSRVL).flushBuffer();
            }
        catch ( java.lang.Throwable t )
            {
	    log( "? Error during flush", t );
            }

        // Close
        try
            {
            // The wrapper is closed before baos is read below, so output still held in its buffer
            // can reach baos first.
            resHTTP.osResponse.close();
            }
        catch ( java.lang.Throwable t )
            {
	    log( "? Error during close", t );
            }

	// Retrieve filled buffer and re-set real handler
	bytstr.append( baos.toString() );
	// Every step above catches its own errors, so the real stream is restored on each path through
	// this block.
	resHTTP.osResponse = osSave;

        // Destroy servlet
        if ( msLoaded[idx].srvlMain[0] != null )
            msLoaded[idx].srvlMain[0].destroy();
        // A null srvlMain makes dispose() skip the SSI definition, and the next call starts from a
        // fresh instance.
        msLoaded[idx].srvlMain = null;
            }

        // Work successfully done
        return true;

        }

    /**
     * Return a list of all servlets that might be directly executed from here
     * (using this context). The listed servlet definitions are shared, so you
     * should not modify them.
     *
     * Servlet definitions from the master context are included if one exists.
     *
     * @return	A list of all servlets.
     **/
    public LoadedServlet[] _getReachableServlets()
        {

        LoadedServlet[] ms = null;

        Vector v = new Vector( msLoaded.length * 2 );

        // Add each non-ssi servlet of current context
        for ( int i = 0;  i < msLoaded.length;  i++ )
            {
            // SSI definitions are left out; they have no pool and are run through _execSSI.
            if ( ! msLoaded[i].blnIsSSIServlet )
                v.addElement( msLoaded[i] );
            }

        // Add all servlet objects from masterContext
        HttpIniManager iniMaster = iniVHOST.getIniMaster();
        if ( iniMaster != null )
            {
            // The master's own call recurses into its master as well. Entries of this context come
            // before those of the master.
            ms = iniVHOST.getIniMaster().getServletContext()._getReachableServlets();
            for ( int i = 0;  i < ms.length;  i++ )
                v.addElement( ms[i] );
            }

        // Build return array
        ms = new LoadedServlet[ v.size() ];
        v.copyInto( ms );

        // Return to caller
        return ms;

        }

    }
