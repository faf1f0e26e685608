/*
 * Gathers a table name, ANDed where clauses with their arguments, and column mappings, then runs
 * query, update or delete on a SQLiteDatabase with them. Calls chain through the returned builder.
 * table() must come before any of the three operations, or assertTable throws. For example,
 * where("a=?", "1") then where("b=?", "2") gives "(a=?) AND (b=?)" with the arguments ["1", "2"].
 */
package ru.ralrorel.multitoplivo.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, the where clause and its arguments of a provider call. Each where() is ANDed
 * onto the earlier ones; mapToTable qualifies a projected column with a table of a join.
 */
public class SelectionBuilder {
    private static final String TAG = SelectionBuilder.class.getSimpleName();
    private static final boolean DEBUG = LogUtils.DEBUG;

    private String mTable = null;
    private final Map<String, String> mProjectionMap = new HashMap<>();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Arguments in the order their clauses were added, matching the ? marks from left to right.
     */
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause with its arguments. An empty clause adds nothing (and must have no arguments).
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Arguments without a clause would have no ? to bind to, so they are rejected.
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Each clause is wrapped in parentheses, so an OR inside it cannot join with the clauses
        // around it.
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * A projected {@code column} is read as {@code table.column}.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // For example, mapToTable("_id", "stations") makes a projected "_id" read "stations._id AS
        // _id".
        mProjectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        assertTable();
        if (columns != null) {
            // Cloned so that the mapping does not overwrite the caller's array.
            columns = columns.clone();
            for (int i = 0; i < columns.length; i++) {
                String mapped = mProjectionMap.get(columns[i]);
                // Columns without a mapping are passed unchanged.
                if (mapped != null) columns[i] = mapped;
            }
        }
        if (DEBUG) Log.v(TAG, "query(columns=" + java.util.Arrays.toString(columns) + ") " + this);
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        if (DEBUG) Log.v(TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        if (DEBUG) Log.v(TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        // A new array on every call, built from the argument list.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + mSelectionArgs + "]";
    }
}
