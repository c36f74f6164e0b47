/*
 * Shows a modal AWT dialog with a message label above OK and Cancel buttons, and reports which
 * button closed it. Each component is built lazily by a getter that caches it in a field.
 * initialize assembles the components into the dialog and registers the dialog as the listener of
 * both buttons. A button press goes through actionPerformed to a connEtoC method, which sets
 * blnResult and hides the dialog. The static OK and OK_CANCEL helpers set button visibility, title
 * and text, then centre the dialog over the frame. Because the dialog is modal, their
 * setVisible(true) returns only after it is hidden, so blnResult then holds the answer.
 */
package de.norvania.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;

/**
 * This component is a dialog for displaying messages.
 */
public class MessageBox extends Dialog implements ActionListener {
	/**
	 * Stays false until OK is pressed, so Cancel or any other way of hiding the dialog yields
	 * false.
	 */
	private boolean blnResult = false;

	private Button ivjbtnMsg_Cancel = null;
	private Button ivjbtnMsg_OK = null;
	private Label ivjlblMsg_Text = null;
	private Panel ivjpnlMsg_Action = null;
	private StructurePanel ivjspnlMsg = null;
	/**
	 * All components are built and both buttons wired in the constructor, before the static
	 * helpers touch any getter.
	 */
	public MessageBox(Frame parent) {
		super(parent);
		initialize();
	}
	/**
	 * Method triggered when an Action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		// Identity comparison works because each getter returns the same cached instance after its
		// first call.
		if (e.getSource() == getbtnMsg_OK())
			connEtoC2();
		if (e.getSource() == getbtnMsg_Cancel())
			connEtoC3();
	}
	public void btnMsg_Cancel_ActionEvents() {
		/**
		 * This option returns a boolean value of false
		**/
	
