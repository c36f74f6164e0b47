/*
 * Unchecked exception for data dictionary errors; the Throwable constructor keeps only the cause's
 * toString text as message.
 */
package de.norvania.ddict;

public class DDictException extends RuntimeException {

    public DDictException() {
        super();
        fillInStackTrace();
    }

    public DDictException(String s) {
        super(s);
        fillInStackTrace();
    }

    public DDictException(Throwable t) {
        this(t.toString());
        fillInStackTrace();
    }
}
