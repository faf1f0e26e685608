/*
 * Fuel price in one of three states: a known value, a fuel with no value yet, or a fuel not sold.
 * The two placeholder factories pair their state with value -1, color 100 and date 0, while
 * createWithValue keeps the caller's data. Prices parcel their five fields and sort by value.
 */
package ru.ralrorel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Price implements Parcelable, Comparable<Price> {
    /**
     * Negative, so isValidPrice rejects placeholder prices and they sort before every positive
     * price.
     */
    private static final float VALUE_UNKNOWN = -1;
    public static final int COLOR_UNKNOWN = 100;
    public static final int COLOR_DEFAULT = 0;
    public static final int COLOR_PRICE_LOW = 1;
    public static final int COLOR_PRICE_HIGH = 2;
    public static final long UNKNOWN_DATE_MILLIS = 0;
    public static final int STATE_WITH_VALUE = 0;
    public static final int STATE_WITHOUT_VALUE = 1;
    public static final int STATE_NO_FUEL = 3;

    private int state;
    private byte fuelId;
    private float value;
    private int color;
    private long mDateMillis;

    public static Price createWithValue(byte fuelId, float value, int color, long dateMillis) {
        return new Price(fuelId, value, color, dateMillis, STATE_WITH_VALUE);
    }

    public static Price createWithoutValue(byte fuelId) {
        return new Price(fuelId, VALUE_UNKNOWN, COLOR_UNKNOWN, UNKNOWN_DATE_MILLIS, STATE_WITHOUT_VALUE);
    }

    public static Price createNoFuel(byte fuelId) {
        return new Price(fuelId, VALUE_UNKNOWN, COLOR_UNKNOWN, UNKNOWN_DATE_MILLIS, STATE_NO_FUEL);
    }

    /**
     * Only strictly positive values pass; zero, -1 and NaN all fail.
     */
    public static boolean isValidPrice(float value) {
        return value > 0;
    }

    /**
     * Leaves every field zero, which reads as STATE_WITH_VALUE with value 0, a value that
     * isValidPrice rejects.
     */
    public Price() {
    }

    private Price(byte fuelId, float value, int color, long dateMillis, int state) {
        this.fuelId = fuelId;
        this.value = value;
        this.color = color;
        mDateMillis = dateMillis;
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * True for any state but STATE_NO_FUEL, so a price without a value still counts as having
     * fuel.
     */
    public boolean hasFuel() {
        return getState() != STATE_NO_FUEL;
    }

    public byte getFuelId() {
        return fuelId;
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getDateMillis() {
        return mDateMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below.
        dest.writeInt(state);
        dest.writeByte(fuelId);
        dest.writeFloat(value);
        dest.writeInt(color);

        dest.writeLong(mDateMillis);
    }

    private Price(Parcel in) {
        state = in.readInt();
        fuelId = in.readByte();
        value = in.readFloat();
        color = in.readInt();
        mDateMillis = in.readLong();
    }

    public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    @Override
    public String toString() {
        return "Price{" +
                "state=" + state +
                ", fuelId=" + fuelId +
                ", value=" + value +
                ", color=" + color +
                ", mDateMillis=" + mDateMillis +
                '}';
    }

    /**
     * Orders by value with Float.compare, so placeholder prices at -1 sort first and 40.5 comes
     * before 41.0.
     */
    @Override
    public int compareTo(Price another) {
        return Float.compare(value, another.value);
    }

    /**
     * State can change after creation without touching the value, so state and value need not
     * agree.
     */
    public void setState(int state) {
        this.state = state;
    }
}
