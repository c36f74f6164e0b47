package de.norvania.awt;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;

/**
 * The StateChanger implements a generic state change object, which controls
 * editing of a data set.
 * 
 * <b>Usage</b>
 * <pre>
 *    StateChanger stchng = new StateChanger();
 *    
 *    // registering the buttons:
 *    stchng.registerBtnStore(btnStore);
 *    stchng.registerBtnNew(btnNew);
 *    stchng.registerBtnCancel(btnCancel);
 *    stchng.registerBtnDelete(btnDelete);
 *    stchng.registerBtnHelp(btnHelp);
 *    
 *    // adding a change listener
 *    stchng.addStateChangeListener(this);
 *    
 *    // registering components which shall be enabled in particular editing modes,
 *    // refer to the doc for the 'StateChanger.register' methods.
 *    stchng.registerChangeTrigger(txtFIRST_NAME);
 *    stchng.registerChangeTrigger(txtLAST_NAME);
 *    ...
 *    stchng.setRecordExists(true);
 * </pre>
 *
 */
public class StateChanger extends Component implements MTAEventListener {
    
    private static final String TXT_NEW = "New ...";
    private static final String TXT_STORE = "Store";
    private static final String TXT_DELETE = "Delete";
    private static final String TXT_CANCEL = "Cancel";
    private static final String TXT_HELP = "Help";

    private String strName;
    
    // All possible states:
    public static final int STATE_UNDEFINED = 0;
    public static final int STATE_BROWSE    = 1;
    public static final int STATE_CHANGE    = 2;
    public static final int STATE_NEW       = 3;
    public static final int STATE_DELETE    = 4;
    public static final int STATE_STORE     = 5;
    public static final int STATE_CANCEL    = 6;
    public static final int STATE_HELP      = 7;
    
    // Members:
    private int intState = STATE_UNDEFINED;
    private Vector vecKeyFields;
    private boolean blnKeyField;
    private Vector vecUserFields;
    private boolean blnUserFields;
    private Vector vecStateChangeListeners;
    private Vector vecAdditionalChangers;
    private boolean blnRecordExists;
    private boolean blnRecordNew;
    private boolean blnNew;
    private boolean blnStore;
    private boolean blnDelete;
    private boolean blnCancel;
    private boolean blnHelp;
    private Button btnNew;
    private Button btnStore;
    private Button btnDelete;
    private Button btnCancel;
    private Button btnHelp;
    /**
     * While true, setGUIState() disables every button, menu item and field regardless of the state
     * flags.
     */
    private boolean blnGuiLocked;
    
    // MenuBar & Menu:
    private Menu mnuEdit = null;
    private MenuItem mniSeparator = null;
    private MenuItem mniNew = null;
    private MenuItem mniStore = null;
    private MenuItem mniDelete = null;
    private MenuItem mniCancel = null;
    private MenuItem mniChange = null;
    private MenuItem mniHelp = null;
    private Font fntMenu = new Font("dialog", Font.BOLD, 12);
    
    // List (Vector) of objects excluded from automatic enabling/disabling and from triggering state changes:
    private java.util.Vector vecLockedObjects = null;
    
    private Dispatcher dispatcher = null;
    
    /**
     * One instance serves as key, item and action listener for every registered component, and
     * forwards to the owning changer.
     */
    static class Dispatcher extends KeyAdapter implements ItemListener, ActionListener, TextListener {
        
        StateChanger changer;
        
        public void textValueChanged(TextEvent e) {
            changer.handleChangeEvent(e);
        }
        
