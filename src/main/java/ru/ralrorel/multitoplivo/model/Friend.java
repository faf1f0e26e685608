/*
 * Holds one SOS contact: its row id, its name and a list of phones that grows through addPhone. A
 * separate index picks the main phone from that list. compareTo sorts friends by name without
 * regard to case.
 */
package ru.ralrorel.multitoplivo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact that SOS messages are sent to: a name and its phones, one of which is the main one.
 */
public class Friend implements Comparable<Friend> {
    private long mId;
    private String mName;
    private final List<String> mPhones = new ArrayList<>();
    private int mMainPhoneId;

    public Friend() {
        // -1 is the id when no table row is given.
        this(-1);
    }

    /**
     * @param rowId the friend's row in the friends table
     */
    public Friend(long rowId) {
        mId = rowId;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addPhone(String phone) {
        mPhones.add(phone);
    }

    public List<String> getPhones() {
        // Returns the live list, so changes made through it change the friend.
        return mPhones;
    }

    public void setMainPhoneId(int index) {
        // The index is not checked here; getMainPhone checks it against the list when reading.
        mMainPhoneId = index;
    }

    /**
     * The phone chosen with setMainPhoneId, or null when there are no phones.
     */
    public String getMainPhone() {
        // The index defaults to 0, so the first phone is used until one is chosen. An index past
        // the end gives null.
        return mMainPhoneId < mPhones.size() ? mPhones.get(mMainPhoneId) : null;
    }

    /**
     * Orders friends by name, ignoring case.
     */
    @Override
    public int compareTo(Friend another) {
        // String.valueOf turns a null name into "null", so unnamed friends sort as that text
        // instead of throwing.
        return String.valueOf(mName).compareToIgnoreCase(String.valueOf(another.mName));
    }

    @Override
    public String toString() {
        return mName;
    }
}
