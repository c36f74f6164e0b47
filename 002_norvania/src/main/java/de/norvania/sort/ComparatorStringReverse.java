/*
 * Compares strings read back to front, so "xa" sorts before "ab" because "ax" precedes "ba".
 */
package de.norvania.sort;

public class ComparatorStringReverse implements Comparator {
	
	public int compare (Object obj1, Object obj2) {
		StringBuffer str1 = new StringBuffer((String)obj1).reverse();
		StringBuffer str2 = new StringBuffer((String)obj2).reverse();
		return str1.toString().compareTo(str2.toString());
	}
	
}
