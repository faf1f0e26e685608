package ru.ralrorel.multitoplivo.loaders;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;
import android.util.SparseArray;

/**
 * Wraps another cursor and provides that you can extract an object
 * out of the current line in the cursor by calling {@link #getModel()}.
 *
 * To generate instances from the data in the cursor (using {@link #getModel()}
 * an implementation of {@link CursorCreator} must be provided.
 */
public class ObjectCursor<T> extends CursorWrapper {
    private final SparseArray<T> mCache;
    private final CursorCreator<T> mFactory;

    public ObjectCursor(Cursor cursor, CursorCreator<T> factory) {
        super(cursor);
        // The cache is sized to the row count, and is null only when there is no wrapped cursor,
        // in which case getModel() returns null.
        mCache = cursor != null ? new SparseArray<T>(cursor.getCount()) : null;
        mFactory = factory;
    }

    /**
     * Constructs (or simply returns from cache) an object of type T from
     * the current position in this cursor.
     *
     * @return the object from the current cursor position
     */
    public final T getModel() {
        final Cursor cursor = wrappedCursor();
        if (cursor == null) {
            return null;
        }

        // Models are cached by row position, so each row is built at most once until close().
        final int position = cursor.getPosition();

        T model = mCache.get(position);

        // A null result from the factory is never cached, so that row is rebuilt on every call.
        if (model != null) {
            return model;
        }

        model = mFactory.createFromCursor(cursor);

        mCache.put(position, model);

        return model;
    }

    /**
     * Builds models for every row. Afterwards the cursor is left past the last row, not at its
     * earlier position.
     */
    public final void fillCache() {
        final Cursor cursor = wrappedCursor();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                getModel();
            } while (cursor.moveToNext());
        }
    }

    /**
     * Before Honeycomb the wrapper itself is used; it reports the same position as the cursor it
     * wraps.
     */
    private Cursor wrappedCursor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getWrappedCursor();
        }

        // getWrappedCursor() is not available before Honeycomb
        return this;
    }

    @Override
    public void close() {
        super.close();
        mCache.clear();
    }
}
