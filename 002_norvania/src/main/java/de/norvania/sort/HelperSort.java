package de.norvania.sort;

import de.norvania.util.HelperFormat;

import java.util.Vector;

public class HelperSort {

	private HelperSort () {
		// NOOP
	}

	/**
	 * Bubble sort a java.util.Vector according to ordering
	 * returned by comparator. Don't use this except for really
	 * small vectors -- it's ineffective anyway!
	 */
	public static final void bubble (Vector v, Comparator cmp) {
		boolean blnHasError = false;

		while (true) {
			// We will exit the sort if there is no swapping needed
			blnHasError = false;

			for (int i = 0; i < v.size() - 1; i++) {
				// Only adjacent pairs with compare > 0 are swapped, so equal elements keep their
				// order.
				if (cmp.compare(v.elementAt(i), v.elementAt(i + 1)) > 0) {
					HelperSort.swap(v, i, i + 1);
					blnHasError = true;
				}
			}

			// Stops after the first full pass with no swap; an empty or one-element vector exits
			// after a single pass with no comparisons.
			if (!blnHasError)
				break;
		}
	}

	/**
	 * Bubble sort an array of java.lang.Object objects according to ordering
	 * returned by comparator. Don't use this except for really
	 * small Object array's -- it's ineffective anyway!
	 */
	public static final void bubble (Object[] o, Comparator cmp) {
		boolean blnHasError = false;

		while (true) {
			// We will exit the sort if there is no swapping needed
			blnHasError = false;

			for (int i = 0; i < o.length - 1; i++) {
				if (cmp.compare(o[i], o[i + 1]) > 0) {
					HelperSort.swap(o, i, i + 1);
					blnHasError = true;
				}
			}

			if (!blnHasError)
				break;
		}
	}

	public static final boolean isSorted (Vector v, Comparator cmp) {
		// Equal neighbours count as sorted; empty and one-element inputs return true.
		for (int i = 1; i < v.size(); i++)
			if (cmp.compare(v.elementAt(i), v.elementAt(i - 1)) < 0)
				return false;
		return true;
	}

	public static final boolean isSorted (Object[] o, Comparator cmp) {
		for (int i = 1; i < o.length; i++)
			if (cmp.compare(o[i], o[i - 1]) < 0)
				return false;
		return true;
	}

	/**
	 * Test method only. 
	 */
	public static void main (String[] args) {
		Vector v = new Vector(5000);

		for (int i = 0; i < 1000; i++) {
			String s = String.valueOf((int)(Math.random() * 50000));
			v.addElement(HelperFormat.rset(s, 5, ' '));
		}

		Comparator cmp = new ComparatorString();

		Vector v2 = (Vector)v.clone();
		long l = System.currentTimeMillis();
		quick(v2, cmp);
		System.out.println("Quick: " + (System.currentTimeMillis() - l));
		l = System.currentTimeMillis();
		quick(v2, cmp);
		System.out.println("Quick sorted: " + (System.currentTimeMillis() - l));

		v2 = (Vector)v.clone();
		l = System.currentTimeMillis();
		shell(v2, cmp);
		System.out.println("Shell: " + (System.currentTimeMillis() - l));
		l = System.currentTimeMillis();
		shell(v2, cmp);
		System.out.println("Shell sorted: " + (System.currentTimeMillis() - l));

		l = System.currentTimeMillis();
		bubble(v2, cmp);
		System.out.println("Bubble: " + (System.currentTimeMillis() - l));
		l = System.currentTimeMillis();
		bubble(v2, cmp);
		System.out.println("Bubble sorted: " + (System.currentTimeMillis() - l));
	}

