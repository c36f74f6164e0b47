/*
 * Loads classes and resources from a semicolon-separated list of directories and zip or jar
 * archives, with the system loader as fallback for classes. init0 parses the list into
 * ClassPathEntry objects, marks each readable file that opens as a zip as an archive, and creates
 * the class cache. loadClass checks that cache, then each entry in order, then findSystemClass,
 * defining bytes it finds itself through loadFromStream. Resource lookups try the system class
 * path first, then an optional extra directory placed at the front of a copy of the entry list,
 * then the entries. dispose closes archives kept open by getResourceAsStream and drops both
 * collections, so the loader must not be used afterwards.
 */
package de.norvania.classloader;

import de.norvania.util.ByteString;
import de.norvania.util.LogContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ExtendedClassLoader extends ClassLoader
{
    /**
     * Entries are split on ';' on every platform, not on File.pathSeparator.
     */
    private static final String CLASSPATH_SEPARATOR = ";";

    /**
     * Ordered ClassPathEntry list; the first entry that holds a class or resource wins.
     */
    private Vector vecClassPath = null;

    /**
     * Maps class names to the Class already returned, so a repeated request doesn't define the
     * same class a second time.
     */
    private Hashtable hshClassCache = null;

    private LogContext log = null;

    private String strLogPrefix = "";

    /*
     * Constructor with logging
     */
    public ExtendedClassLoader(String strClassPath, String strLogPrefix, LogContext log)
    {
        this.log = log;
        this.strLogPrefix = strLogPrefix;
        init0(strClassPath);
    }

    /*
     * Returns a copy of the class path vector with the additional path prepended
     */
    private Vector appendClassPath(String strAddClassPath)
    {
        // The clone keeps the loader's own list unchanged, so the extra directory only affects
        // this lookup; an empty string adds nothing. The clone is shallow, so its entries are the
        // loader's own objects.
        Vector v = (Vector)vecClassPath.clone();

        if (strAddClassPath.length() > 0)
        {
            String str = platformPath(strAddClassPath);

            if (!str.endsWith(File.separator))
            {
                str = str + File.separator;
            }

            ClassPathEntry cp = new ClassPathEntry();
            cp.strPath = str;
            cp.blnIsArchive = false;
            v.insertElementAt(cp, 0);
        }

        return v;
    }

    /**
     * True only for names loadClass has already returned, system classes included, since those are
     * cached too.
     */
    public boolean classLoaded(String strClass)
    {
        return hshClassCache.containsKey(strClass);
    }

    /*
     * Quietly closes streams, readers, writers and zip files
     */
    private void close(Object obj)
    {
        // A null argument matches no branch and does nothing, so callers can pass streams that
        // were never opened.
        try
        {
            if (obj instanceof InputStream)
            {
                ((InputStream)obj).close();
                return;
            }

            if (obj instanceof OutputStream)
            {
                ((OutputStream)obj).close();
                return;
            }

            if (obj instanceof Writer)
            {
                ((Writer)obj).close();
                return;
            }

            if (obj instanceof Reader)
            {
                ((Reader)obj).close();
                return;
            }

            if (obj instanceof ZipFile)
            {
                ((ZipFile)obj).close();
                return;
            }
        }
        catch (IOException e)
        {}
    }

    /**
     * Closing a cached ZipFile also ends any resource streams already handed out from it.
     */
    public void dispose()
    {
        log("Disposing Classloader");

        if (vecClassPath != null)
        {
            for (int i = 0; i < vecClassPath.size(); i++)
            {
                ClassPathEntry cp = (ClassPathEntry)vecClassPath.elementAt(i);
                if (cp.zf != null)
                {
                    close(cp.zf);
                }
            }
            vecClassPath.removeAllElements();
            vecClassPath = null;
        }
        if (hshClassCache != null)
        {
            hshClassCache.clear();
            hshClassCache = null;
        }
    }

    /**
     * Returns the path with a trailing separator if it is a directory, otherwise tries its parent
     * once. Example: for 'lib/a.jar', 'lib/' is returned if lib is a directory and '' if not; a
     * bare name like 'a.jar' returns '' without checks. null comes back only when the parent is no
     * directory and still contains a separator, as with 'x/y/a.jar'.
     */
    private String getDirectory(String strDir)
    {
        if (strDir.length() == 0)
        {
            return strDir;
        }
        String strFile = strDir.replace('\\', File.separatorChar);
        strFile = strFile.replace('/', File.separatorChar);
        File f = null;
        for (int i = 0; i < 2; i++)
        {
            if (!strFile.endsWith(File.separator))
            {
                strFile = strFile + File.separator;
            }
            f = new File(strFile);
            if (f.isDirectory())
            {
                return strFile;
            }
            strFile = strFile.substring(0, strFile.length() - 1);
            int pp = strFile.lastIndexOf(File.separator);
            if (pp == -1)
            {
                return "";
            }
            strFile = strFile.substring(0, pp);
        }
        return null;
    }

    public URL getResource(String strFile)
    {
        return getResource(strFile, "");
    }

    public URL getResource(String strResource, String strAddClassPath)
    {
        String strFile = platformPath(strResource);

        /*
         * Trim prefixed "/"
         */
        if (strFile.startsWith(File.separator))
        {
            // Names are looked up relative to each root, so one leading separator is removed; a
            // name that starts with two keeps the second.
            strFile = strFile.substring(1);
        }

        URL url = null;

        /*
         * First: system path files
         */
        url = ClassLoader.getSystemResource(strFile);

        /*
         * Resource file found in system classpath
         */
        if (url != null)
        {
            return url;
        }

        Vector v = appendClassPath(strAddClassPath);

        /*
         * Container's own class path, second set
         */
        for (int i = 0; i < v.size(); i++)
        {
            ClassPathEntry cp = (ClassPathEntry)v.elementAt(i);
            if (cp.blnIsArchive)
            {
                ZipFile zf = null;
                try
                {
                    // Unlike getResourceAsStream, this opens and closes the archive for each
                    // lookup and ignores cp.zf; unreadable archives are skipped without logging.
                    zf = new ZipFile(new File(cp.strPath));
                    // Access ZIP file using ZIP entry
                    ZipEntry ze = zf.getEntry(strFile.replace(File.separatorChar, '/'));
                    if (ze != null)
                    {
                        // Example: archive /lib/a.jar and 'img/x.png' give
                        // jar:file:/lib/a.jar!/img/x.png; entry names always use '/'.
                        url = new URL("jar:file:" + cp.strPath + "!/" + strFile.replace(File.separatorChar, '/'));
                    }
                }
                catch (ZipException e)
                {}
                catch (MalformedURLException e)
                {
                    log("Bad URL", e);
                }
                catch (IOException e)
                {}
                finally
                {
                    close(zf);
                }
            }
            else
            {
                try
                {
                    File fl = new File(cp.strPath, strFile);
                    if (fl.exists())
                    {
                        // Only existence is checked, so a directory of that name also matches.
                        url = new URL("file:" + fl.getPath());
                    }
                }
                catch (MalformedURLException e)
                {
                    log("Bad URL", e);
                }
            }
            // The first entry that yields a URL ends the search; later entries aren't opened.
            if (url != null)
            {
                break;
            }
        }
        return url;
    }

    public InputStream getResourceAsStream(String strFile)
    {
        return getResourceAsStream(strFile, "");
    }

    public InputStream getResourceAsStream(String strResource, String strAddClassPath)
    {
        String strFile = platformPath(strResource);

        /*
         * Trim prefixed "/"
         */
        if (strFile.startsWith(File.separator))
        {
            strFile = strFile.substring(1);
        }

        InputStream in = null;

        /*
         * First: system path files
         */
        in = ClassLoader.getSystemResourceAsStream(strFile);

        /*
         * Resource file found in system classpath
         */
        if (in != null)
        {
            return in;
        }

        Vector v = appendClassPath(strAddClassPath);

        /*
         * Container's own class path, second set
         */
        for (int i = 0; i < v.size(); i++)
        {
            ClassPathEntry cp = (ClassPathEntry)v.elementAt(i);
            if (cp.blnIsArchive)
            {
                ZipFile zf = null;
                try
                {
                    // Because the list holds the loader's own entries, storing the ZipFile in cp
                    // keeps it open for later lookups until dispose closes it.
                    zf = (cp.zf != null) ? cp.zf : new ZipFile(new File(cp.strPath));
                    cp.zf = zf;
                    // Access ZIP file using ZIP entry
                    ZipEntry ze = zf.getEntry(strFile.replace(File.separatorChar, '/'));
                    if (ze != null)
                    {
                        in = zf.getInputStream(ze);
                    }
                }
                catch (Exception e)
                {
                    // On any failure the archive is closed and uncached so a later lookup reopens
                    // it, and the search moves on to the next entry.
                    close(in);
                    close(zf);
                    cp.zf = null;
                }
            }
            else
            {
                try
                {
                    in = new FileInputStream(new File(cp.strPath, strFile));
                }
                catch (IOException e)
                {
                    // A missing file throws FileNotFoundException, caught here, so in stays null
                    // and the next entry is tried.
                    close(in);
                }
            }
            if (in != null)
            {
                break;
            }
        }
        return in;
    }

    private void init0(String strClassPath)
    {
        if (!strClassPath.endsWith(CLASSPATH_SEPARATOR))
        {
            strClassPath = strClassPath + CLASSPATH_SEPARATOR;
        }

        /*
         * Parse classpath entries, ignore invalid ones
         */
        vecClassPath = new Vector(1, 1);
        // StringTokenizer skips empty tokens, so ';;' or an empty class path produces no entries
        // and leads to the '.' default below.
        StringTokenizer strt = new StringTokenizer(strClassPath, CLASSPATH_SEPARATOR);

        while (strt.hasMoreTokens())
        {
            ClassPathEntry cpe = new ClassPathEntry();
            String strFile = strt.nextToken();
            // getDirectory serves only as a filter; the entry keeps the original token, so an
            // archive path stays a file path.
            String strDir = getDirectory(strFile);
            if (strDir == null)
            {
                log("Classpath " + strFile + " isn't a valid directory or file, ignored");
                continue;
            }
            cpe.strPath = strFile;
            cpe.blnIsArchive = false;
            vecClassPath.addElement(cpe);
        }

        /*
         * If no classpath -> working directory
         */
        if (vecClassPath.size() == 0)
        {
            ClassPathEntry cpe = new ClassPathEntry();
            cpe.strPath = ".";
            cpe.blnIsArchive = false;
            vecClassPath.addElement(cpe);
        }

        /*
         * detect existence and zip content
         */

        for (int i = 0; i < vecClassPath.size(); i++)
        {
            ClassPathEntry cpe = (ClassPathEntry)vecClassPath.elementAt(i);
            File f = new File(cpe.strPath);

            // Entries that are missing or unreadable are logged but stay in the list as directory
            // entries, where lookups simply find nothing.
            if (!f.exists())
            {
                log(f.getPath() + " is not a valid file/directory");
            }
            else if (!f.canRead())
            {
                if (log != null)
                {
                    // Written without strLogPrefix, unlike messages sent through the log helpers.
                    log.write("? " + f.getPath() + " is not readable");
                }
            }
            else
            {
                /*
                 * try to open file as ZIP/JAR, failure -> directory class path
                 */
                if (f.isFile())
                {
                    try
                    {
                        // The archive is opened only to test its format and closed at once; any
                        // Throwable leaves the entry marked as a directory.
                        ZipFile zf = new ZipFile(f);
                        zf.close();
                        cpe.blnIsArchive = true;
                    }
                    catch (Throwable e)
                    {
                        cpe.blnIsArchive = false;
                    }
                }

                log("Added " + cpe.toString() + " to container classpath");
            }
        }

        /*
         * create class cache
         */
        hshClassCache = new Hashtable();
    }

    /**
     * Lookup order is cache, class path entries, then system loader, so a class found in an entry
     * is defined by this loader even when the system class path has one of the same name.
     */
    protected Class loadClass(String strClass, boolean blnResolve)
        throws ClassNotFoundException
    {
        /*
         * cache management
         */
        Class cls = (Class)hshClassCache.get(strClass);

        if (cls != null)
        {
            log("Loaded " + strClass + " from cache");
        }

        /*
         * load container intern classes
         */
        if (cls == null)
        {
            // Entries are searched in list order, and archives are reopened for every class.
            for (int i = 0; i < vecClassPath.size(); i++)
            {
                ClassPathEntry cp = (ClassPathEntry)vecClassPath.elementAt(i);
                if (cp.blnIsArchive)
                {
                    cls = loadFromZip(strClass, cp.strPath);
                }
                else
                {
                    cls = loadFromFile(strClass, cp.strPath);
                }
                if (cls != null)
                {
                    log("Loaded " + strClass + " from containerpath");
                    break;
                }
            }
        }

        /*
         * try native (system) loader
         */
        if (cls == null)
        {
            try
            {
                // Any Throwable, such as ClassNotFoundException or a linkage error, counts as not
                // found.
                cls = findSystemClass(strClass);
            }
            catch (Throwable e)
            {
                cls = null;
            }
            if (cls != null)
            {
                log("Loaded " + strClass + " from systempath");
            }
        }

        /*
         * nothing found
         */
        if (cls == null)
        {
            hshClassCache.remove(strClass);
            log("Cannot find class " + strClass);
            throw new ClassNotFoundException(strClass);
        }

        /*
         * we have a class
         */
        if (blnResolve)
        {
            // Resolution happens after the cache lookup, so cached classes are resolved again
            // whenever blnResolve is true.
            resolveClass(cls);
        }
        // Every successful result is cached, system classes included, and classLoaded reports
        // exactly these names.
        hshClassCache.put(strClass, cls);

        return cls;
    }

    private Class loadFromFile(String strClass, String strPath)
    {
        /*
         * precomplete class path
         */
        String strFile = strClass.replace('.', File.separatorChar);
        // Example on a '/' platform: 'a.b.C' becomes a/b/C.class, resolved under the entry's path.
        strFile = strFile + ".class";

        /*
         * remove leading characters that can't start a Java identifier
         */
        while (!Character.isJavaIdentifierStart(strFile.charAt(0)))
        {
            strFile = strFile.substring(1);
        }

        InputStream in = null;
        Class cls = null;

        /*
         * class found?
         */
        try
        {
            in = new FileInputStream(new File(strPath, strFile));
            // Any IOException, including a missing file, leaves cls null so loadClass tries the
            // next entry; the stream is closed either way.
            cls = loadFromStream(strClass, in);
        }
        catch (IOException e)
        {}
        finally
        {
            close(in);
        }
        return cls;
    }

    private Class loadFromStream(String strClass, InputStream in)
    {
        // Collects the whole class file by reading 512 bytes at a time into a ByteString created
        // with a capacity of 8192.
        ByteString bs = new ByteString(8192);
        byte[] buffer = new byte[512];
        int i = -1;

        /*
         * read bytes
         */
        try
        {
            while ((i = in.read(buffer)) != -1)
            {
                bs.append(buffer, 0, i);
            }
        }
        catch (IOException e)
        {
            // A read error or an empty stream returns null, which callers treat as not found.
            return null;
        }
        if (bs.getLength() == 0)
        {
            return null;
        }

        // Only the first getLength() bytes of the internal array are class data; defineClass
        // errors such as a malformed or misnamed class propagate out of loadClass.
        return defineClass(strClass, bs.getInternalByteArray(), 0, bs.getLength());
    }

    private Class loadFromZip(String strClass, String strArchive)
    {
        /*
         * precomplete class path inside archive
         */
        String strFile = strClass.replace('.', '/');
        // Zip entry names always use '/', independent of the platform separator.
        strFile = strFile + ".class";

        ZipFile zf = null;
        InputStream in = null;
        Class cls = null;

        try
        {
            // The archive is opened and closed for each class, so a ZipFile cached in the entry is
            // not used here.
            zf = new ZipFile(new File(strArchive));

            /*
             * Detect entry
             */
            ZipEntry ze = zf.getEntry(strFile);

            /*
             * If found -> load class to VM with the help of stream loader
             */
            if (ze != null)
            {
                in = zf.getInputStream(ze);
                cls = loadFromStream(strClass, in);
            }
        }
        catch (ZipException e)
        {}
        catch (IOException e)
        {}
        finally
        {
            // The entry stream is closed before the ZipFile it came from.
            close(in);
            close(zf);
        }
        return cls;
    }

    private void log(String strMessage)
    {
        if (log == null)
        {
            return;
        }

        // Messages get the prefix and a space; with no LogContext set, nothing is logged.
        log.write(strLogPrefix + " " + strMessage);
    }

    private void log(String strMessage, Throwable t)
    {
        if (log == null)
        {
            return;
        }

        log.write(strLogPrefix + " " + strMessage, t);
    }

    private String platformPath(String strPath)
    {
        if (strPath == null)
        {
            return null;
        }

        // Turns both '\\' and '/' into the local separator, so either style works in class paths
        // and resource names; null is returned unchanged.
        String strResult = strPath.replace('\\', File.separatorChar);
        strResult = strResult.replace('/', File.separatorChar);
        return strResult;
    }

    public void setLogContext(LogContext log)
    {
        // May be replaced or set to null at any time, since both log helpers check for null before
        // writing.
        this.log = log;
    }
}
