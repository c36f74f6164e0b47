package de.norvania.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Shows the modal MessageBox on the display and clicks its buttons. */
class MessageBoxTest {

	/**
	 * Title, labels and showing buttons of the last dialog inspected, joined by "|".
	 */
	private String strShown;

	@AfterEach
	void disposeWindows() {
		// Disposes owner frames and dialogs so the next test cannot find them.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	private boolean clickOn(boolean blnOkCancel, String strButton) throws Exception {
		Frame frm = new Frame("owner");
		frm.setBounds(100, 100, 400, 300);
		// The dialog is modal and blocks its caller, so it runs on its own thread; the task yields
		// the returned boolean.
		FutureTask<Boolean> task = new FutureTask<>(() -> blnOkCancel
				? MessageBox.OK_CANCEL(frm, "Question", "Really?")
				: MessageBox.OK(frm, "Note", "Done."));
		new Thread(task).start();

		Button btn = null;
		// Polls for up to 10 seconds until the dialog shows the wanted button.
		long lngEnd = System.currentTimeMillis() + 10000;
		while (btn == null && System.currentTimeMillis() < lngEnd) {
			for (Window w : Window.getWindows())
				if (w instanceof MessageBox && w.isShowing())
					btn = find((MessageBox) w, strButton);
			if (btn == null)
				Thread.sleep(20);
		}
		assertNotNull(btn, "dialog with button " + strButton + " not shown");
		lngEnd = System.currentTimeMillis() + 10000;
		// click as the button's peer does: post its ActionEvent to the AWT event queue; a click that
		// comes before the dialog waits for one would go unnoticed, so click until the dialog returns
		while (true) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					new ActionEvent(btn, ActionEvent.ACTION_PERFORMED, strButton));
			try {
				// Waits 200 ms per click, until the 10-second deadline passes.
				return task.get(200, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				if (System.currentTimeMillis() > lngEnd)
					throw e;
			}
		}
	}

	/** Finds the showing button with the label; notes the dialog's title, message and buttons. */
	private Button find(MessageBox msg, String strButton) {
		Button btnRes = null;
		strShown = msg.getTitle();
		for (Component c : all(msg)) {
			if (c instanceof Label)
				strShown += "|" + ((Label) c).getText();
			if (c instanceof Button && c.isShowing()) {
				strShown += "|" + ((Button) c).getLabel();
				// Hidden buttons are not counted, so strShown lists only what the user can see.
				if (((Button) c).getLabel().equals(strButton))
					btnRes = (Button) c;
			}
		}
		return btnRes;
	}

	/**
	 * Lists all components depth-first, including those nested in containers.
	 */
	private static java.util.List<Component> all(java.awt.Container cnt) {
		java.util.List<Component> lst = new java.util.ArrayList<>();
		for (Component c : cnt.getComponents()) {
			lst.add(c);
			if (c instanceof java.awt.Container)
				lst.addAll(all((java.awt.Container) c));
		}
		return lst;
	}

	@Test
	void okAndOkCancelReturnWhatWasClicked() throws Exception {
		assertTrue(clickOn(false, "OK"));
		assertEquals("Note|Done.|OK", strShown);
		assertFalse(clickOn(true, "Cancel"));
		assertEquals("Question|Really?|OK|Cancel", strShown);
		assertTrue(clickOn(true, "OK"));
	}
}
