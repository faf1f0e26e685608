/*
 * Checked exception carrying a message and an optional cause; it uses the same serialVersionUID
 * value as the other exceptions here.
 */
package ru.ralrorel.multitoplivo.error;

public class AppException extends Exception {

    private static final long serialVersionUID = -7352515053643564485L;

    public AppException(String detailedMessage) {
        super(detailedMessage);
    }

    public AppException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }
}
