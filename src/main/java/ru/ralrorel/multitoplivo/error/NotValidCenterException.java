/*
 * Checked exception carrying a message and an optional cause, with no fields or behavior beyond
 * Exception.
 */
package ru.ralrorel.multitoplivo.error;

public class NotValidCenterException extends Exception {

    private static final long serialVersionUID = -7352515053643564485L;

    public NotValidCenterException(String detailedMessage) {
        super(detailedMessage);
    }

    public NotValidCenterException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }
}
