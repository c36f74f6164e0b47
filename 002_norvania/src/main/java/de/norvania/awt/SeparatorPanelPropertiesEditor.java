package de.norvania.awt;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

/**
 * Property-Editor für SeparatorPanelProperties.
 */
public class SeparatorPanelPropertiesEditor extends Panel 
		implements FocusListener,PropertyEditor {
	private Label ivjmargine = null;
	private Label ivjorientation = null;
	private Choice ivjchsOrientation = null;
	private TextField ivjtxtMargine = null;
	private Label ivjLabel1 = null;
	private Label ivjLabel2 = null;
	private TextField ivjtxtHeigth = null;
	private TextField ivjtxtWidth = null;
	private int intBckHeigth;  // zwischenpuffer für Eigenschaftswert
	private int intBckWidth;	// zwischenpuffer für Eigenschaftswert
	private int intBckMargine;

public SeparatorPanelPropertiesEditor() {
	super();
	initialize();
}
/**
 * Listeners are not stored, and this editor never fires a PropertyChangeEvent.
 */
public void addPropertyChangeListener(PropertyChangeListener listener) {
}
/**
 * connEtoC1:  (txtWidth.focus.focusLost(java.awt.event.FocusEvent) --> SeperatedPanelPropertiesEditor.txtWidth_FocusLost(Ljava.awt.event.FocusEvent;)V)
 * @param arg1 java.awt.event.FocusEvent
 */
private void connEtoC1(FocusEvent arg1) {
	// Anything thrown by the handler is passed to handleException and discarded, so focus handling
	// never propagates an error.
	try {
		this.txtWidth_FocusLost(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC2:  (txtHeigth.focus.focusLost(java.awt.event.FocusEvent) --> SeperatedPanelPropertiesEditor.txtHeigth_FocusLost(Ljava.awt.event.FocusEvent;)V)
 * @param arg1 java.awt.event.FocusEvent
 */
private void connEtoC2(FocusEvent arg1) {
	try {
		this.txtHeigth_FocusLost(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC3:  (txtMargine.focus.focusLost(java.awt.event.FocusEvent) --> SeperatedPanelPropertiesEditor.txtMargine_FocusLost(Ljava.awt.event.FocusEvent;)V)
 * @param arg1 java.awt.event.FocusEvent
 */
private void connEtoC3(FocusEvent arg1) {
	try {
		this.txtMargine_FocusLost(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Invoked when a component gains the keyboard focus.
 */
public void focusGained(FocusEvent e) {
}
/**
 * Invoked when a component loses the keyboard focus.
 */
public void focusLost(FocusEvent e) {
	// The source is matched by identity against the three text fields. Focus events from other
	// components are ignored.
	if (e.getSource() == gettxtWidth()) 
		connEtoC1(e);
	if (e.getSource() == gettxtHeigth()) 
		connEtoC2(e);
	if (e.getSource() == gettxtMargine()) 
		connEtoC3(e);
}
/**
 * Returns the current value of the editor as text.
 * @return the text representation of the property value
 */
public String getAsText() {
	// The text is built from a fresh getValue(), so it throws on non-numeric field text just as
	// getValue does.
	return ((SeparatorPanelProperties) getValue()).getAsText();
}
/**
 * Return the chsOrientation property value.
 * @return java.awt.Choice
 */
private Choice getchsOrientation() {
	// Components are created on first access. handleException discards any failure, so a getter
	// can return null or a partly configured component.
	if (ivjchsOrientation == null) {
		try {
			ivjchsOrientation = new Choice();
			ivjchsOrientation.setName("chsOrientation");
			ivjchsOrientation.setFont(new Font("dialog", 0, 10));
			ivjchsOrientation.setBackground(SystemColor.activeCaptionText);
			ivjchsOrientation.setBounds(91, 143, 95, 46);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchsOrientation;
}
/**
 * The panel itself is the custom editor, matching supportsCustomEditor() returning true.
 */
public Component getCustomEditor() {
	return this;
}
/**
 * Returns java code that builds this object.
 * @return A String representing a java initialization statement
 */
public String getJavaInitializationString() {
	
	// getAsText() is wrapped as a string literal, so text "x" yields new
	// SeparatorPanelProperties("x").
	return new StringBuffer("new SeparatorPanelProperties(\"").
		append(getAsText()).append("\")").toString();
}
/**
 * Return the Label1 property value.
 * @return java.awt.Label
 */
private Label getLabel1() {
	if (ivjLabel1 == null) {
		try {
			ivjLabel1 = new Label();
			ivjLabel1.setName("Label1");
			ivjLabel1.setText("Height");
			ivjLabel1.setBounds(25, 66, 40, 23);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel1;
}
/**
 * Return the Label2 property value.
 * @return java.awt.Label
 */
private Label getLabel2() {
	if (ivjLabel2 == null) {
		try {
			ivjLabel2 = new Label();
			ivjLabel2.setName("Label2");
			ivjLabel2.setText("Width");
			ivjLabel2.setBounds(27, 35, 34, 23);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel2;
}
/**
 * Return the margine property value.
 * @return java.awt.Label
 */
private Label getmargine() {
	if (ivjmargine == null) {
		try {
			ivjmargine = new Label();
			ivjmargine.setName("margine");
			ivjmargine.setText("Margin");
			ivjmargine.setBounds(19, 103, 48, 17);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjmargine;
}
/**
 * Return the orientation property value.
 * @return java.awt.Label
 */
private Label getorientation() {
	if (ivjorientation == null) {
		try {
			ivjorientation = new Label();
			ivjorientation.setName("orientation");
			ivjorientation.setText("Orientation");
			ivjorientation.setBounds(9, 142, 63, 23);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjorientation;
}
/**
 * Returns the valid tags if the type is STRING_TYPE
 * @return java.lang.String[]
 */
public String[] getTags() {

	// Null means the value has no fixed set of text tags.
	return null;
}
/**
 * Return the txtHeigth property value.
 * @return java.awt.TextField
 */
private TextField gettxtHeigth() {
	if (ivjtxtHeigth == null) {
		try {
			ivjtxtHeigth = new TextField();
			ivjtxtHeigth.setName("txtHeigth");
			ivjtxtHeigth.setFont(new Font("dialog", 0, 10));
			ivjtxtHeigth.setText("2");
			ivjtxtHeigth.setBackground(SystemColor.activeCaptionText);
			ivjtxtHeigth.setBounds(91, 66, 37, 22);
			ivjtxtHeigth.setColumns(3);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtHeigth;
}
/**
 * Return the txtMargine property value.
 * @return java.awt.TextField
 */
private TextField gettxtMargine() {
	if (ivjtxtMargine == null) {
		try {
			ivjtxtMargine = new TextField();
			ivjtxtMargine.setName("txtMargine");
			ivjtxtMargine.setFont(new Font("dialog", 0, 10));
			ivjtxtMargine.setText("2");
			ivjtxtMargine.setBackground(SystemColor.activeCaptionText);
			ivjtxtMargine.setBounds(91, 104, 37, 22);
			ivjtxtMargine.setColumns(3);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtMargine;
}
/**
 * Return the txtWidth property value.
 * @return java.awt.TextField
 */
private TextField gettxtWidth() {
	if (ivjtxtWidth == null) {
		try {
			ivjtxtWidth = new TextField();
			ivjtxtWidth.setName("txtWidth");
			ivjtxtWidth.setFont(new Font("dialog", 0, 10));
			ivjtxtWidth.setText("2");
			ivjtxtWidth.setBackground(SystemColor.activeCaptionText);
			ivjtxtWidth.setBounds(91, 36, 37, 22);
			ivjtxtWidth.setColumns(3);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtWidth;
}
/**
 * Builds the property value from the editor fields.
 * @return java.lang.Object
 */
public Object getValue() {

	SeparatorPanelProperties sepProp = new SeparatorPanelProperties();

	// TextField text is parsed as is. Empty or non-numeric text makes getValue throw
	// NumberFormatException. The focus-lost handlers only repair a field once it loses focus.
	if(ivjtxtHeigth.getText()!=null){
		sepProp.intPrefferedHeigth = Integer.parseInt(ivjtxtHeigth.getText());
	}
	if(ivjtxtWidth.getText()!=null){
		sepProp.intPrefferedWidth =  Integer.parseInt(ivjtxtWidth.getText());
	}
	// Orientation is stored as the list index. The item order in init gives 0 for HORIZONTAL and 1
	// for VERTICAL.
	sepProp.intOrientation = ivjchsOrientation.getSelectedIndex();

	if(ivjtxtMargine.getText()!=null){
		sepProp.intMargine =  Integer.parseInt(ivjtxtMargine.getText());
	}
	return sepProp;
}
/**
 * Exceptions while building the components are ignored.
 */
private void handleException(Throwable exception) {
}
public void init() {

	//Strings im Dropdownfeld besetzen

	ivjchsOrientation.addItem("HORIZONTAL");
	// getValue and setValue depend on this item order. Reordering or inserting items changes what
	// each stored index means.
	ivjchsOrientation.addItem("VERTICAL");
	// New editors start with index 1, VERTICAL.
	ivjchsOrientation.select(1);
}
/**
 * initConnections
 */
private void initConnections() {
	this.gettxtWidth().addFocusListener(this);
	this.gettxtHeigth().addFocusListener(this);
	this.gettxtMargine().addFocusListener(this);
}
/**
 * Builds the panel and its components.
 */
private void initialize() {
	this.setName("SeperatedPanelPropertiesEditor");
	// With no layout manager, the setBounds calls in the getters are absolute positions. 197 x 215
	// is sized to hold them.
	this.setLayout(null);
	this.setBackground(SystemColor.menu);
	this.setSize(197, 215);
	this.add(getmargine(), getmargine().getName());
	this.add(gettxtMargine(), gettxtMargine().getName());
	this.add(getorientation(), getorientation().getName());
	this.add(getchsOrientation(), getchsOrientation().getName());
	this.add(getLabel1(), getLabel1().getName());
	this.add(gettxtHeigth(), gettxtHeigth().getName());
	this.add(getLabel2(), getLabel2().getName());
	this.add(gettxtWidth(), gettxtWidth().getName());
	// init() uses ivjchsOrientation directly, so it must run after the getchsOrientation() call
	// above has created it.
	initConnections();
	init();
}
public boolean isPaintable() {
	return false;
}
/**
 * Starts the application.
 * @param args an array of command-line arguments
 */
public static void main(java.lang.String[] args) {
	try {
		Frame frame;
		try {
			// If the optional test frame class cannot be loaded or created, a plain Frame is used
			// instead.
			Class aFrameClass = Class.forName("com.ibm.uvm.abt.edit.TestFrame");
			frame = (Frame)aFrameClass.newInstance();
		} catch (java.lang.Throwable e) {
			frame = new Frame();
		}

		SeparatorPanelPropertiesEditor aSeperatedPanelPropertiesEditor;
		aSeperatedPanelPropertiesEditor = new SeparatorPanelPropertiesEditor();
		frame.add("Center", aSeperatedPanelPropertiesEditor);
		frame.setSize(aSeperatedPanelPropertiesEditor.getSize());
		frame.setVisible(true);
	} catch (Throwable exception) {
		System.err.println("In main() von java.awt.Panel trat eine Ausnahmebedingung auf");
		exception.printStackTrace(System.out);
	}
}
public void paintValue(Graphics gfx, Rectangle box) {
}
public void removePropertyChangeListener(PropertyChangeListener listener) {
}
/**
 * Setting the property value as a string is not supported.
 * @param text A string representing the value for this Object
 */
public void setAsText(String text) throws IllegalArgumentException {
}
public void setValue(Object obj) {


	// obj must be a SeparatorPanelProperties. Null throws NullPointerException and any other type
	// throws ClassCastException.
	SeparatorPanelProperties sepProp = (SeparatorPanelProperties)obj;

	// Fields show the given values. The same numbers are kept below as the fallback the focus-lost
	// handlers restore.
	ivjtxtHeigth.setText(String.valueOf(sepProp.intPrefferedHeigth));
	ivjtxtWidth.setText(String.valueOf(sepProp.intPrefferedWidth));
	ivjtxtMargine.setText(String.valueOf(sepProp.intMargine));
	// Choice.select throws IllegalArgumentException for an index other than 0 or 1.
	ivjchsOrientation.select(sepProp.intOrientation);

	// für Änderungstest
	intBckHeigth = sepProp.intPrefferedHeigth;
	intBckWidth = sepProp.intPrefferedWidth;
	intBckMargine = sepProp.intMargine;

}
public boolean supportsCustomEditor() {
	return true;
}
/**
 * Restores the last value if the height is not a number.
 */
public void txtHeigth_FocusLost(FocusEvent focusEvent) {

	// A non-numeric height is replaced by the value from the last setValue. Before any setValue
	// the fallback is the int default, so typing "abc" gives back "0", not the initial "2".
	try {
		Integer.parseInt(ivjtxtHeigth.getText());

	} catch (NumberFormatException ex) {
		ivjtxtHeigth.setText(String.valueOf(intBckHeigth));
	}
}
/**
 * Restores the last value if the margin is not a number.
 */
public void txtMargine_FocusLost(FocusEvent focusEvent) {
	try {
		Integer.parseInt(ivjtxtMargine.getText());
	} catch (NumberFormatException ex) {
		ivjtxtMargine.setText(String.valueOf(intBckMargine));
	}

}
/**
 * Restores the last value if the width is not a number.
 */
public void txtWidth_FocusLost(FocusEvent focusEvent) {
	try {
		Integer.parseInt(ivjtxtWidth.getText());
	} catch (NumberFormatException ex) {
		ivjtxtWidth.setText(String.valueOf(intBckWidth));
	}
}
}
