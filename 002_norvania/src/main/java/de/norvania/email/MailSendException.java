/*
 * Unchecked exception that MailSend throws for lookup, connection and login failures.
 */
package de.norvania.email;

public class MailSendException extends RuntimeException {

    public MailSendException() {
        super();
    }

    public MailSendException(String s) {
        super(s);
    }
}