		blnResult = false;
		// Hiding the modal dialog releases the blocked setVisible(true) in OK or OK_CANCEL, so
		// blnResult must already be set by this point.
		this.setVisible(false);
	
	}
	public void btnMsg_OK_ActionEvents() {
		/**
		 * This button returns a boolean value of true
		**/
	
		blnResult = true;
		// Same order as for Cancel: the result is set before hiding, so the waiting caller reads
		// true.
		this.setVisible(false);
	
	}
	/**
	 * connEtoC2:  (btnMsg_OK.action.actionPerformed(java.awt.event.ActionEvent) --> MessageBox.btnMsg_OK_ActionEvents()V)
	 */
	private void connEtoC2() {
		// Any Throwable from the handler goes to handleException instead of propagating into the
		// AWT event dispatch.
		try {
			this.btnMsg_OK_ActionEvents();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/**
	 * connEtoC3:  (btnMsg_Cancel.action.actionPerformed(java.awt.event.ActionEvent) --> MessageBox.btnMsg_Cancel_ActionEvents()V)
	 */
	private void connEtoC3() {
		try {
			this.btnMsg_Cancel_ActionEvents();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/**
	 * Return the btnMsg_Cancel property value.
	 * @return java.awt.Button
	 */
	private Button getbtnMsg_Cancel() {
		// The button is created and named on the first call only; later calls return the cached
		// button.
		if (ivjbtnMsg_Cancel == null) {
			try {
				ivjbtnMsg_Cancel = new java.awt.Button();
				ivjbtnMsg_Cancel.setName("btnMsg_Cancel");
				ivjbtnMsg_Cancel.setLabel("Cancel");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjbtnMsg_Cancel;
	}
	/**
	 * Return the btnMsg_OK property value.
	 * @return java.awt.Button
	 */
	private Button getbtnMsg_OK() {
		if (ivjbtnMsg_OK == null) {
			try {
				ivjbtnMsg_OK = new java.awt.Button();
				ivjbtnMsg_OK.setName("btnMsg_OK");
				ivjbtnMsg_OK.setLabel("OK");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjbtnMsg_OK;
	}
	private static void getBuilderData() {
	}
	/**
	 * Return the lblMsg_Text property value.
	 * @return java.awt.Label
	 */
	private Label getlblMsg_Text() {
		if (ivjlblMsg_Text == null) {
			try {
				ivjlblMsg_Text = new java.awt.Label();
				ivjlblMsg_Text.setName("lblMsg_Text");
				ivjlblMsg_Text.setText(".");
				ivjlblMsg_Text.setBackground(SystemColor.control);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjlblMsg_Text;
	}
	/**
	 * Return the pnlMsg_Action property value.
	 * @return java.awt.Panel
	 */
	private Panel getpnlMsg_Action() {
		// Both constraint objects are allocated on every call but used only on the first, when the
		// panel is still null.
		java.awt.GridBagConstraints constraintsbtnMsg_OK = new java.awt.GridBagConstraints();
		java.awt.GridBagConstraints constraintsbtnMsg_Cancel = new java.awt.GridBagConstraints();
		if (ivjpnlMsg_Action == null) {
			try {
				ivjpnlMsg_Action = new java.awt.Panel();
				ivjpnlMsg_Action.setName("pnlMsg_Action");
				ivjpnlMsg_Action.setLayout(new GridBagLayout());
				ivjpnlMsg_Action.setBackground(SystemColor.control);
				constraintsbtnMsg_OK.gridx = 0; constraintsbtnMsg_OK.gridy = 0;
				constraintsbtnMsg_OK.gridwidth = 1; constraintsbtnMsg_OK.gridheight = 1;
				constraintsbtnMsg_OK.anchor = GridBagConstraints.CENTER;
				constraintsbtnMsg_OK.weightx = 0.0;
				constraintsbtnMsg_OK.weighty = 0.0;
				// The nested getpnlMsg_Action call returns the field assigned just above, so it
				// does not recurse. OK sits in column 0 and Cancel in column 1 of one row; zero
				// weights keep both at preferred size, centred.
				getpnlMsg_Action().add(getbtnMsg_OK(), constraintsbtnMsg_OK);
				constraintsbtnMsg_Cancel.gridx = 1; constraintsbtnMsg_Cancel.gridy = 0;
				constraintsbtnMsg_Cancel.gridwidth = 1; constraintsbtnMsg_Cancel.gridheight = 1;
				constraintsbtnMsg_Cancel.anchor = GridBagConstraints.CENTER;
				constraintsbtnMsg_Cancel.weightx = 0.0;
				constraintsbtnMsg_Cancel.weighty = 0.0;
				getpnlMsg_Action().add(getbtnMsg_Cancel(), constraintsbtnMsg_Cancel);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjpnlMsg_Action;
	}
	/**
	 * Return the spnlMsg property value.
	 * @return StructurePanel
	 */
	private StructurePanel getspnlMsg() {
		if (ivjspnlMsg == null) {
			try {
				ivjspnlMsg = new de.norvania.awt.StructurePanel();
				ivjspnlMsg.setName("spnlMsg");
				ivjspnlMsg.setLayout(new BorderLayout());
				// The label is placed in the Center region of the BorderLayout, so it takes all of
				// the panel's space.
				getspnlMsg().add(getlblMsg_Text(), "Center");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjspnlMsg;
	}
	/**
	 * Called whenever the part throws an exception.
	 * @param exception java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
	}
	/**
	 * Initializes connections
	 */
	private void initConnections() {
		getbtnMsg_OK().addActionListener(this);
		getbtnMsg_Cancel().addActionListener(this);
	}
	/**
	 * Initialize the class.
	 */
	private void initialize() {
		this.setName("MessageBox");
		this.setLayout(new BorderLayout());
		this.setBackground(SystemColor.control);
		this.setSize(426, 91);
		// Modality is what makes setVisible(true) block in the static helpers until a button hides
		// the dialog.
		this.setModal(true);
		this.add(getspnlMsg(), "Center");
		this.add(getpnlMsg_Action(), "South");
		// Both buttons already exist at this point because getpnlMsg_Action created them.
		initConnections();
	}
	/**
	 * main entrypoint - starts the part when it is run as an application
	 * @param args java.lang.String[]
	 */
	public static void main(java.lang.String[] args) {
		try {
			MessageBox aMessageBox = new MessageBox(new Frame());
			aMessageBox.setModal(true);
			// Loads a window-closer class by name through reflection and builds it with the dialog
			// as its argument. Any failure, including the class being absent, is ignored and the
			// dialog is still shown.
			try {Class aCloserClass = Class.forName("com.ibm.uvm.abt.edit.WindowCloser");
			Class[] parmTypes = { java.awt.Window.class };
			Object[] parms    = { aMessageBox };
			Constructor aCtor = aCloserClass.getConstructor(parmTypes);
			aCtor.newInstance(parms); }
			catch (Throwable exc) {
			}
			aMessageBox.setVisible(true);
		} catch (Throwable exception) {
			System.err.println("In main() von java.awt.Dialog trat eine Ausnahmebedingung auf");
			exception.printStackTrace(System.out);
		}
	}
	public static final boolean OK(java.awt.Frame frm, String strTitle, String strMsg){
			
		MessageBox msg;
		msg	= new MessageBox(frm);
		// Only OK is visible, so the only button answer is true.
		msg.getbtnMsg_OK().setVisible(true);
		msg.getbtnMsg_Cancel().setVisible(false);
		msg.setTitle(strTitle);
		msg.getlblMsg_Text().setText(strMsg);
		// pack resizes the dialog to fit the message, replacing the 426x91 size set in initialize.
		// It must run before the size is read for centring.
		msg.pack();
		int x;
		int y;
		x = frm.getLocation().x;
		y = frm.getLocation().y;
		int frmWidth;
		int frmHeight;
		frmWidth = frm.getSize().width;
		frmHeight = frm.getSize().height;
		int msgWidth;
		int msgHeight;
		msgWidth = msg.getSize().width;
		msgHeight = msg.getSize().height;
	
	
		// Centres the dialog on the frame. Example: frame at (100,50) sized 800x600 and dialog
		// sized 300x100 give x = 100+400-150 = 350 and y = 50+300-50 = 300.
		x = x + frmWidth / 2 - msgWidth / 2;
		y = y + frmHeight / 2 - msgHeight / 2;	
		msg.setLocation(x,y);
		// Blocks here until a button hides the dialog; blnResult is read only after that.
		msg.setVisible(true);
		boolean blnR = msg.blnResult;
	
		return blnR;
		
	}
	public static final boolean OK_CANCEL(java.awt.Frame frm, String strTitle, String strMsg){
			
		MessageBox msg;
		msg	= new MessageBox(frm);
		msg.getbtnMsg_OK().setVisible(true);
		// Both buttons are shown, so the result is true for OK and false for Cancel.
		msg.getbtnMsg_Cancel().setVisible(true);
		msg.setTitle(strTitle);
		msg.getlblMsg_Text().setText(strMsg);
		msg.pack();
		int x;
		int y;
		x = frm.getLocation().x;
		y = frm.getLocation().y;
		int frmWidth;
		int frmHeight;
		frmWidth = frm.getSize().width;
		frmHeight = frm.getSize().height;
		int msgWidth;
		int msgHeight;
		msgWidth = msg.getSize().width;
		msgHeight = msg.getSize().height;
	
	
		// The same centring as in OK. The result can be negative: a frame at x=0 that is 200 wide,
		// with a 300-wide dialog, gives x = -50.
		x = x + frmWidth / 2 - msgWidth / 2;
		y = y + frmHeight / 2 - msgHeight / 2;	
		msg.setLocation(x,y);
		msg.setVisible(true);
		boolean blnR = msg.blnResult;
	
		return blnR;
		
	}
}
