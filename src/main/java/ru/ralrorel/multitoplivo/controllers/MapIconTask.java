/*
 * Pairs the base task with a MapIconRunnable, so the cast in setFuelIds always holds.
 */
package ru.ralrorel.multitoplivo.controllers;

public class MapIconTask extends IconTask {

    public MapIconTask() {
        mRunnable = new MapIconRunnable(mRunnableMethods);
    }

    void setFuelIds(byte[] selectedFuelIds) {
        ((MapIconRunnable) mRunnable).setFuelIds(selectedFuelIds);
    }
}
