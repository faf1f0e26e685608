/*
 * Binds the fetched-object base to a content resolver with no content URI. Its projection, create
 * and cursor-mapping hooks each throw UnsupportedOperationException, so any base path that calls
 * them ends in that exception.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import ru.ralrorel.model.Special;

public class SpecialStorage extends FetchedObjectStorage<Special> {

    public SpecialStorage(ContentResolver contentResolver) {
        super(null, contentResolver);
    }

    @Override
    protected String[] projection() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ContentProviderOperation newCreate(Special object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Special createFromCursor(Cursor c) {
        throw new UnsupportedOperationException();
    }
}
