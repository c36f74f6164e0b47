/*
 * Holds one class path element: its path, whether it opened as a zip or jar archive, and an
 * optional open ZipFile that resource lookups reuse.
 */
package de.norvania.classloader;

import java.util.zip.ZipFile;

public class ClassPathEntry
{
    public String strPath;

    public boolean blnIsArchive = false;

    public ZipFile zf = null;

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[Path:").append(strPath);
        sb.append(",Archive:");
        sb.append(String.valueOf(blnIsArchive));
        sb.append("]");

        return sb.toString();
    }
}
