/*
 * Abstract base for objects that are released explicitly through dispose. If such an object is
 * finalized while blnDisposed is still false, finalize prints its class name and calls dispose.
 * Only finalize reads blnDisposed, so a subclass that sets it to true keeps dispose from running a
 * second time. The class can also rename the current thread and later restore the name it had
 * before.
 */
package de.norvania.util;

import java.util.Vector;

public abstract class Application {

    protected boolean blnDisposed = false;

    //
	// Wird nur für ThreadName benötigt
	//
	private String strName		= null;
	/**
	 * Thread name saved by setThreadName(String); resetThreadName restores it.
	 */
	private String strOldName	= null;


    /*
	 *	Debug
	 */

	class Application_DBG {
		String strDBG_Class;
		long lngDBG_Created;
		String strDBG_Trace;

		public String toString() {
			return strDBG_Class;
		}

	}

	private static int intDBG_DmpNb = 0;
	private static Vector vecDBG_Instances = null;
	private static final boolean DEBUG = false;

	/*
	 *	Release the object
	 */

    public abstract void dispose();

	/*
	 *	Debug dump, does nothing
	 */

	public static void dump() {
	}

	/*
	 *	Finalize
	 */

    @Override
	public void finalize() {

        if(!blnDisposed) {
            System.out.println("Finalized: "+this.getClass().getName());
            try {
                dispose();
            } catch (Throwable t) {
                // Errors from dispose are printed and not passed out of finalize.
                t.printStackTrace();
            }
        }

	}

	/*
	 *	Thread Name (Debug)
	 */

	public String	getThreadName() {
		return strName;
	}

	public void	resetThreadName() {
		// Does nothing until a name has been saved.
		if (strOldName == null) return;
		Thread thread = Thread.currentThread();
		if (thread == null) return;
		thread.setName(strOldName);
	}

	public void	setThreadName() {
		if (strName == null) return;
		if (Thread.currentThread() == null) return;
		Thread.currentThread().setName(strName);
	}

	public void	setThreadName(String name) {
		// Example: thread "main", setThreadName("A"), then setThreadName("B") saves "A", so
		// resetThreadName restores "A", not "main".
		strOldName	= Thread.currentThread().getName();
		strName		= name;
		setThreadName();
	}

}
