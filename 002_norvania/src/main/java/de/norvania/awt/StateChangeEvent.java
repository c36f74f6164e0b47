package de.norvania.awt;

import net.welvora.mta.event.MTAEvent;

/**
 * The StateChangeEvent indicates a change of state they object, as
 * defined in StateChanger, is going through. The state defines which buttons
 * (i.e. editing operations) are currently enabled.
 *
 */
public class StateChangeEvent implements MTAEvent {
    
    // Attributes:
    private Object objSource;
    private int intState;
    private boolean blnDoReset;
    private boolean blnNewRecord;
    private boolean blnIsChanged;
    private String strSource;
    
    /**
     * Creates a new state change event instance
     * @param objSource Reference to the instance which initialized this state change event
     * @param strSource Origination of this event
     * @param intState The new state, which the listener will be informed about
     * @param blnNewRecord Indicates a new, yet unsaved record (new record being edited)
     * @param blnIsChanged Indicates, that the record had unsaved changes when this event was created
     */
    public StateChangeEvent(Object objSource, String strSource, int intState, boolean blnNewRecord, boolean blnIsChanged) {
        // The new-record and changed flags describe the changer at the moment the event is built,
        // i.e. the state being left.
        this.objSource = objSource;
        this.strSource = strSource;
        this.intState = intState;
        this.blnNewRecord = blnNewRecord;
        this.blnIsChanged = blnIsChanged;
        // Every event starts unvetoed; only reset() sets the flag, and nothing clears it again.
        blnDoReset = false;
    }
    
    /**
     * Returns a reference to this events initializing instance
     * @return Reference to this events initializing instance
     */
    public Object getSource() {
        return(objSource);
    }
    
    /**
     * Returns this events state
     * @return State of this state change event
     */
    public int getState() {
        return(intState);
    }
    
    /**
     * Indicates whether the record had unsaved changes when this event was created
     * @return true, if the record had unsaved changes, otherwise false
     */
    public boolean isChanged() {
        return(blnIsChanged);
    }
    
    /**
     * Indicates whether the current event occured on a new record
     * @return true , if this event occured on a new record
     */
    public boolean isNewRecord() {
        return(blnNewRecord);
    }
    
    /**
     * Indicates whether this state change event is to be reset to the previous state
     * @return true, if this state change event is to be reset to the previous state
     */
    public boolean isReset() {
        return(blnDoReset);
    }
    
    /**
     * Resets this step of the state transition
     */
    public void reset() {
        // Meant to be called by a listener inside stateChanged(). Once all listeners have run,
        // StateChanger.mtaEvent() sees the flag and restores the state that was in force before
        // this event. Listeners after the caller still receive the event.
        blnDoReset = true;
    }
    
    /**
     * Returns a formatted String containing all information represented by this event's attributes
     * @return Formatted String
     */
    public String toString() {
        // The source must be a non-null StateChanger; any other source type throws
        // ClassCastException, and a null source throws NullPointerException.
        StateChanger stchng = (StateChanger)getSource();
        StringBuffer strb = new StringBuffer();
        
        strb.append("[Source=");
        strb.append(stchng.getName());
        strb.append(":");
        strb.append(strSource);
        strb.append(", ");
        
        // Values without a case here, STATE_HELP (7) among them, print in the form "STATE_ ? ?
        // (7)".
        switch(getState()) {
            case StateChanger.STATE_UNDEFINED:
                strb.append("STATE_UNDEFINED");
                break;
            case StateChanger.STATE_BROWSE:
                strb.append("STATE_BROWSE");
                break;
            case StateChanger.STATE_CHANGE:
                strb.append("STATE_CHANGE");
                break;
            case StateChanger.STATE_NEW:
                strb.append("STATE_NEW");
                break;
            case StateChanger.STATE_DELETE:
                strb.append("STATE_DELETE");
                break;
            case StateChanger.STATE_STORE:
                strb.append("STATE_STORE");
                break;
            case StateChanger.STATE_CANCEL:
                strb.append("STATE_CANCEL");
                break;
            default:
                strb.append("STATE_ ? ? (");
                strb.append(getState());
                strb.append(")");
        }
        
        strb.append("] ");
        
        // The changed flag is not part of the output.
        strb.append(blnNewRecord ? " (New Record) " : " ");
        strb.append(blnDoReset ? " (Reset) " : " ");
        
        return(strb.toString());
    }
    
}
