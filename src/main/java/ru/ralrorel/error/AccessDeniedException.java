/*
 * Checked exception for refused access with an optional cause; it extends Exception directly, so
 * catching RequestException does not catch it.
 */
package ru.ralrorel.error;

public class AccessDeniedException extends Exception {
    private static final long serialVersionUID = -7352515053643564485L;

    public AccessDeniedException(String detailMessage) {
        super(detailMessage);
    }

    public AccessDeniedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
