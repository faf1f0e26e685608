/*
 * Adds to ObjectStorage a purge of rows whose updated timestamp is earlier than a given time in
 * milliseconds.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

public abstract class FetchedObjectStorage<T> extends ObjectStorage<T> {

	protected FetchedObjectStorage(Uri uri, ContentResolver cr) {
		super(uri, cr);
	}

	/**
	 * Rows stamped exactly at from are kept, because the test is strictly less than.
	 */
	public void deleteOutdated(long from) {
		if (DEBUG) Log.v(getClass().getSimpleName(), String.format("deleteOutdated millis=%d", from));
		String selection = "updated<?";
		String[] selectionArgs = { String.valueOf(from) };
		delete(selection, selectionArgs);
	}

}
