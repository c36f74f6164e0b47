/*
 * Stand-in for the WelvoRa MTA's event listener (net.welvora.mta.event), which is not part of
 * this program. de.norvania.awt.StateChanger implements it.
 */
package net.welvora.mta.event;

public interface MTAEventListener {

    public void mtaEvent(MTAEvent e);

} // interface

//eof: MTAEventListener.java
