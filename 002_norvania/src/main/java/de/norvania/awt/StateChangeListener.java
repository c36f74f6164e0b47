package de.norvania.awt;

/**
 *	Listener for StateChangeEvents.
 *
 */

public interface StateChangeListener{

  /**
    * called when an event occur
    * @param evt the state change event
    */
     public void stateChanged(StateChangeEvent evt) ;
}
