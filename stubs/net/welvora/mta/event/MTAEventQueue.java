/*
 * Stand-in for the WelvoRa MTA's process-wide event queue (net.welvora.mta.event), which is not
 * part of this program. Each posted event is handed to every registered listener, in the order
 * posted, on the AWT event dispatch thread.
 */
package net.welvora.mta.event;

import java.awt.EventQueue;
import java.util.Vector;

public class MTAEventQueue {

    private static final Vector<MTAEventListener> vecListeners = new Vector<MTAEventListener>();

    public static void addListener(MTAEventListener l) {
        if (!vecListeners.contains(l)) vecListeners.addElement(l);
    }

    public static void removeListener(MTAEventListener l) {
        vecListeners.removeElement(l);
    }

    public static void postEvent(final MTAEvent e) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Object[] objL = vecListeners.toArray();
                for (int i = 0; i < objL.length; i++) ((MTAEventListener) objL[i]).mtaEvent(e);
            }
        });
    }

} // class

//eof: MTAEventQueue.java
