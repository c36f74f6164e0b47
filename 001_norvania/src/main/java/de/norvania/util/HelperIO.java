package de.norvania.util;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Helper methods for file handling.
 */
public class HelperIO {

	/**
	 * Object for thread synchronization.
	 */
	private static final Object objLock = new Object();

	/**
	 * This class has only a static interface.
	 */
	private HelperIO() {
	}

	/**
	 * Close an IOobject.
	 *
	 * @param o object
	 *
	 * @return <code>true</code> object closed, <code>false</code> error writing
	 */
	public static final boolean close(
		final Object o
	) {
		// A null object counts as closed successfully.
		if (o == null) {
			return true;
		}

		try {
			if (o instanceof RandomAccessFile) {
				((RandomAccessFile) o).close();
				return true;
			} else if (o instanceof InputStream) {
				((InputStream) o).close();
				return true;
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
				return true;
			} else if (o instanceof Writer) {
				((Writer) o).close();
				return true;
			} else if (o instanceof Reader) {
				((Reader) o).close();
				return true;
			} else if (o instanceof ServerSocket) {
				((ServerSocket) o).close();
				return true;
			} else if (o instanceof Socket) {
				((Socket) o).close();
				return true;
			} else if (o instanceof Connection) {
				((Connection) o).close();
				return true;
			} else if (o instanceof Statement) {
				((Statement) o).close();
				return true;
			} else if (o instanceof PreparedStatement) {
				((PreparedStatement) o).close();
				return true;
			} else if (o instanceof ResultSet) {
				((ResultSet) o).close();
				return true;
			}

			// An unsupported type is logged and reported as false. Exceptions while closing are
			// swallowed without logging and also give false.
			writeLog(new StringBuffer("Unknown close object: ").append(o).
				toString());
		} catch (Throwable t) {
		}

		return false;
	}

	/**
	 * Commit database connection.
	 *
	 * @param con Database connection.
	 *
	 * @return <code>true</code> committed, <code>false</code> error
	 */
	public static final boolean commit(
		final Connection con
	) {
		// A null connection counts as committed. A failed commit is logged to err.dmp.
		if (con == null) {
			return true;
		}

		try {
			con.commit();
			return true;
		} catch (Throwable t) {
			writeLog(t);
			return false;
		}
	}

	/**
	 * Flush IO stream.
	 *
	 * @param o IO object.
	 */
	public static final void flush(
		final Object o
	) {
		if (o == null) {
			return;
		}

		// Any exception from flush is swallowed without logging.
		try {
			if (o instanceof OutputStream) {
				((OutputStream) o).flush();
			} else if (o instanceof Writer) {
				((Writer) o).flush();
			} else {
				writeLog(new StringBuffer("Unknown flush object: ").append(o).
					toString());
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Transforms system independent path to platform depended path.
	 *
	 * @param s Path name.
	 *
	 * @return Platform depended path.
	 */
	public static final String platformPath(
		final String s
	) {
		if (s == null) {
			return null;
		}

		// Both separator kinds are replaced, so mixed input such as "a/b\c" works on any platform.
		String strPath = s.replace('\\', File.separatorChar);

		strPath = strPath.replace('/', File.separatorChar);

		return strPath;
	}

	/**
	 * Rollback database connection.
	 *
	 * @param con Database connection.
	 *
	 * @return <code>true</code> rolled back, <code>false</code> error
	 */
	public static final boolean rollback(
		final Connection con
	) {
		// A null connection counts as rolled back.
		if (con == null) {
			return true;
		}

		try {
			con.rollback();
			return true;
		} catch (Throwable t) {
			writeLog(t);
			return false;
		}
	}

	/**
	 * Write a message string to the error file.
	 *
	 * @param strMsg Message to be writting.
	 */
	public static final void writeLog(
		final String strMsg
	) {
		// objLock serializes writers inside this JVM only. "err.dmp" is relative to the working
		// directory and is reopened in append mode on every call.
		synchronized (objLock) {
			try {
				final PrintWriter pw = new PrintWriter(new FileWriter(
					"err.dmp", true));

				pw.println(strMsg);
				pw.flush();
				pw.close();
			} catch (Throwable t2) {
				// If the log file cannot be written, the error goes to standard output instead.
				System.out.println(new StringBuffer("close: ").append(t2).
					toString());
			}
		}
	}

	/**
	 * Write a stack trace to the error file.
	 *
	 * @param t Throwable to be writting.
	 */
	public static final void writeLog(
		final Throwable t
	) {
		synchronized (objLock) {
			try {
				final PrintWriter pw = new PrintWriter(new FileWriter(
					"err.dmp", true));

				t.printStackTrace(pw);

				pw.flush();
				pw.close();
			} catch (Throwable t2) {
				System.out.println(new StringBuffer("close: ").append(t2).
					toString());
			}
		}
	}

}
