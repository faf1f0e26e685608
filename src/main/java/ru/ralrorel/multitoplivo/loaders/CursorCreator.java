package ru.ralrorel.multitoplivo.loaders;

import android.database.Cursor;

import ru.ralrorel.multitoplivo.utils.LogUtils;

/**
 * Can create a model from a cursor.
 */
public interface CursorCreator<T> {
    /**
     * Shared debug switch; like every field in an interface, it is implicitly public, static and
     * final.
     */
    public static final boolean DEBUG = LogUtils.DEBUG;

    /**
     * A factory method that creates an instance of the model class given
     * by T.
     *
     * @param c the cursor - implementers should not move the cursor
     * @return an instance of the model class T
     */
    public T createFromCursor(Cursor c);
}
