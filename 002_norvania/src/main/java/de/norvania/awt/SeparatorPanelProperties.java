/*
 * Holds a separator panel's preferred height, width, orientation and margin as four ints for a
 * property editor. getAsText and setAsText turn them into and back from one text, with the four
 * values joined by a single separator character. Java serialization goes through writeObject and
 * readObject, which write and read the same four ints in the same order.
 */
package de.norvania.awt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Eigenschaften des SeparatorPanel
 * ===============================================
 * Für den Property-Editor
 *
 */
public class SeparatorPanelProperties implements Serializable{
	static final long serialVersionUID = -5720922013071976L;
	/**
	 * Both getAsText and the tokenizer in setAsText use this one character, so the two stay
	 * compatible.
	 */
	private static final transient String strSeparator  = "\u00ad";	//"char erzeugt durch alt+0173"

    /**
     * All four ints are transient, so only the explicit writeInt calls in writeObject put them in
     * the stream.
     */
    public transient int intPrefferedWidth;
    public transient int intPrefferedHeigth;
    public transient int intOrientation;
    public transient int intMargine;
    /**
     * Not serialized and not compared by equals.
     */
    public transient String[] orients = new String[2];


	public SeparatorPanelProperties() {
		super();
		intPrefferedHeigth=5;
		intPrefferedWidth=0;
		intOrientation =0;
		intMargine =0;
		orients[0]="VERTICAL";
		orients[1]="HORIZONTAL";
	}

	/**
	 * The defaults are set first, so a null text keeps them.
	 */
	public SeparatorPanelProperties(String strProperties){
		this();
		setAsText(strProperties);

	}

	public boolean equals(Object obj) {
		if(!(obj instanceof SeparatorPanelProperties)){
			return false;
		}

		SeparatorPanelProperties tfep = (SeparatorPanelProperties)obj;
		boolean flag = true;
		// Only the four int fields decide equality.
		flag &= tfep.intPrefferedHeigth == intPrefferedHeigth;
		flag &= tfep.intPrefferedWidth == intPrefferedWidth;
		flag &= tfep.intOrientation == intOrientation;
		flag &= tfep.intMargine == intMargine;

		return flag;
	}


	/**
	 * With the defaults, height 5 and the rest 0, this gives 5, 0, 0 and 0, each pair joined by
	 * the separator character.
	 */
	public String getAsText()
	{

		StringBuffer strb = new StringBuffer();
		strb.append(intPrefferedHeigth);
		strb.append(strSeparator);
		strb.append(intPrefferedWidth);
		strb.append(strSeparator);
		strb.append(intOrientation);
		strb.append(strSeparator);
		strb.append(intMargine);
		return strb.toString();

	}


	private void readObject(ObjectInputStream o) {
		try{
			// The read order must match the write order in writeObject.
			intPrefferedHeigth  = o.readInt();
			intPrefferedWidth = o.readInt();
			intOrientation  = o.readInt();
			intMargine = o.readInt();
			if(o.available() != 0){
				o.read();		// überzähliges Zeichen ausfiltern
			}
		}catch(java.io.IOException e){
				// Derzeit einfach ignorieren
		}catch(Exception e){
			System.out.println(new StringBuffer("SeparatorPanelProperties::readObject() ").
					append(e.getMessage()).append(",setting defaults").toString());
				intPrefferedHeigth = 0;
				intPrefferedWidth = 0;
				intOrientation = 1;
				intMargine = 0;
		}
	}



	/**
	 * Liest Höhe, Breite, Ausrichtung und Rand aus dem
	 * mit getAsText erzeugten Text
	 */
	public void setAsText(String str) {
		if(str==null){
			return;
		}
		// Fewer than four tokens throws NoSuchElementException, and any tokens past the fourth are
		// ignored.
		StringTokenizer strt = new StringTokenizer(str,strSeparator);
		intPrefferedHeigth  = Integer.parseInt(strt.nextToken());
		intPrefferedWidth  = Integer.parseInt(strt.nextToken());
		intOrientation  = Integer.parseInt(strt.nextToken());
		intMargine  = Integer.parseInt(strt.nextToken());
	}



	private void writeObject(ObjectOutputStream oos) {

		try{

			oos.writeInt(intPrefferedHeigth);
			oos.writeInt(intPrefferedWidth);
			oos.writeInt(intOrientation);
			oos.writeInt(intMargine);

		}catch(IOException ioexception){
			System.out.println(new StringBuffer("SeperatedPanelProperties::writeObject() ").
				append(ioexception.getMessage()).toString());

		}
	}

}
