/*
 * A mutable box around one value, whose public field callers read and replace directly.
 */
package ru.ralrorel.utils;

public class ObjectHolder<T> {

    public T param;

    public ObjectHolder(T param) {
        this.param = param;
    }
}