        public void keyPressed(KeyEvent e) {
            // ignore non-editable text fields:
            if(e.getSource() instanceof TextField && !((TextField)e.getSource()).isEditable()) {
                return;
            }
            
            // triggers on printable keys, but not on modifiers:
            if(e.isActionKey()) {
                return;
            }
            // VK_PAGE_UP through VK_DOWN spans page up, page down, end, home and the four arrow
            // keys, which move the caret without editing.
            if(e.getKeyCode() >= KeyEvent.VK_PAGE_UP && e.getKeyCode() <= KeyEvent.VK_DOWN) {
                return;
            }
            
            switch(e.getKeyCode()) {
                case KeyEvent.VK_SHIFT:
                case KeyEvent.VK_CONTROL:
                case KeyEvent.VK_ALT:
                case KeyEvent.VK_LEFT:
                    return;
            }
            
            // These characters, among them tab, newline and '#', are not taken as an edit.
            switch(e.getKeyChar()) {
                case '\t':
                case '\n':
                case '\020':
                case '\021':
                case '#':
                case '\022':
                case '\024':
                case '\033':
                    return;
            }
            // Any other key counts as an edit. This runs on key press, so the change is signalled
            // before the field's text has changed.
            changer.handleChangeEvent(e);
        }
        
        public void itemStateChanged(ItemEvent e) {
            changer.handleChangeEvent(e);
        }
        
        public void actionPerformed(ActionEvent e) {
            // A button acts whenever it fires, but a menu item acts only while it is enabled. Only
            // the first matching branch runs.
            if(e.getSource() == changer.btnCancel || (e.getSource() == changer.mniCancel && changer.mniCancel.isEnabled())) {
                changer.setState(changer.STATE_CANCEL, e.toString());
            }
            else if(e.getSource() == changer.btnDelete || (e.getSource() == changer.mniDelete && changer.mniDelete.isEnabled())) {
                changer.setState(changer.STATE_DELETE, e.toString());
            }
            else if(e.getSource() == changer.btnNew || (e.getSource() == changer.mniNew && changer.mniNew.isEnabled())) {
                changer.setState(changer.STATE_NEW, e.toString());
            }
            else if(e.getSource() == changer.btnStore || (e.getSource() == changer.mniStore && changer.mniStore.isEnabled())) {
                changer.setState(changer.STATE_STORE, e.toString());
            }
            else if(e.getSource() == changer.btnHelp || (e.getSource() == changer.mniHelp && changer.mniHelp.isEnabled())) {
                changer.setState(changer.STATE_HELP, e.toString());
            }
        }
        
        Dispatcher(StateChanger changer) {
            this.changer = changer;
        }
        
    }
    
    /**
     * Constructs a new state changer object
     */
    public StateChanger() {
        this("Anonymous Coward");
    }
    
    /**
     * Constructs a new state changer object
     */
    public StateChanger(String strName) {
        // Must exist before any register call, since those attach it as a listener.
        dispatcher = new Dispatcher(this);
        vecKeyFields = new Vector(2, 2);
        vecStateChangeListeners = new Vector(5);
        vecUserFields = new Vector(5);
        vecAdditionalChangers = new Vector(2);
        // The changer lists itself, so disableAll() and enableAll() update this changer along with
        // the added ones.
        vecAdditionalChangers.addElement(this);
        vecLockedObjects = new Vector(5);
        enableEvents(AWTEvent.ACTION_EVENT_MASK);
        setName(strName);
        // add listener to MTA EventQueue:
        MTAEventQueue.addListener(this);
    }
    
    /**
     * Adds a new state change listener
     * @param l The listener to be added
     */
    public synchronized void addStateChangeListener(StateChangeListener l) {
        // Null listeners and duplicate listeners are ignored.
        if(l == null) return;
        if(!vecStateChangeListeners.contains(l)) vecStateChangeListeners.addElement(l);
    }
    
    /**
     * Disables any GUI element ...
     */
    public void disableAll() {
        StateChanger stchng;
        // After dispose() the vectors are null, so this method and most others throw
        // NullPointerException.
        for(int i = 0; i < vecAdditionalChangers.size(); i ++) {
            stchng = (StateChanger)vecAdditionalChangers.elementAt(i);
            stchng.blnGuiLocked = true;
            stchng.setGUIState();
        }
        blnGuiLocked = true;
    }
    
