/*
 * Holds a public key and data object pair that can be cloned and printed as
 * SimpleClassName[key=...:data=...].
 */
package de.norvania.util;

/**
 * Superclass to hold key/data values
 */
public class KeyData implements Cloneable {
	public Object objKey;
	public Object objData;
	
	public KeyData() {
		super();
	}
	
	public KeyData(Object objKey, Object objData) {
		super();
		this.objKey = objKey;
		this.objData = objData;
	}

	/**
	 * Object.clone copies only the field references, so the copy shares its key and data objects.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("clone failed on KeyData");
		}
	}

	protected String paramString() {
		return new StringBuffer().append("key=").append(objKey).append(":")
								 .append("data=").append(objData).toString();
	}

	public String toString() {
		String cl = getClass().getName();
		// Keeps the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name
		// stays.
		cl = cl.substring(cl.lastIndexOf('.')+1);
		return new StringBuffer().append(cl).append('[').append(paramString()).append(']').toString();
	}
}
