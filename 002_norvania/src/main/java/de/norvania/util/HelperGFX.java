/*
 * Declares an empty public utility class with no fields or methods.
 */
package de.norvania.util;

public class HelperGFX {}