    /**
     * Disposes this state changer, frees all memory occupied
     */
    public void dispose() {
        // discharge from MTA EventQueue:
        MTAEventQueue.removeListener(this);
        // Leaving the queue first keeps later events away from mtaEvent(), which relies on the
        // vectors nulled below. The null checks let dispose() run twice, for example again from
        // finalize().
        if(vecKeyFields != null) {
            vecKeyFields.removeAllElements();
            vecKeyFields = null;
        }
        if(vecStateChangeListeners != null) {
            vecStateChangeListeners.removeAllElements();
            vecStateChangeListeners = null;
        }
        if(vecUserFields != null) {
            vecUserFields.removeAllElements();
            vecUserFields = null;
        }
        if(vecAdditionalChangers != null) {
            vecAdditionalChangers.removeAllElements();
            vecAdditionalChangers = null;
        }
        if(vecLockedObjects != null) {
            vecLockedObjects.removeAllElements();
            vecLockedObjects = null;
        }
    }
    
    /**
     * Cancels all editing activity, sets the record back to browsing mode
     */
    public void doBrowse() {
        setState(StateChanger.STATE_BROWSE, "doBrowse()");
        return;
    }
    /**
     * Cancel the current editing operation
     */
    public void doCancel() {
        setState(StateChanger.STATE_CANCEL, "doCancel()");
        return;
    }
    /**
     * Change the current record, activates user fields for editing
     */
    public void doChange() {
        setState(StateChanger.STATE_CHANGE, "doChange()");
        return;
    }
    /**
     * Deletes the current record
     */
    public void doDelete() {
        setState(StateChanger.STATE_DELETE, "doDelete()");
        return;
    }
    /**
     * Asks for presenting context sensitive help
     */
    public void doHelp() {
        setState(StateChanger.STATE_HELP, "doHelp()");
        return;
    }
    /**
     * Creates a new record
     */
    public void doNew() {
        // Cleared before the event is posted, so a later BROWSE disables Delete and the user
        // fields until setRecordExists(true) is called. The flag is not restored if a listener
        // resets the NEW event.
        blnRecordExists = false;
        setState(StateChanger.STATE_NEW, "doNew()");
        return;
    }
    /**
     * Stores the current record
     */
    public void doStore() {
        setState(StateChanger.STATE_STORE, "doStore()");
        return;
    }
    
    /**
     * Enables any GUI element ...
     */
    public void enableAll() {
        StateChanger stchng;
        blnGuiLocked = false;
        for(int i = 0; i < vecAdditionalChangers.size(); i ++) {
            stchng = (StateChanger)vecAdditionalChangers.elementAt(i);
            stchng.blnGuiLocked = false;
            stchng.setGUIState();
        }
    }
    
    /**
     * Locks a component, so it is no longer enabled/disabled automatically
     * and does not trigger state changes
     * @param c The component to be locked
     */
    public void eventDisable(Component c) {
        // Duplicates are kept, and removeElement() drops only the first occurrence, so a component
        // locked twice needs two eventEnable() calls.
        vecLockedObjects.addElement(c);
    }
    
    /**
     * Unlocks a formerly locked component
     * @param c The component to be unlocked
     */
    public void eventEnable(Component c) {
        vecLockedObjects.removeElement(c);
    }
    
    /**
     * Enable/Disable all the key or user fields (no matter what type it be)
     * @param vec The key or user field Vector containing the Components
     * @param blnEnabled Whether to enable or not
     */
    private void fieldEnabler(Vector vec, boolean blnEnabled) {
        Object obj;
        int i;
        if(vec == null) return;
        for(i = 0; i < vec.size(); i ++) {
            obj = vec.elementAt(i);
            fieldEnabler0(obj, blnEnabled);
        }
    }
  
