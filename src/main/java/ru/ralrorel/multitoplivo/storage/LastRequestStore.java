/*
 * Remembers the time of the last request for one object name. The value is persisted as a
 * tableName and tableUpdated row in the last-updated content URI, and cached in memory after the
 * first successful read or any write.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class LastRequestStore {
	
	private static final boolean DEBUG = LogUtils.DEBUG;
	private static final String TAG = "LastRequestStorage";
	
	/**
	 * Zero means not loaded yet, so a name with no stored row, or a stored 0, is queried again on
	 * every call.
	 */
	private long mLastRequest = 0;
	private ContentResolver mResolver;
	private final String mObjectName;
	
	public LastRequestStore(String objectName, ContentResolver resolver) {
		mObjectName = objectName;
		mResolver = resolver;
	}
	
	/**
	 * Scans every row of the table and keeps the first one whose tableName equals this store's
	 * name. Returns 0 when no row matches.
	 */
	public long getLastRequest() {
		if (mLastRequest > 0) {
			return mLastRequest;
		}
		
		Cursor data;
		
		data = mResolver.query(
				ToplivoContract.LastUpdated.CONTENT_URI,
				LastUpdatedQuery.PROJECTION,
				null, null, null);
		
		if(data.moveToFirst()) {
			do {
				String name = data.getString(LastUpdatedQuery.TABLE_NAME);
				long updated = data.getLong(LastUpdatedQuery.TABLE_UPDATED);
				
				if (name.equals(mObjectName)) {
					mLastRequest = updated;
					break;
				}
				
			} while (data.moveToNext());
		}
		data.close();
		
		if (DEBUG) {
			Log.d(TAG, String.format("getLastRequest table=%s updated=%d", mObjectName, mLastRequest));
		}
		return mLastRequest;
	}
	
	/**
	 * Updates the cache after the insert, so the next read skips the query.
	 */
	public void setLastRequest(long updated) {
		ContentValues values = buildLastRequest(mObjectName, updated);
		mResolver.insert(ToplivoContract.LastUpdated.CONTENT_URI, values);
		mLastRequest = updated;
	}
	
	private ContentValues buildLastRequest(String table, long updated) {
		
		if (DEBUG) {
			Log.d(TAG, String.format("LastRequest set table=%s updated=%d", table, updated));
		}
		
		ContentValues values = new ContentValues();
		values.put("tableName", table);
		values.put("tableUpdated", updated);
		
		return values;
	}
	
	  private interface LastUpdatedQuery {
			
			String[] PROJECTION = {
				"_id",
				"tableName",
				"tableUpdated"
		};
			
			int _ID = 0;
			int TABLE_NAME = 1;
			int TABLE_UPDATED = 2;
		}

}
