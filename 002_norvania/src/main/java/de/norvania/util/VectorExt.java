/*
 * Keeps an ordered list of key and data pairs inside a Vector. Each pair is stored as a KeyData
 * holding objKey and objData. Lookups by key or by data scan the list in order with equals and
 * return the first match. Null slots, which setSize can create, are skipped. Positional access
 * goes through keyDataAt, which casts the stored element to KeyData.
 */
package de.norvania.util;

import java.util.Vector;

public class VectorExt implements Cloneable {
  protected Vector vec = null;
  
  public VectorExt() {
    vec = new Vector();
  }
  public VectorExt(int initialCapacity) {
    vec = new Vector(initialCapacity);
  }
  public VectorExt(int initialCapacity, int capacityIncrement) {
    vec = new Vector(initialCapacity, capacityIncrement);
  }
  public void addElement(Object key, Object data) {
    vec.addElement(new KeyData(key, data));
  } 
  
  public final int capacity() {
    return vec.capacity();
  }

  /**
   * Copies the wrapper and its Vector, then replaces each non-null entry with a clone of its
   * KeyData, so pairs are not shared with the copy.
   */
  public synchronized Object clone() {
    try {
      VectorExt v = (VectorExt)super.clone();
      v.vec = (Vector)vec.clone();
      for(int i = vec.size(); i-- > 0;) {
        Object o = vec.elementAt(i);
        if(o != null) {
          v.vec.setElementAt(((KeyData)o).clone(), i);
        }
      }
      return v;
    }
    catch(CloneNotSupportedException e) {
      throw new InternalError("clone failed on net.conacom.awt.ConacomComponent VectorExt");
    }
  }
  public final synchronized boolean containsData(Object objData) {
    if(indexOfData(objData) >= 0) return true;
    return false;
  }
  
  public final synchronized boolean containsKey(Object objKey) {
    if(indexOfKey(objKey) >= 0) return true;
    return false;
  }


  /**
   * Clears the current contents first. If a non-KeyData element appears, the exception is thrown
   * after the elements before it have already been added.
   */
  public void copyFrom(Object[] o) {
    vec.removeAllElements();
    Object kd;
    for(int i = 0, j = o.length; i < j; i++) {
      kd = o[i];
      if(kd instanceof KeyData) vec.addElement((KeyData)kd);
      else throw new IllegalArgumentException("VectorExt.copyFrom() only accepts KeyData objects");
    }
  }
  
  /**
   * Allocates an array of the current size when o is null; otherwise the caller's array must hold
   * every element.
   */
  public Object[] copyInto(Object[] o) {
    if(o == null) o = new Object[vec.size()];
    vec.copyInto(o);
    return o;
  }
  
  public synchronized Object dataAt(int intIdx) {
    KeyData kd = keyDataAt(intIdx);
    if(kd != null) {
      return kd.objData;
    }
    return null;
  }
  
  public final synchronized void ensureCapacity(int minCapacity) {
    vec.ensureCapacity(minCapacity);
  }

  /**
   * Returns the data of the first pair whose key matches, or null when no key matches. A null
   * result does not show whether the key is missing or is stored with null data.
   */
  public Object getDataForKey(Object key) {
    int intFound = 0;
    return (intFound = indexOfKey(key)) > -1 ? dataAt(intFound) : null;
  }

  /**
   * A null objData matches a pair whose data is null; otherwise equals is called on the stored
   * data.
   */
  public int indexOfData(Object objData) {
    KeyData kd;
    for(int i = 0; i < vec.size(); i++) {
      kd = (KeyData)vec.elementAt(i);
      if(kd != null) {
        if(kd.objData != null) {
          if(kd.objData.equals(objData)) return i;
        }
        else if(objData == null) return i;
      }
    }
    return -1;
  }
  
  public int indexOfKey(Object objKey) {
    KeyData kd;
    for(int i = 0; i < vec.size(); i++) {
      kd = (KeyData)vec.elementAt(i);
      if(kd != null) {
        if(kd.objKey != null) {
          if(kd.objKey.equals(objKey)) return i;
        }
        else if(objKey == null) return i;
      }
    }
    return -1;
  }
  
  public void insertElementAt(KeyData kd, int i) {
    vec.insertElementAt(kd, i);
  }
  
  public synchronized Object keyAt(int intIdx) {
    KeyData kd = keyDataAt(intIdx);
    if(kd != null) {
      return kd.objKey;
    }
    return null;
  }

  public synchronized KeyData keyDataAt(int intIdx) {
    return (KeyData)vec.elementAt(intIdx);
  }

  public void removeAllElements() {
    vec.removeAllElements();
  }
    
  public void removeElementAt(int i) {
    vec.removeElementAt(i);
  }

  public void setElementAt(KeyData kd, int intIndex) {
    vec.setElementAt(kd, intIndex);
  }
    
  public void setSize(int s) {
    vec.setSize(s);
  } 
  public int size() {
    return vec.size();
  }
   
  public final synchronized void trimToSize() {
    vec.trimToSize();
  }
}