    /*
     * Enabler0 which works only on a single field
     */
    private void fieldEnabler0(Object obj, boolean blnEnabled) {
        int i;
        if(obj == null) return;
        // A locked entry is skipped as a whole; within a Checkbox[], single boxes can also be
        // locked.
        if(vecLockedObjects.indexOf(obj) != -1) return;

        if(obj instanceof java.awt.Checkbox[]) {
            java.awt.Checkbox[] chk = (java.awt.Checkbox[])obj;
            for(i = 0; i < chk.length; i ++) {
                if(vecLockedObjects.indexOf(chk[i]) == -1) {
                    chk[i].setEnabled(blnEnabled);
                }
            }
            return;
        }
        // Entries that are neither a Checkbox[] nor a Component are ignored.
        if(obj instanceof java.awt.Component) {
            ((java.awt.Component)obj).setEnabled(blnEnabled);
            return;
        }
      }
    
    /**
     * Finalization method, calls the <code>dispose()</code> method
     */
    public void finalize() {
        dispose();
    }
    
    /**
     * Returns this components name, as set by the contructor or by a call to setName()
     */
    public String getName() {
        return this.strName;
    }
    
    /**
     * Get whether the current record is an existent record or a record being edited
     * @return Returns true if the record being edited is already an existent record, false otherwise
     */
    public boolean getRecordExists() {
        return blnRecordExists;
    }
    
    private void handleChangeEvent(Object obj) {
        // check if the event source may be used to trigger state changes:
        if(obj instanceof AWTEvent && vecLockedObjects.indexOf(((AWTEvent)obj).getSource()) != -1) return;

        // A new record takes precedence over an existing one. With neither, nothing is posted; key
        // presses are consumed, while item changes are left alone.
        if(blnRecordNew == true) { // editing a new unsaved record
            // Only the first edit posts CHANGE. Once CHANGE has been applied, blnStore is true and
            // further edits are ignored.
            if(blnStore) return;
            if(obj == null) {
                setState(STATE_CHANGE, "<null>");
            }
            else {
                setState(STATE_CHANGE, obj.toString());
            }
        }
        else if(blnRecordExists) { // editing an already stored record
            if(blnStore) return;
            setState(STATE_CHANGE, obj.toString());
        }
        else if(obj == null) { // no record exists to edit
            return;
        }
        else if(obj instanceof java.awt.event.KeyEvent) {
            ((java.awt.event.KeyEvent)obj).consume();
        }
    }
    
    /**
     * Return the current "changed" status
     * @return The current "changed" status
     */
    public boolean isChanged() {
        // True only while the applied state is CHANGE, the one state that enables Store.
        return blnStore;
    }

    /**
     * Returns true when the GUI is locked
     */
    public boolean isGuiLocked() {
        return blnGuiLocked;
    }
    
    /**
     * Returns true when a new, yet unsaved record is being edited
     */
    public boolean isNewRecord() {
        return(blnRecordNew);
    }
    
    /**
     * Event handling according to the EventListener interface
     * @param e The MTAEvent that has been fired.
     */
    public void mtaEvent(MTAEvent e) {
        StateChangeEvent ev;
        StateChangeListener l;
        
        // The changer listens on the global MTA queue, so it skips events of other types and
        // events posted by other changers.
        if(!(e instanceof StateChangeEvent)) return;
        
        ev = (StateChangeEvent)e;
        if(ev.getSource() != this) return;
        
        // adjust the application state according to the newly set state:
        setInternalState(ev.getState());
        
        // adjust the GUI element state according to the newly set state:
        setGUIState();
        
        // Flags and GUI are applied before the listeners run, so listeners already see the new
        // state.
        if(vecStateChangeListeners != null) {
            for(int j = 0; j < vecStateChangeListeners.size(); j ++) {
                l = (StateChangeListener)vecStateChangeListeners.elementAt(j);
                l.stateChanged(ev);
            }
            // A reset by any listener reverts to intState, the last state no listener vetoed.
            // Otherwise the new state becomes that reference.
            if(ev.isReset() == true) {
                // user requested reset (vetoed), switch back to previous state:
                setInternalState(intState);
                setGUIState();
                return;
            }
            else {
                // otherwise store state for later reference:
                intState = ev.getState();
            }
        }
    }
    
