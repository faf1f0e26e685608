/*
 * Pairs the base task with a ListIconRunnable that shares its runnable methods.
 */
package ru.ralrorel.multitoplivo.controllers;

public class ListIconTask extends IconTask {

    public ListIconTask() {
        mRunnable = new ListIconRunnable(mRunnableMethods);
    }
}
