package de.norvania.sort;

/**
 * A little java.util.Comparator drop-in replacement that can be
 * used to compare two java.lang.String objects with positive or
 * negative results whether one string is alphabetically before,
 * after or equal to the other.
 * <p>
 * To be used with de.norvania.sort.HelperSort's sorting methods.
 * 
 *
 */
public class ComparatorString implements Comparator {
	
	public int compare (Object obj1, Object obj2) {
		// Non-String arguments throw ClassCastException. Ordering is by char value, so "Z" sorts
		// before "a".
		return ((String)obj1).compareTo((String)obj2);
	}
	
}
