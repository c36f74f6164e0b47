package de.norvania.util;

/**
 * This is a lockobject, used as a Lock/WaitUntilNotified mechanism
 * It implements a fail-safe behaviour
 */
public class LockObject extends Application {
	private volatile boolean blnGotNotify = false;
	
	/**
	 * Disposes only once and resets the lockobject
	 */
	public void dispose() {
		// Acts only on the first call, using the flag inherited from Application.
		if (blnDisposed) return;
		blnDisposed = true;
  	    lo_reset();
	}
	
	/**
	 * Sends a notify to one waiting thread
	 */
	public void lo_notify() {
		synchronized (this) {
			// The flag remembers a notify sent before anyone waits, so a later lo_wait() returns
			// at once instead of blocking.
			this.blnGotNotify = true;
			super.notify();
		}
	}
	
	/**
	 * Defines the state of the lockobject in initial state
	 */
	public void lo_reset() {
	    this.blnGotNotify = false;
	}

	/**
	 * Infinitly & fail-safe blocking!
	 */
	public void lo_wait() {
		lo_wait(0L);
	}
	
	/**
	 * Blocking for given time
	 * @param lngMS Waitingtime before continue without notify (0=infinitly waiting)
	 */
	public void lo_wait(long lngMS) {
		synchronized (this) {
			// Checked once, not in a loop. A timeout, an interrupt or a spurious wakeup also ends
			// the wait.
			if (!blnGotNotify) {
				try {
					super.wait(lngMS);
				} catch (InterruptedException e) {
					// Got an interrupt...
				}
			}
			// Got an notify... do nothing, return to user immidiately
			this.blnGotNotify = false;
		}
	}
}
