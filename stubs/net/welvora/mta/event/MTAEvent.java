/*
 * Stand-in for the WelvoRa MTA's event type (net.welvora.mta.event), which is not part of this
 * program. de.norvania.awt.StateChangeEvent implements it.
 */
package net.welvora.mta.event;

public interface MTAEvent {

    public Object getSource();

} // interface

//eof: MTAEvent.java
