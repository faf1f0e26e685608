/*
 * Checked exception built from a message only; it has no constructor that takes a cause.
 */
package ru.ralrorel.multitoplivo.error;

public class MapNotReadyException extends Exception {

    private static final long serialVersionUID = -7352515053643564485L;

    public MapNotReadyException(String detailedMessage) {
        super(detailedMessage);
    }
}
