package de.norvania.randomaccessdb;

/**
 * Type codes stored in Field.bytType. They run from 1 to 9, so -1 in a Field means no type is set.
 */
public interface FieldTypes
{
	/** One field of type blob */
	public static final byte TYPE_BLOB = 1;

	/** One field of type string */
	public static final byte TYPE_STRING = 2;

	/** One field of type long */
	public static final byte TYPE_LONG = 3;

	/** One field of type int */
	public static final byte TYPE_INT = 4;

	/** One field of type char */
	public static final byte TYPE_CHAR = 5;

	/** One field of type byte */
	public static final byte TYPE_BYTE = 6;

	/** One field of type date */
	public static final byte TYPE_DATE = 7;

	/**
	 * One field of type double
	 */
	public static final byte TYPE_DOUBLE=8;

	/**
	 * One field of type float
	 */
	public static final byte TYPE_FLOAT=9;
}
