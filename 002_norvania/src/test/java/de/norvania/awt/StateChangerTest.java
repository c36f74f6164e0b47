/*
 * Drives a form's buttons, key field, change triggers and menu through a StateChanger and records
 * every state the StateChanger reports to its listener. The listener runs on the AWT event thread,
 * so each check first waits for that thread with delivered() before reading the recorded states.
 * After each step the test compares the enabled flags of the components and of the menu items that
 * registerMenuBar put into the menu bar. The listener also vetoes DELETE while the record is
 * changed, which shows how a listener can keep the form in its current state.
 */
package de.norvania.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuBar;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A data-entry form driven by a StateChanger; events arrive through MTAEventQueue on the AWT thread. */
class StateChangerTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh
	 * StateChanger and fresh widgets.
	 */
	private final StateChanger stchng = new StateChanger("form");
	private final Button btnNew = new Button(), btnStore = new Button(), btnDelete = new Button(),
			btnCancel = new Button(), btnHelp = new Button();
	private final TextField txtKey = new TextField();
	private final Checkbox chkUser = new Checkbox("user"), chkLocked = new Checkbox("locked");
	private final MenuBar mnb = new MenuBar();
	private final List<String> lstEvents = new ArrayList<>();

	StateChangerTest() {
		Panel pnl = new Panel();
		for (Component c : new Component[] { btnNew, btnStore, btnDelete, btnCancel, btnHelp, txtKey, chkUser, chkLocked })
			pnl.add(c);
		stchng.registerMenuBar(mnb);
		stchng.registerBtnNew(btnNew);
		stchng.registerBtnStore(btnStore);
		stchng.registerBtnDelete(btnDelete);
		stchng.registerBtnCancel(btnCancel);
		stchng.registerBtnHelp(btnHelp);
		stchng.registerKeyField(txtKey);
		stchng.registerChangeTrigger(chkUser);
		stchng.registerChangeTrigger(chkLocked);
		stchng.eventDisable(chkLocked);
		stchng.addStateChangeListener(ev -> {
			assertTrue(EventQueue.isDispatchThread());
			assertSame(stchng, ev.getSource());
			if (ev.getState() == StateChanger.STATE_DELETE && ev.isChanged())
				ev.reset();                 // veto deleting a changed record
			// The regex keeps only the word after ", STATE_" that closes the bracket, so "…,
			// STATE_NEW]…" is recorded as NEW.
			lstEvents.add(ev.toString().replaceAll(".*, STATE_(\\w+)\\].*", "$1"));
		});
	}

	/** Lets the AWT thread deliver what was posted; returns the states delivered since the last call. */
	private String delivered() throws Exception {
		// The empty task runs on the event thread only after the events queued before it.
		// Returning from invokeAndWait therefore means those events have been delivered, and their
		// additions to lstEvents are visible to this thread.
		EventQueue.invokeAndWait(() -> { });
		String str = String.join(",", lstEvents);
		lstEvents.clear();
		return str;
	}

	private static void fire(Object src, AWTEvent ev) {
		// MenuComponent is not a Component, so menu items need their own dispatchEvent call.
		if (src instanceof MenuComponent)
			((MenuComponent) src).dispatchEvent(ev);
		else
			((Component) src).dispatchEvent(ev);
	}

	private static void click(Object src) {
		fire(src, new ActionEvent(src, ActionEvent.ACTION_PERFORMED, ""));
	}

	private void change(Checkbox chk) {
		fire(chk, new ItemEvent(chk, ItemEvent.ITEM_STATE_CHANGED, chk, ItemEvent.SELECTED));
	}

	/** Enabled flags of new, store, delete, cancel, help, key field, user field as 1/0. */
	private String enabled() {
		String str = "";
		for (Component c : new Component[] { btnNew, btnStore, btnDelete, btnCancel, btnHelp, txtKey, chkUser })
			str += c.isEnabled() ? "1" : "0";
		return str;
	}

	/**
	 * Reads the first menu of the bar, which the StateChanger fills in itself. It writes each
	 * label followed by + if enabled and - if not.
	 */
	private String menu() {
		String str = "";
		for (int i = 0; i < mnb.getMenu(0).getItemCount(); i++) {
			MenuItem mni = mnb.getMenu(0).getItem(i);
			str += mni.getLabel() + (mni.isEnabled() ? "+ " : "- ");
		}
		return str;
	}

	@Test
	void movesFormThroughItsStates() throws Exception {
		stchng.setRecordExists(false);
		stchng.doBrowse();
		assertEquals("BROWSE", delivered());
		// With no record, BROWSE enables only New, Help and the key field, giving the flags new,
		// store, delete, cancel, help, key, user = 1,0,0,0,1,1,0.
		assertEquals("1000110", enabled());
		assertEquals("New ...+ Store- Cancel- Delete- Help+ ", menu());

		click(btnNew);
		assertEquals("NEW", delivered());
		assertEquals("0001101", enabled());
		change(chkLocked);                       // a locked component triggers nothing
		assertEquals("", delivered());
		change(chkUser);
		assertEquals("CHANGE", delivered());
		assertEquals("0101101", enabled());
		click(mnb.getMenu(0).getItem(1));        // Edit > Store
		assertEquals("STORE", delivered());
		assertEquals("0000100", enabled());

		stchng.setRecordExists(true);
		stchng.doBrowse();
		assertEquals("BROWSE", delivered());
		// Now that a record exists, Delete and the user field are enabled in BROWSE as well.
		assertEquals("1010111", enabled());
		change(chkUser);
		assertEquals("CHANGE", delivered());
		stchng.doDelete();                       // vetoed: the form stays in CHANGE
		// The listener still records DELETE, but its reset vetoes the change, so the flags stay
		// those of CHANGE.
		assertEquals("DELETE", delivered());
		assertEquals("0101101", enabled());
		assertTrue(stchng.toString().contains("STATE_CHANGE"), stchng.toString());
		click(btnCancel);
		assertEquals("CANCEL", delivered());
		assertEquals("0000100", enabled());
		stchng.doBrowse();
		stchng.doDelete();
		// Without a change beforehand the listener does not veto, so this DELETE stands.
		assertEquals("BROWSE,DELETE", delivered());
		assertTrue(stchng.toString().contains("STATE_DELETE"), stchng.toString());
		stchng.dispose();
	}
}
