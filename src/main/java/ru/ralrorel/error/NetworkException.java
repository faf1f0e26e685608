/*
 * RequestException subtype for network failures, so handlers catching RequestException receive it
 * too.
 */
package ru.ralrorel.error;

public class NetworkException extends RequestException {
    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
