/*
 * Static helpers that close, flush, commit or roll back I/O and JDBC resources, turning any thrown
 * Throwable into a false result or a silent return instead of an exception. They also keep a
 * shared static table of file names used as advisory locks: fileLock and fileUnlock change it
 * under the table's monitor, and filesLocked reads its keys.
 */
package de.norvania.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
	<b>HelperIO</b>
	<br>UTIL library<br>
	Collection of functions for I/O interface support.

**/

public class HelperIO
{
	private static final Object objLock = new Object();

	/**
	 * Keys are the locked file names and every value is the placeholder "0", so only the presence
	 * of a key matters.
	 */
	private static Hashtable hshLockedFiles = new Hashtable();

	// Hidden constructor
	private HelperIO()
	{
	}

	// PUBLIC

	// closes a opened file/connection
	public static final boolean close(Object obj)
	{
		if (obj == null)
			return true;

		try
		{
			// The type checks run in order, and the first type the object matches is the one
			// closed before returning true.
			if (obj instanceof RandomAccessFile)
			{
				((RandomAccessFile)obj).close();
				return true;
			}

			if (obj instanceof InputStream)
			{
				((InputStream)obj).close();
				return true;
			}

			if (obj instanceof OutputStream)
			{
				((OutputStream)obj).close();
				return true;
			}

			if (obj instanceof Writer)
			{
				((Writer)obj).close();
				return true;
			}

			if (obj instanceof Reader)
			{
				((Reader)obj).close();
				return true;
			}

			if (obj instanceof ServerSocket)
			{
				((ServerSocket)obj).close();
				return true;
			}

			if (obj instanceof Socket)
			{
				((Socket)obj).close();
				return true;
			}

			if (obj instanceof Connection)
			{
				((Connection)obj).close();
				return true;
			}

			if (obj instanceof Statement)
			{
				((Statement)obj).close();
				return true;
			}

			if (obj instanceof PreparedStatement)
			{
				((PreparedStatement)obj).close();
				return true;
			}

			if (obj instanceof ResultSet)
			{
				((ResultSet)obj).close();
				return true;
			}
		}
		catch (Throwable t)
		{
		}
		// Reached when the object is of no listed type or its close threw, so false means either
		// "unsupported" or "failed".
		return false;
	}

	// performs a database commit
	public static final boolean commit(Connection con)
	{
		// A null connection counts as success, so callers can pass an unopened connection without
		// a separate check.
		if (con == null)
			return true;

		try
		{
			con.commit();
			return true;
		}
		catch (Throwable t)
		{
		}

		return false;
	}

	// locks a file in the global system
	public static final boolean fileLock(String strFile)
	{
		// The check and the insert share one lock, so two concurrent callers cannot both lock the
		// same name.
		synchronized (hshLockedFiles)
		{
			if (hshLockedFiles.containsKey(strFile))
				return false;

			hshLockedFiles.put(strFile, "0");
			return true;
		}
	}

	// returns a list of all files locked in the entire system
	public static final Enumeration filesLocked()
	{
		return hshLockedFiles.keys();
	}

	// unlocks a file in the global system
	public static final boolean fileUnlock(String strFile)
	{
		synchronized (hshLockedFiles)
		{
			// False means the name was not locked.
			return (hshLockedFiles.remove(strFile) != null);
		}
	}

	// performs a file flush
	public static final void flush(Object obj)
	{
		if (obj == null)
			return;

		try
		{
			// Objects of other types are ignored, and flush errors are swallowed with no result
			// returned.
			if (obj instanceof OutputStream)
			{
				((OutputStream)obj).flush();
				return;
			}

			if (obj instanceof Writer)
			{
				((Writer)obj).flush();
				return;
			}
		}
		catch (Throwable t)
		{
		}
	}

	// performs a database rollback
	public static final boolean rollback(Connection con)
	{
		// As in commit, null returns true and any failure returns false.
		if (con == null)
			return true;

		try
		{
			con.rollback();
			return true;
		}
		catch (Throwable t)
		{
		}

		return false;
	}
}
