package de.norvania.util;

/**
	<b>HelperMath</b>
	<br>UTIL library<br>
	Collection of functions for mathematical support.

**/

public final class HelperMath
{
	private HelperMath()
	{
	}

	// percental difference of two double values
	public static final double diff_percent(double dblOldValue, double dblNewValue, int intPrecision)
	{
		// Equal values give 0, which also covers 0 against 0 before any division.
		if (dblOldValue == dblNewValue)
		{
			return 0.0d;
		}
		else if (dblOldValue < dblNewValue)
		{
			// Example: 100 to 150 gives (1.5 - 1) * 100 = 50.0.
			return nround((((dblNewValue / dblOldValue) - 1.0) * 100.0), intPrecision);
		}
		else
		{
			// Gives a negative result. Example: 180 to 153 gives (1 - 0.85) * -100 = -15.0.
			return nround(((1.0 - (dblNewValue / dblOldValue)) * -100.0), intPrecision);
		}
	}

	public static void main(String[] args)
	{
		System.out.println(diff_percent(180.0, 153.0, 2));
	}

	// rounding function
	public static final double nround(double value, int decimals)
	{
		double factor = Math.pow(10, decimals);
		// Example: nround(1.23456, 2) gives round(123.456) / 100 = 1.23. Negative decimals round
		// to tens, hundreds and so on.
		return Math.round(value * factor) / factor;
	}

	// finds the percentage position of the target value relatively in the range dblMin..dblMax
	public static final double percent(double dblMin, double dblValue, double dblMax)
	{
		// An empty range returns 0 rather than dividing by zero.
		if ((dblMax-dblMin)==0)
			return 0;

		// Values outside the range give results below 0 or above 100. Example: min 10, max 20,
		// value 15 gives 50.
		return ((dblValue-dblMin) * 100) / (dblMax-dblMin);
	}

	// finds the percentage position of the target value relatively in the range dblMin..dblMax,
	// intRounding sets the number of decimals
	public static final double percent(double dblMin, double dblValue, double dblMax, int intRounding)
	{
		double d = percent(dblMin, dblValue, dblMax);
		return nround(d, intRounding);
	}

	// Returns the value rebaited by X percent.
	public static final double rebaite(double dblValue, double dblRebaite, int intPrecision)
	{
		// Example: rebaite(200, 15, 2) gives 200 * 0.85 = 170.0.
		return nround(dblValue * (1.0 - (dblRebaite / 100.0)), intPrecision);
	}

	// return values: 1, 0, -1 (1=positive, 0=zero, -1=negative value)
	public static final int sgn(double value)
	{
		if (value > 0)
			return 1;

		if (value < 0)
			return -1;

		return 0;
	}
}
