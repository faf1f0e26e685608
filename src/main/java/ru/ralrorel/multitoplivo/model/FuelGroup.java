/*
 * Immutable value holding a fuel group's byte id, display name and colour int.
 */
package ru.ralrorel.multitoplivo.model;

/**
 * A group of fuels the user picks from (e.g. 95, diesel), with its name and colour.
 */
public class FuelGroup {
    private byte mId;
    private String mName;
    private int mColor;

    public FuelGroup(byte id, String name, int color) {
        mId = id;
        mName = name;
        mColor = color;
    }

    public byte getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getColor() {
        return mColor;
    }
}
