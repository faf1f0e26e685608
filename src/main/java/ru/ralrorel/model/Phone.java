/*
 * Parcelable phone number split into a country code, a numeric calling code and a local number.
 */
package ru.ralrorel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Phone implements Parcelable {
    /**
     * Package-private fields, so code in the same package can change them without going through
     * the constructor.
     */
    String mCountryCode;
    int mCallingCode;
    String mNumber;

    public Phone(String countryCode, int callingCode, String number) {
        mCountryCode = countryCode;
        mCallingCode = callingCode;
        mNumber = number;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public int getCallingCode() {
        return mCallingCode;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public String toString() {
        // Joins the calling code and the number with no plus sign and no country code, so 7 and
        // "9001234567" give "79001234567".
        return String.valueOf(mCallingCode) + mNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: country code, calling code, number.
     */
    protected Phone(Parcel in) {
        mCountryCode = in.readString();
        mCallingCode = in.readInt();
        mNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCountryCode);
        dest.writeInt(mCallingCode);
        dest.writeString(mNumber);
    }

    /**
     * Static CREATOR that Android needs to rebuild a Phone from a Parcel.
     */
    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
