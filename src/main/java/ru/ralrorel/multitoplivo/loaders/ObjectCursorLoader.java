/*
 * Loads an ObjectCursor on a background thread and manages its life. loadInBackground queries the
 * ContentResolver and registers mObserver. A change to the data then marks the content changed, or
 * forces a new load while the loader is started. deliverResult caches the newest cursor, hands it
 * to the client and closes the cursor it replaces. onCanceled and onReset close the cursors that
 * no client will use. The loader owns every cursor it creates, so clients must not close them.
 */
package ru.ralrorel.multitoplivo.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Like the support CursorLoader, but hands an {@link ObjectCursor} that builds models with the
 * given {@link CursorCreator}. It queries off the main thread and loads again when the content of
 * the queried URI changes.
 */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {
    /**
     * Registered on each loaded cursor; a change to the data triggers a reload.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final CursorCreator<T> mFactory;
    /**
     * Last delivered cursor; it is redelivered on restart and closed when replaced or reset.
     */
    private ObjectCursor<T> mCursor;

    public ObjectCursorLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder, CursorCreator<T> factory) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mFactory = factory;
    }

    @Override
    public ObjectCursor<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        if (cursor == null) {
            // A null result is delivered as null and leaves mCursor null, so the next
            // onStartLoading loads again.
            return null;
        }
        // Fills the window here, off the main thread, and watches for changes.
        cursor.getCount();
        cursor.registerContentObserver(mObserver);
        return new ObjectCursor<T>(cursor, mFactory);
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        if (isReset()) {
            // After a reset no client wants the cursor, so it is closed at once to avoid leaking
            // it.
            if (cursor != null) cursor.close();
            return;
        }
        // The old cursor is closed only after the new one is delivered, so the client has already
        // switched away from it.
        ObjectCursor<T> old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // old != cursor guards the redelivery of mCursor from onStartLoading, which must not close
        // the cursor it just handed out.
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            // Redelivers the cached cursor at once, before any reload finishes.
            deliverResult(mCursor);
        }
        // Reloads only when the observer saw a change while the loader was stopped, or when
        // nothing is cached.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(ObjectCursor<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            // A canceled load's cursor never reaches deliverResult, so it is closed here.
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached cursor is closed.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
