package de.norvania.util;

/**
 * Exception signalling an initialization problem
 */
public class InitializationException extends RuntimeException {
	/**
	 * Builds an InitializationException
	 */
	public InitializationException() {
		// Unchecked, so it needs no declaration. It carries no message and no cause.
		super();
	}
}