	private static final void qsort0 (Vector v, Comparator cmp, int intLwb, int intUpb) {
		int intLeft = intLwb;
		int intRight = intUpb;

		// Ranges of zero or one element end the recursion, so an empty input (0, -1) does nothing.
		if (intUpb > intLwb) {
			// The pivot is held by reference, so swaps that move the middle element do not change
			// its value.
			Object obj = v.elementAt((intLwb + intUpb) / 2);
			while (intLeft <= intRight) {
				// The bound checks keep the scans inside intLwb..intUpb. When the loop ends,
				// intRight < intLeft, and each side is then sorted on its own.
				while (intLeft < intUpb && cmp.compare(v.elementAt(intLeft), obj) < 0)
					intLeft++;
				while (intRight > intLwb && cmp.compare(v.elementAt(intRight), obj) > 0)
					intRight--;
				if (intLeft <= intRight) {
					HelperSort.swap(v, intLeft, intRight);
					intLeft++;
					intRight--;
				}
			}
			if (intLwb < intRight)
				qsort0(v, cmp, intLwb, intRight);
			if (intLeft < intUpb)
				qsort0(v, cmp, intLeft, intUpb);
		}
	}

	private static final void qsort0 (Object[] o, Comparator cmp, int intLwb, int intUpb) {
		int intLeft = intLwb;
		int intRight = intUpb;

		if (intUpb > intLwb) {
			Object obj = o[(intLwb + intUpb) / 2];
			while (intLeft <= intRight) {
				while (intLeft < intUpb && cmp.compare(o[intLeft], obj) < 0)
					intLeft++;
				while (intRight > intLwb && cmp.compare(o[intRight], obj) > 0)
					intRight--;
				if (intLeft <= intRight) {
					HelperSort.swap(o, intLeft, intRight);
					intLeft++;
					intRight--;
				}
			}
			if (intLwb < intRight)
				qsort0(o, cmp, intLwb, intRight);
			if (intLeft < intUpb)
				qsort0(o, cmp, intLeft, intUpb);
		}
	}

	/**
	 * Quick sort a java.util.Vector according to ordering
	 * returned by comparator.
	 */
	public static final void quick (Vector v, Comparator cmp) {
		qsort0(v, cmp, 0, v.size() - 1);
	}

	/**
	 * Quick sort an array of java.lang.Object objects according to ordering
	 * returned by comparator.
	 */
	public static final void quick (Object[] o, Comparator cmp) {
		qsort0(o, cmp, 0, o.length - 1);
	}

	/**
	 * Shell sort a java.util.Vector according to ordering
	 * returned by comparator.
	 */
	public static final void shell (Vector v, Comparator cmp) {
		int h = 1;
		
		// Gaps follow 1, 4, 13, 40, ...; h first overshoots the size, then each pass steps down
		// one. E.g. size 10: h reaches 13, then the passes use gaps 4, 1 and 0.
		while (h < v.size())
			h = 3 * h + 1;

		while (h > 0) {
			// The gap-1 pass is a plain insertion sort and leaves the data sorted. The gap-0 pass
			// compares each element with itself and changes nothing as long as compare(x, x) is 0.
			h = (h - 1) / 3;
			for (int i = h; i < v.size(); i++) {
				Object obj = v.elementAt(i);
				int j = 0;
				for (j = i - h; j >= 0 && cmp.compare(obj, v.elementAt(j)) < 0; j -= h)
					v.setElementAt(v.elementAt(j), j + h);
				v.setElementAt(obj, j + h);
			}
		}
	}

	/**
	 * Shell sort an array of java.lang.Object objects according to ordering
	 * returned by comparator.
	 */
	public static final void shell (Object[] o, Comparator cmp) {
		int h = 1;
		
		while (h < o.length)
			h = 3 * h + 1;

		while (h > 0) {
			h = (h - 1) / 3;
			for (int i = h; i < o.length; i++) {
				Object obj = o[i];
				int j = 0;
				for (j = i - h; j >= 0 && cmp.compare(obj, o[j]) < 0; j -= h)
					o[j + h] = o[j];
				o[j + h] = obj;
			}
		}
	}

	/**
	 * Swap two elements inside a java.util.Vector
	 */
	public static final void swap (Vector v, int i1, int i2) {
		Object objTmp = v.elementAt(i1);
		v.setElementAt(v.elementAt(i2), i1);
		v.setElementAt(objTmp, i2);
	}

	/**
	 * Swap two elements inside a java.lang.Object array
	 */
	public static final void swap (Object[] o, int i1, int i2) {
		Object objTmp = o[i1];
		o[i1] = o[i2];
		o[i2] = objTmp;
	}
	
}
