/*
 * Base for storages that turn model objects into ContentProviderOperations and turn rows back into
 * objects. Subclasses supply the projection, the insert builder and createFromCursor. They
 * override newUpdate or newDelete only if they support those operations; the defaults throw
 * UnsupportedOperationException. Writes are collected into a list and sent in one applyBatch call,
 * while reads and selection deletes go straight to the resolver.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.loaders.CursorCreator;

public abstract class ObjectStorage<T> implements CursorCreator<T> {

	protected final boolean DEBUG = MultiToplivo.SHOW_LOGS;

	/**
	 * Must name the provider that serves every mContentUri used by subclasses, because every batch
	 * is sent to this authority.
	 */
	private static final String AUTHORITY = "ru.ralrorel.multitoplivo.provider";

	protected final Uri mContentUri;
	protected final ContentResolver mContentResolver;

	protected ObjectStorage(Uri uri, ContentResolver cr) {
		mContentUri = uri;
		mContentResolver = cr;
	}

	/**
	 * All inserts go in one batch, so a single applyBatch call covers the whole array. An empty
	 * array still sends an empty batch.
	 */
	public final void addAll(T[] objects) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (T o : objects) {
			ContentProviderOperation op = newCreate(o);
			ops.add(op);
		}
		exec(ops);
	}

	public final void create(T object) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(newCreate(object));
		exec(ops);
	}
	
	public List<T> read() {
		return query(mContentUri, projection(), null, null);
	}

	public void update(T object) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(newUpdate(object));
		exec(ops);
	}
	
	/**
	 * A null selection deletes every row under the content URI.
	 */
	public final void delete() {
		delete(null, null);
	}

	public final void delete(T object) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(newDelete(object));
		exec(ops);
	}
	
	protected abstract String[] projection();
	
	protected abstract ContentProviderOperation newCreate(T object);

	protected ContentProviderOperation newUpdate(T object) {
		throw new UnsupportedOperationException();
	}

	protected ContentProviderOperation newDelete(T object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds one object per row through createFromCursor and closes the cursor afterwards. An
	 * empty result gives an empty list.
	 */
	protected List<T> query(Uri uri, String[] projection, String selection, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor data = mContentResolver.query(uri, projection, selection, selectionArgs, null);
		if (data.moveToFirst()) {
			do {
				list.add(createFromCursor(data));
			} while (data.moveToNext());
		}
		data.close();
		return list;
	}

	protected int delete(String selection, String[] selectionArgs) {
		int deleted = mContentResolver.delete(mContentUri, selection, selectionArgs);
		if (DEBUG) Log.v(getClass().getSimpleName(), String.format("delete deleted=%d", deleted));
		return deleted;
	}

	/**
	 * Both checked exceptions from applyBatch are rethrown as RuntimeException, so callers of the
	 * write methods see an unchecked failure.
	 */
	protected void exec(ArrayList<ContentProviderOperation> ops) {
		if (DEBUG) Log.d(getClass().getSimpleName(), "exec " + ops.size());
		try {
			mContentResolver.applyBatch(AUTHORITY, ops);
		} catch (RemoteException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		}
	}
	
}
