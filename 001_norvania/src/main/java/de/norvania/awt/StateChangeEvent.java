package de.norvania.awt;

import net.welvora.event.MTAEvent;

/**
 * A State Changed Event is sent by the source-State Changer whenever the state is changed. 
 * Listeners use this event to change
 * its state accordingly.
 */
public class StateChangeEvent implements MTAEvent {

    private Object  objSource;
    private int     intState;
    private boolean blnIsChanged;
    private boolean blnNewRecord;
    private boolean blnDoReset;
    private String strSource;

	
  /**
   * Creates an event object
   * @param objSource The object that sends the event (source), the source must be a instance of StateChanger
   * @param strSource the name of the object in the Container
   * @param intState the new state to be set
   * @param blnNewRecord Indicates that a new record should be created
   * @param blnIsChanged flag indicates changes in the edit object
   * @see StateChanger
   */
	public StateChangeEvent(Object objSource,String strSource, int intState, boolean blnNewRecord, boolean blnIsChanged) {
		this.objSource = objSource;
		this.strSource = strSource;
		this.intState  = intState;
		this.blnNewRecord  = blnNewRecord;
		this.blnIsChanged  = blnIsChanged;
		// Every event starts without the reset flag. Only reset() sets it, and nothing in this
		// class clears it again.
		blnDoReset = false;
	}

  /**
   * @return the source of the event
   */	
	public Object getSource(){
		return objSource;
	}

  /**
   * @return the state to switch to.
   */
	public int getState(){
		return intState;
	}
	
  /**
   * @return Flag indicates changes in the edit object
   */	
	public boolean isChanged(){
		return blnIsChanged;
	}

  /**
   * @return Flag indicates that a new obejct should be inserted
   */	
	public boolean isNewRecord(){
		return blnNewRecord;
	}

  /**
   *  @return Reset Flag
   */	
	public boolean isReset(){
		return blnDoReset;
	}

    
  /**
   * Flag to do an reset
   */	
  public void reset(){
      blnDoReset = true;
  }	
	
  /**
   * @return a String-Represantation (with Source)
   */	
	public String toString(){
                                    
		// The source must be a StateChanger. Any other type throws ClassCastException here, and a
		// null source throws NullPointerException at getName().
		StateChanger stchng = (StateChanger)getSource();
    StringBuffer strb = new StringBuffer();
		strb.append("[Source=");
		strb.append(stchng.getName());
		strb.append(":");
		strb.append(strSource);
        strb.append(", ");
		// Codes 0 to 6 get a name. Any other code prints raw, for example 9 gives "STATE_ ? ?
		// (9)".
		switch(getState()){
			case 0:		strb.append("STATE_UNDEFINED");	break;
			case 1:		strb.append("STATE_BROWSE");		break;
			case 2:		strb.append("STATE_CHANGE"); 		break;
			case 3:		strb.append("STATE_NEW");        break;
			case 4:		strb.append("STATE_DELETE");     break;
			case 5:		strb.append("STATE_STORE");      break;
			case 6:		strb.append("STATE_CANCEL");     break;
			default:	strb.append("STATE_ ? ? ("); 	   strb.append(getState()); strb.append(")");
            break;
		}
                
		strb.append("] ");
        // Each flag adds either its label or a single space.
        strb.append(blnNewRecord  ? " (New Record) "    : " ");
        strb.append(blnDoReset    ? " (Reset) "         : " ");
        return strb.toString();
            
	}

}
