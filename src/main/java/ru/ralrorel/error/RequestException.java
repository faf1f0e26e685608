/*
 * Checked base exception for request failures, carrying a message and an optional cause.
 */
package ru.ralrorel.error;

public class RequestException extends Exception {
    public RequestException(String detailMessage) {
        super(detailMessage);
    }

    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
