package de.norvania.sort;

/**
 * Small interface that allows to compare two Object instances.
 *
 */
public interface Comparator {

	/**
	 * Callers in HelperSort look only at the sign of the result: negative, zero or positive.
	 */
	public int compare (Object obj1, Object obj2);

}
