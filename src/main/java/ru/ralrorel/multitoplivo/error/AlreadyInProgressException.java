/*
 * Checked exception carrying a message and an optional cause, with no fields or behavior of its
 * own.
 */
package ru.ralrorel.multitoplivo.error;

public class AlreadyInProgressException extends Exception {

    private static final long serialVersionUID = -7352515053643564485L;

    public AlreadyInProgressException(String detailedMessage) {
        super(detailedMessage);
    }

    public AlreadyInProgressException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }
}
