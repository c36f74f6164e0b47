package de.norvania.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;

/**
 * Ein SeparatorPanel erm√∂glicht die Anzeige eines Trenners innerhalb einer Komponente := a SeparatorPanel enables to display a scission between components.
 */
public class SeparatorPanel extends Panel {
	/**
	 * Keep this value fixed so that previously serialized panels can still be read.
	 */
	static final long serialVersionUID = 134941921436505990L;

	private int intWidth = 0;
	private int intHeigth = 0;
	private int margine = 0;
	private int prefferedWidth = 0;
	private int prefferedHeigth = 0;
	private int intDummy = 0;
	/**
	 * Das Panel wir entweder horizontal angezeigt, oder vertikal := orientation of this panel is either vertically or horizontally.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int orientation = HORIZONTAL;
/**
 * Returns the margine (left & right side) of the separator bar.
 * @return int
 */
public int getMargine(){

	return margine;
	
}
/**
 * returns the orientation of this separator, wether it is vertical oder horizontal.
 * @return int
 */
public int getOrientation(){

	return orientation;	
	
}
/**
 * Returns the preffered heigth of this separator-panel.
 * @return int
 */
public int getPrefferedHeigth(){

	return prefferedHeigth;
	
}
/**
 * Returns the preffered weidth of this separator-panel.
 * @return int
 */
public int getPrefferedWidth(){

	return prefferedWidth;
	
}
/**
 * Returns all Properties of this SeparatorPanel as object.
 * @return SeparatorPanelProperties
 */
public SeparatorPanelProperties getProperties(){

	SeparatorPanelProperties sepProp = new SeparatorPanelProperties();
	sepProp.intOrientation = orientation;
	sepProp.intMargine = margine;
	sepProp.intPrefferedHeigth = prefferedHeigth;
	sepProp.intPrefferedWidth = prefferedWidth;
	
	return sepProp;
	
}
/**
 * Paints the SeparatorPanel.
 * @param g java.awt.Graphics
 */
public void paint(Graphics g) {
	
	int lineX;
	int lineY;
	
	if (g == null) {super.paint(g); return;}

	intWidth = super.getSize().width;
	intHeigth = super.getSize().height;

	// A panel with no area gets no bar.
	if ((intHeigth <= 0) || (intWidth <= 0)) {super.paint(g); return;}	//Panel nicht groÔøΩ genug

	int lineHeight = 0;
	int shiftX = 0;
	int shiftY = 0;

	// Any orientation value other than VERTICAL is drawn horizontally.
	if ( orientation == VERTICAL) {
		lineHeight = intHeigth - margine * 2;
		lineX = intWidth / 2;
		lineY = margine;
		shiftX = 1;
	} else {
		lineHeight = intWidth - margine * 2;
		lineX = margine;
		lineY = intHeigth / 2;
		shiftY = 1;
	}
	

	// Margins take up the whole length, so only the default panel painting happens.
	if (lineHeight <= 0){super.paint(g); return;} //Panel zu klein, Margine nicht ber√ºcksichtigt.

	g.setColor(SystemColor.activeCaptionBorder);
	// The shift factors give the bar lineHeight along its length and 2 pixels across it.
	// Horizontal, width 200, height 20, margine 10: a rectangle at (10,10) that is 180 wide and 2
	// high.
	g.draw3DRect(lineX, lineY, shiftY*lineHeight+shiftX*2, shiftX*lineHeight+shiftY*2, false);

}
/**
 * Return the preffered size.
 * @return java.awt.Dimension
 */
public Dimension preferredSize() {

	Dimension d = new Dimension();
	
	// A preferred width of 0 means the size computed by Panel is used, so 0 can never be requested
	// explicitly.
	if (prefferedWidth == 0){
		d.width = super.preferredSize().width;
	} else {
		d.width = prefferedWidth;
	}

	if (prefferedHeigth == 0){
		d.height = super.preferredSize().height;
	} else {
		d.height = prefferedHeigth;
	}
	
	return d;

}
/**
 * Sets the margine (left & right side) of the separator bar.
 * @param marg int
 */
public void setMargine(int marg){

	margine = marg;
	
}
/**
 * sets the orientation of this separator, either vertically oder horizontally.
 * @param ornt int
 */
public void setOrientation(int ornt){

	orientation = ornt;

}
/**
 * Sets the preffered heigth of this separator-panel.
 * @param pH int
 */
public void setPreferredHeigth(int pH){
	
	prefferedHeigth = pH;
	// Invalidating and relaying out the parent makes the new preferred size take effect at once.
	invalidate();	
	if (getParent() != null) {getParent().doLayout();}
	
}
/**
 * Sets the preffered weidth of this separator-panel.
 * @param pW int
 */
public void setPreferredWidth(int pW){
	
	prefferedWidth = pW;
	invalidate();	
	if (getParent() != null) {getParent().doLayout();}
	
	
}
/**
 * Sets all Properties of this SeparatorPanel from the given object.
 * @param sepProp SeparatorPanelProperties
 */
public void setProperties(SeparatorPanelProperties sepProp){

	// sepProp must not be null.
	orientation = sepProp.intOrientation;
	margine = sepProp.intMargine;
	prefferedHeigth = sepProp.intPrefferedHeigth;
	prefferedWidth = sepProp.intPrefferedWidth;
	
}
/**
 * Sets the Size of this separator-panel.
 * @param width int
 * @param heigth int
 */
public void setSize(int width, int heigth){

	intWidth = width;
	intHeigth = heigth;
	super.setSize(intWidth, intHeigth);
	
}
}
