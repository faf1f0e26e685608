/*
 * Loader callbacks that query the device contacts for phone numbers, merge the rows that belong to
 * one contact into a single Friend holding all its numbers, sort the friends and pass them to a
 * listener. The loader's query depends on the API level: on JELLY_BEAN_MR2 and later it reads
 * contactable data rows for contacts that have a phone number, and on earlier versions it reads
 * the phone table. Every finished load calls the listener exactly once, with an empty list when
 * the cursor is empty.
 */
package ru.ralrorel.multitoplivo.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.Friend;

public class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ContactsLoaderCallbacks.class.getSimpleName();
    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    public static final String QUERY_KEY = "query";
    private final ContactsLoaderListener mListener;
    private Context mContext;

    public interface ContactsLoaderListener {
        public void onContactsLoadFinished(Collection<Friend> friends);
    }

    public ContactsLoaderCallbacks(Context context, ContactsLoaderListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri uri;
        String[] projection;
        String selection;
        String[] selectionArgs;
        // Contactables also returns non-phone rows such as e-mail, so the selection keeps only
        // contacts that have a phone number. The older phone table already holds only phone rows
        // and needs no selection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            uri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
            projection = Query.PROJECTION;
            selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " =? ";
            selectionArgs = new String[]{"1"};
        } else {
            // For pre-JellyBean MR2, where Contactables is unavailable
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            projection = Query.PROJECTION_LEGACY;
            selection = null;
            selectionArgs = null;
        }

        return new CursorLoader(mContext,
                uri,
                projection,
                selection, //selection
                selectionArgs, //selection args
                null); //sort order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // An empty cursor gives the listener an empty list.
        if (cursor.moveToFirst()) {
            if (DEBUG) {
                for (String column : cursor.getColumnNames()) {
                    Log.d(TAG,column + ": " + cursor.getString(cursor.getColumnIndex(column)) + "\n");
                }
            }

            // Keyed by lookup key, so the rows of one contact merge into one Friend whose name
            // comes from the first row seen.
            HashMap<String, Friend> contactsMap = new HashMap<>();
            do{
                String currentLookupKey = cursor.getString(Query.LOOKUP_KEY);
                Friend friend;
                if(contactsMap.containsKey(currentLookupKey)) {
                    friend = contactsMap.get(currentLookupKey);
                } else {
                    friend = new Friend();
                    String displayName = cursor.getString(Query.DISPLAY_NAME);
                    friend.setName(displayName);
                }
                // Only phone data rows add a number; other contactable rows still create the
                // Friend but add no number to it.
                if (cursor.getString(Query.MIMETYPE).equals("vnd.android.cursor.item/phone_v2")){
                    friend.addPhone(cursor.getString(Query.NUMBER));
                }
                contactsMap.put(currentLookupKey,friend);
            }while(cursor.moveToNext());
            // Ordered by Friend's natural ordering.
            Collection<Friend> friends = sort(contactsMap.values());

            mListener.onContactsLoadFinished(friends);
        } else {
            mListener.onContactsLoadFinished(new ArrayList<Friend>());
        }
    }

    private Collection<Friend> sort(Collection<Friend> contacts) {
        ArrayList<Friend> friends = new ArrayList<>(contacts);
        Collections.sort(friends);
        return friends;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Column positions are the same in both projections: 0 is the row id, 1 the data value (the
     * number on phone rows), 2 the display name, 3 the lookup key and 4 the MIME type. The legacy
     * projection differs only in using DISPLAY_NAME instead of DISPLAY_NAME_PRIMARY.
     */
    private interface Query {
        static final String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Contactables._ID,
                ContactsContract.CommonDataKinds.Contactables.DATA,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Contactables.MIMETYPE
        };

        static final String[] PROJECTION_LEGACY = {
                ContactsContract.CommonDataKinds.Contactables._ID,
                ContactsContract.CommonDataKinds.Contactables.DATA,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Contactables.MIMETYPE
        };

        static final int ID = 0;
        static final int DISPLAY_NAME = 2;
        static final int LOOKUP_KEY = 3;
        static final int NUMBER = 1;
        static final int MIMETYPE = 4;
    }
}
