/*
 * Abstract base that records the call stack of whoever constructed it, prints that stack on
 * finalization if the instance was never marked disposed, and lets subclasses rename the current
 * thread and later restore its earlier name.
 */
package de.norvania.util;

public abstract class Application {

  protected boolean blnDisposed = false;

  private String strName = null;
  private String strOldName = null;

  private String TRACE = null;

  public Application() {
    TRACE = HelperDebug.getCallStack();
  }

  public abstract void dispose();

  public void finalize() {
    if (!blnDisposed) {
      System.out.println(
        "Finalized: "
          + super.toString()
          + "\r\n"
          + "Caller:"
          + TRACE);
    }
  }

  public String getThreadName() {
    return strName;
  }

  public void resetThreadName() {
    if (strOldName == null) {
      return;
    }

    Thread thrd = Thread.currentThread();
    if (thrd == null) { return; }

    thrd.setName(strOldName);
  }

  public void setThreadName() {
    if (strName == null) { return; }

    if (Thread.currentThread() == null) { return; }

    Thread.currentThread().setName(strName);
  }

  public void setThreadName(String str) {
    // The old name is captured before renaming so resetThreadName can put it back; a second call
    // replaces that saved name.
    strOldName = Thread.currentThread().getName();
    strName = str;
    setThreadName();
  }
}