    private void rebuildMenu() {
        if(mnuEdit == null) return;
        // Each menu item mirrors its button's enabled flag and appears only for a registered
        // button. Menu.add() moves an item already in the menu to the end, so every rebuild leaves
        // New, Store, Cancel, Delete, Help in that order without duplicates.
        if(btnNew != null) {
            mniNew.setEnabled(btnNew.isEnabled());
            mnuEdit.add(mniNew);
        }
        if(btnStore != null) {
            mniStore.setEnabled(btnStore.isEnabled());
            mnuEdit.add(mniStore);
        }
        if(btnCancel != null) {
            mniCancel.setEnabled(btnCancel.isEnabled());
            mnuEdit.add(mniCancel);
        }
        if(btnDelete != null) {
            mniDelete.setEnabled(btnDelete.isEnabled());
            mnuEdit.add(mniDelete);
        }
        if(btnHelp != null) {
            mniHelp.setEnabled(btnHelp.isEnabled());
            mnuEdit.add(mniHelp);
        }
    }
    
    /**
     * Adds an additional state changer
     * @param stchng The additional state changer
     */
    public void registerAdditionalStateChanger(StateChanger stchng) {
        vecAdditionalChangers.addElement(stchng);
    }
    
    /**
     * Registers the cancel button
     */
    public void registerBtnCancel(Button btn) {
        // The button takes the current flag even while the GUI or the button is locked, until the
        // next setGUIState() runs. Buttons and registerMenuBar() may be registered in either
        // order, since each rebuilds the menu once the other exists.
        btn.setEnabled(blnCancel);
        btn.addActionListener(dispatcher);
        btnCancel = btn;
        if(mnuEdit != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the delete button
     */
    public void registerBtnDelete(Button btn) {
        btn.setEnabled(blnDelete);
        btn.addActionListener(dispatcher);
        btnDelete = btn;
        if(mnuEdit != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the help button
     */
    public void registerBtnHelp(Button btn) {
        btn.setEnabled(blnHelp);
        btn.addActionListener(dispatcher);
        btnHelp = btn;
        if(mnuEdit != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the new record button
     */
    public void registerBtnNew(Button btn) {
        btn.setEnabled(blnNew);
        btn.addActionListener(dispatcher);
        btnNew = btn;
        if(mnuEdit != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the store button
     */
    public void registerBtnStore(Button btn) {
        btn.setEnabled(blnStore);
        btn.addActionListener(dispatcher);
        btnStore = btn;
        if(mnuEdit != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the GUI elements used to trigger change events. Supports all AWT components.<br>
     * The behavior of this method aims to be unsurprising but somewhat "generic":
     * <br>
     * <pre>
     *   switch(parameter class) {
     *     // set up key listeners to avoid too many step backs to "enter state":
     *     case java.awt.TextField:
     *     case java.awt.TextArea:
     *     ...
     *         parameter.addKeyListener(this);
     * 
     *     // supports Choice, List and further ItemSelectables
     *     default:
     *     case class implements ItemSelectable:
     *         parameter.addItemListener(this);
     * 
     *     case Checkbox[]:
     *         for(i = 0; i < parameter.length; i ++) parameter[i].addItemListener(this);
     *  }
     * </pre>
     * 
     * @param obj A component to be added to the user field vector
     */
    public void registerChangeTrigger(Object obj) {
        int i;
        
        // Triggers are also user fields, so they are enabled and disabled along with them.
        registerUserField(obj);
        // now, set up listener(s):
        if(obj instanceof TextField) {
            ((TextField)obj).addKeyListener(dispatcher);
        }
        else if(obj instanceof TextArea) {
            ((TextArea)obj).addKeyListener(dispatcher);
        }
        // Checkbox, Choice and List are ItemSelectables and trigger on selection. Objects matching
        // no case here are only enabled and disabled, and never trigger a change.
        if(obj instanceof ItemSelectable) {
            ((ItemSelectable)obj).addItemListener(dispatcher);
        }
        if(obj instanceof Checkbox[]) {
            Checkbox[] chk = (Checkbox[])obj;
            for(i = 0; i < chk.length; i ++) chk[i].addItemListener(dispatcher);
        }
    }
    
    /**
     * Registers the entire key field vector, does not register any event
     * handling, key fields are only taken for enabling/disabling purposes
	 * @param obj A key field to be added to the key field vector
     */
    public void registerKeyField(Object obj) {
        // Key fields get no listener and are enabled only in BROWSE.
        vecKeyFields.addElement(obj);
    }
    
    /**
     * Sets up the menu bar
     */
    public void registerMenuBar(MenuBar mnuMenuBar) {
        // A repeated call reuses the existing Edit menu and ignores the given MenuBar; only the
        // menu items are recreated.
        if(mnuEdit != null) {
            mnuEdit.removeAll();
        }
        else {
            mnuEdit = new Menu("Edit");
            mnuEdit.setFont(fntMenu);
            mnuMenuBar.add(mnuEdit);
        }
        // Stays disabled until at least one button is registered.
        mnuEdit.setEnabled(false);
        mniSeparator = new MenuItem("-");
        
        mniNew = new MenuItem(TXT_NEW, new MenuShortcut(KeyEvent.VK_N));
        mniNew.setFont(fntMenu);
        mniNew.addActionListener(dispatcher);
        
        mniStore = new MenuItem(TXT_STORE, new MenuShortcut(KeyEvent.VK_S));
        mniStore.setFont(fntMenu);
        mniStore.addActionListener(dispatcher);
        
        mniDelete = new MenuItem(TXT_DELETE, new MenuShortcut(KeyEvent.VK_D));
        mniDelete.setFont(fntMenu);
        mniDelete.addActionListener(dispatcher);
        
        mniCancel = new MenuItem(TXT_CANCEL, new MenuShortcut(KeyEvent.VK_C));
        mniCancel.setFont(fntMenu);
        mniCancel.addActionListener(dispatcher);
        
        mniHelp = new MenuItem(TXT_HELP, new MenuShortcut(KeyEvent.VK_H));
        mniHelp.setFont(fntMenu);
        mniHelp.addActionListener(dispatcher);
        if(btnNew != null || btnStore != null || btnCancel != null || btnDelete != null || btnHelp != null) {
            mnuEdit.setEnabled(true);
            rebuildMenu();
        }
    }
    
    /**
     * Registers the entire user field vector, does not register any event
     * handling, user fields are only taken for enabling/disabling purposes
     * @param obj A user field to be added to the user field vector
     */
    public void registerUserField(Object obj) {
        vecUserFields.addElement(obj);
    }
    
    /**
     * Removes a state change listener
     * @param objL The listener to be removed from this StateChanger's listener list
     */
    public synchronized void removeStateChangeListener(StateChangeListener objL) {
        vecStateChangeListeners.removeElement(objL);
    }
    
    /**
     * Sets this components name
     * @param str The Name this component will be known as.
     */
    public void setName(String str) {
        this.strName = str;
    }
    
    /**
     * Set whether the current record already exists in the database or not.<br>
     * The internal and GUI state are refreshed for the current state.
     * @param blnExists Whether the current record exists or not.
     */
    public void setRecordExists(boolean blnExists) {
        blnRecordExists = blnExists;
        // Re-applies the current state's flags, since in BROWSE both Delete and the user fields
        // depend on whether the record exists.
        setInternalState(intState);
        setGUIState();
    }
    
    /**
     * Does all the work, enables disabled objects ...
     */
    private void setGUIState() {
        // Buttons in the locked list keep their label and enabled state, and so do their menu
        // items.
        if(btnNew != null && vecLockedObjects.indexOf(btnNew) == -1) {
            btnNew.setLabel(" New ... ");
            btnNew.setEnabled(blnNew && !blnGuiLocked);
            if(mnuEdit != null) mniNew.setEnabled(blnNew && !blnGuiLocked);
        }
        if(btnStore != null && vecLockedObjects.indexOf(btnStore) == -1) {
            btnStore.setLabel(" Store ");
            btnStore.setEnabled(blnStore && !blnGuiLocked);
            if(mnuEdit != null) mniStore.setEnabled(blnStore && !blnGuiLocked);
        }
        if(btnDelete != null && vecLockedObjects.indexOf(btnDelete) == -1) {
            btnDelete.setLabel(" Delete ");
            btnDelete.setEnabled(blnDelete && !blnGuiLocked);
            if(mnuEdit != null) mniDelete.setEnabled(blnDelete && !blnGuiLocked);
        }
        if(btnCancel != null && vecLockedObjects.indexOf(btnCancel) == -1) {
            btnCancel.setLabel(" Cancel ");
            btnCancel.setEnabled(blnCancel && !blnGuiLocked);
            if(mnuEdit != null) mniCancel.setEnabled(blnCancel && !blnGuiLocked);
        }
        if(btnHelp != null && vecLockedObjects.indexOf(btnHelp) == -1) {
            btnHelp.setLabel(" Help ");
            btnHelp.setEnabled(blnHelp && !blnGuiLocked);
            if(mnuEdit != null) mniHelp.setEnabled(blnHelp && !blnGuiLocked);
        }
        fieldEnabler(vecKeyFields, blnKeyField && !blnGuiLocked);
        fieldEnabler(vecUserFields, blnUserFields && !blnGuiLocked);
        // The labels were reset above, so the container holding the Cancel button is laid out
        // again. That button must already have a parent, or this throws NullPointerException.
        if(btnCancel != null) btnCancel.getParent().doLayout();
    }
    
    /**
     * Sets the internal flags according to the given state
     */
	private void setInternalState(int intState) {
		// Key fields are enabled only in BROWSE; there, Delete and the user fields are enabled
		// only for an existing record. STATE_HELP has no case, so the flags stay unchanged, yet
		// mtaEvent() still records it as intState unless it is reset.
		switch(intState) {
			case STATE_UNDEFINED:
				blnNew = false;
				blnStore = false;
				blnDelete = false;
				blnCancel = false;
				blnKeyField = false;
				blnUserFields = false;
				blnRecordNew = false;
				blnHelp = true;
				break;
			case STATE_BROWSE:
				blnNew = true;
				blnStore = false;
				blnDelete = getRecordExists();
				blnCancel = false;
				blnKeyField = true;
				blnUserFields = getRecordExists();
				blnRecordNew = false;
				blnHelp = true;
				break;
			// CANCEL, DELETE and STORE leave only Help enabled and keep blnRecordNew unchanged.
			// The changer stays there until another state is set, for example via doBrowse().
			case STATE_CANCEL:
			case STATE_DELETE:
			case STATE_STORE:
				blnNew = false;
				blnStore = false;
				blnDelete = false;
				blnCancel = false;
				blnKeyField = false;
				blnUserFields = false;
				blnHelp = true;
				break;
			case STATE_CHANGE:
				blnNew = false;
				blnStore = true;
				blnDelete = false;
				blnCancel = true;
				blnKeyField = false;
				blnUserFields = true;
				blnHelp = true;
				break;
			case STATE_NEW:
				blnNew = false;
				blnStore = false;
				blnDelete = false;
				blnCancel = true;
				blnKeyField = false;
				blnUserFields = true;
				blnRecordNew = true;
				blnHelp = true;
				break;
		  }
	}
	
    /**
     * Posts a state change event for the given state to the MTA event queue.
     * @param intNewState The state to be activated
     * @param strSource Origination of the state change
     */
    private void setState(int intNewState, String strSource) {
        // Nothing changes here; the transition happens when the queue delivers the event to
        // mtaEvent(). The event carries the new-record and changed flags of the state being left.
        StateChangeEvent e = new StateChangeEvent(this, strSource, intNewState, isNewRecord(), isChanged());
        MTAEventQueue.postEvent(e);
    }
    
    /**
     * Returns a String representation of this class
     */
    public String toString() {
        // Reports intState, the last accepted state, which may lag behind events still in the
        // queue.
        return new StateChangeEvent(this, "StateChanger.toString()", intState, isNewRecord(), isChanged()).toString();
    }

}
