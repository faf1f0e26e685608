/*
 * Receives a request's result or failure, each tagged with a caller-chosen request code.
 */
package ru.ralrorel.api;

public interface ApiCallback<C, T> {

    public void onComplete(C code, T obj);

    public void onError(C code, Throwable e);
}
