/*
 * Serves the local SQLite data through a content provider; a static UriMatcher turns each URI into
 * an integer code. Every call resolves its code, then builds a SelectionBuilder holding the table
 * or view and any id taken from the path. Queries use the expanded builder, which can point at
 * views and joins, while update and delete use the simple one, which only names plain tables.
 * Inserts are dispatched per code, and brands, cards and services are upserted by their text id.
 * Only some writes notify observers: station updates and deletes never do, and among inserts only
 * friends, uploads and places do. applyBatch runs a list of operations in one transaction, and a
 * delete on the base content URI removes the whole database file.
 */
package ru.ralrorel.multitoplivo.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.provider.ToplivoDatabase.StationsCards;
import ru.ralrorel.multitoplivo.provider.ToplivoDatabase.Tables;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.SelectionBuilder;

public class ToplivoProvider extends ContentProvider {
	private static final String TAG = ToplivoProvider.class.getSimpleName();

	/**
	 * Verbose logging in insertOrUpdate happens only when this flag is set.
	 */
	private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

	/**
	 * deleteDatabase replaces this helper, so it is always read from the field and never cached
	 * elsewhere.
	 */
	private ToplivoDatabase mOpenHelper;

	/**
	 * The match codes below are compile-time constants that are inlined, so building the matcher
	 * here before they are declared still sees their values.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	private static final int STATIONS = 700;

	private static final int STATIONS_WITH_INFO = 701;

	private static final int STATIONS_ID_CARDS = 702;

	private static final int UPLOAD_ID = 301;

	private static final int UPLOADS = 300;

	private static final int BRANDS = 100;

	private static final int BRAND_ITEM = 101;

	private static final int CARDS = 110;

	private static final int SERVICES = 120;

	private static final int LASTUPDATED = 10;

	private static final int FRIENDS = 900;

	private static final int PLACES = 400;

	private static final int PLACES_SUGGESTION = 401;

	private static final int PLACE_ID = 402;

	private static final int CURRENCIES = 800;

	/**
	 * Each * matches exactly one path segment. For example, "stations/42/cards" gives
	 * STATIONS_ID_CARDS, while "stations/42" matches nothing and yields NO_MATCH.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "lastupdated", LASTUPDATED);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "currencies", CURRENCIES);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "brands", BRANDS);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", String.format("%s/*", "brands"), BRAND_ITEM);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "cards", CARDS);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "services", SERVICES);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "places", PLACES);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", "places/*", PLACE_ID);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", SearchManager.SUGGEST_URI_PATH_QUERY, PLACES_SUGGESTION);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "uploads", UPLOADS);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", "uploads/*", UPLOAD_ID);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "stations", STATIONS);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", "stations/with_info", STATIONS_WITH_INFO);
		matcher.addURI("ru.ralrorel.multitoplivo.provider", "stations/*/cards", STATIONS_ID_CARDS);

		matcher.addURI("ru.ralrorel.multitoplivo.provider", "friends", FRIENDS);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; the database file is opened or created on the first
		// read or write.
		mOpenHelper = new ToplivoDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final int match = getMatch(uri);
		// An unknown code makes the builder throw UnsupportedOperationException before any SQL
		// runs.
		SelectionBuilder builder = buildExpandedSelection(uri, match);

		switch(match) {
			case PLACES_SUGGESTION:
				// a non-empty query is also broadcast so that places get loaded for it
				if(selectionArgs.length > 0) {
					// Worked case: args {"gas"} set the args to {"category_query"}, broadcast
					// "gas" so that places can be fetched for it, and return the stored rows of
					// that category. Args {""} select category_history instead.
					String intentQueryString = selectionArgs[0];
					// The caller's selection is discarded and replaced by a category filter; the
					// typed text itself never reaches the SQL.
					selection = "place_category =? ";
					if(intentQueryString.length() > 0) {
						selectionArgs = new String[]{"category_query"};

						Intent loadImmediately = new Intent("ru.ralrorel.multitoplivo.query_for_places");
						loadImmediately.putExtra("query", intentQueryString);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(loadImmediately);
					} else {
						selectionArgs = new String[]{"category_history"};
					}
				} else {
					// With no args the caller's selection is kept, but the sort order below is
					// still forced.
					FuelAnalytics.logException(new AppException("request places without query string"));
				}
				// Suggestions always come newest first, whatever order the caller requested.
				sortOrder = "place_updated DESC";
				break;
		}

		// By this point the builder already holds the URI's table and any id condition from the
		// path.
		Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
		Context ctx = getContext();
		if(ctx == null)
			FuelAnalytics.logException(new AppException("context == null"));
		else {
			ContentResolver contentResolver = ctx.getContentResolver();
			if(contentResolver == null)
				FuelAnalytics.logException(new AppException("contentResolver == null"));
			else
				cursor.setNotificationUri(contentResolver, uri);
		}
		if(cursor == null)
			FuelAnalytics.logException(new AppException(String.format("%s query uri={%s}", TAG, uri)));

		return cursor;
	}

	private int getMatch(Uri uri) {
		return sUriMatcher.match(uri);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are declared for any URI.
		return null;
	}

	private SQLiteDatabase getWritableDb() {
		// The first call may create or upgrade the schema through the helper.
		return mOpenHelper.getWritableDatabase();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = getWritableDb();
		final int match = getMatch(uri);
		Uri returnUri;
		String id;

		switch(match) {
			case CURRENCIES:
				// The returned URI is built from the caller's "_id" value, not from the row id the
				// insert produced.
				db.insertOrThrow(Tables.CURRENCY, null, values);
				returnUri = ToplivoContract.Currencies.buildItemUri(values.getAsString("_id"));
				break;
			case LASTUPDATED:
				db.insertWithOnConflict(Tables.LASTUPDATED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				returnUri = ToplivoContract.LastUpdated.buildItemUri(values.getAsString("_id"));
				break;
			case BRANDS:
				// The brand_id from values is returned, and it becomes the path of the item URI.
				id = insertOrUpdate(db, Tables.BRANDS, "brand_id", "brand_name", values);
				returnUri = ToplivoContract.Brands.buildItemUri(id);
				break;
			case CARDS:
				id = insertOrUpdate(db, Tables.CARDS, "card_id", "card_name", values);
				returnUri = ToplivoContract.Cards.buildItemUri(id);
				break;
			case STATIONS:
				// A repeated station_id replaces the stored row. A missing NOT NULL column makes
				// insertOrThrow throw SQLException to the caller.
				db.insertOrThrow(Tables.STATIONS, null, values);
				returnUri = ToplivoContract.Stations.buildItemUri(values.getAsString("station_id"));
				break;
			case SERVICES:
				id = insertOrUpdate(db, Tables.SERVICES, "service_id", "service_name", values);
				// The service URI is the request URI with the id appended, e.g. "services" plus
				// "abc" gives "services/abc".
				returnUri = Uri.withAppendedPath(uri, id);
				break;
			case STATIONS_ID_CARDS:
				// The station id in the URI path is not used. The link row's station_id must be in
				// values and, with foreign keys on, name an existing station.
				db.insertOrThrow(Tables.STATIONS_CARDS, null, values);
				returnUri = ToplivoContract.Cards.buildItemUri(values.getAsString(StationsCards.CARD_ID));
				break;
			case FRIENDS:
				db.insertOrThrow(Tables.FRIENDS, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = Uri.withAppendedPath(uri, values.getAsString("_id"));
				break;
			case UPLOADS:
				db.insertOrThrow(Tables.UPLOADS, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = ToplivoContract.Uploads.buildItemUri(values.getAsString("_id"));
				break;
			case PLACES:
				db.insertOrThrow(Tables.PLACES, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = ToplivoContract.Places.buildItemUri(values.getAsString("_id"));
				break;
			default:
				// BRAND_ITEM, PLACE_ID, PLACES_SUGGESTION and STATIONS_WITH_INFO have no insert
				// case and end here as well.
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return returnUri;
	}

	/**
	 * Inserts first. On any SQLException it updates the rows whose column_id equals the id from
	 * values. Example: inserting brand_id "x" twice fails the second time on UNIQUE (brand_id),
	 * and the update then rewrites that brand's row. A failure for another reason also falls
	 * through to the update, which changes no rows when the id is new. The id from values is
	 * returned in both paths.
	 */
	private String insertOrUpdate(SQLiteDatabase db, String table, String column_id, String column_name, ContentValues contentValues) {
		String id = contentValues.getAsString(column_id);
		String name = contentValues.getAsString(column_name);
		try {
			db.insertOrThrow(table, null, contentValues);
			if(DEBUG)
				Log.v(TAG, String.format("insert table=%s id=%s name=%s inserted", table, id, name));
		} catch(SQLException sqe) {
			int rows = db.update(table, contentValues, column_id + "=?", new String[]{id});
			if(DEBUG)
				Log.v(TAG, String.format("update table=%s id=%s name=%s updated=%d", table, id, name, rows));
		}
		return id;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The base URI wipes the database file, and the returned 1 is a marker rather than a row
		// count.
		if(ToplivoContract.BASE_CONTENT_URI.equals(uri)) {
			deleteDatabase();
			getContext().getContentResolver().notifyChange(uri, null, false);
			return 1;
		}

		int retVal;
		SQLiteDatabase db;
		try {
			db = getWritableDb();
		} catch(SQLiteException e) {
			return 0;
		}
		final int match = getMatch(uri);
		// The simple builder covers only plain tables, so view and place-item URIs throw here.
		SelectionBuilder builder = buildSimpleSelection(uri, match);
		retVal = builder.where(selection, selectionArgs).delete(db);

		switch(match) {
			default: {
				// deleting stations is not notified
				if(match != STATIONS) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			}
		}
		return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = getWritableDb();
		final int match = getMatch(uri);
		int retVal;
		SelectionBuilder builder = buildSimpleSelection(uri, match);
		retVal = builder.where(selection, selectionArgs).update(db, values);
		// as in delete: station updates are notified by their storage, once per batch
		if(match != STATIONS) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return retVal;
	}

	/**
	 * Closing first leaves no open handle on the deleted file. The fresh helper recreates the
	 * schema when the database is next opened.
	 */
	private void deleteDatabase() {
		mOpenHelper.close();
		Context context = getContext();
		ToplivoDatabase.deleteDatabase(context);
		mOpenHelper = new ToplivoDatabase(getContext());
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = getWritableDb();
		// Each operation's insert, update or delete fetches the database from the same helper, so
		// it runs inside this transaction. If any apply throws, endTransaction runs without
		// setTransactionSuccessful and rolls back all earlier operations.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for(int i = 0; i < numOperations; i++) {
				// Passing results and i lets an operation use back-references to values returned
				// by earlier operations.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Used by update and delete. It maps a code only to a plain table plus an optional id
	 * condition from the path; views and joins are never returned.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri, int match) {
		final SelectionBuilder builder = new SelectionBuilder();
		switch(match) {
			case BRANDS: {
				return builder.table(Tables.BRANDS);
			}
			case CARDS: {
				return builder.table(Tables.CARDS);
			}
			case SERVICES: {
				return builder.table(Tables.SERVICES);
			}
			case LASTUPDATED: {
				return builder.table(Tables.LASTUPDATED);
			}
			case FRIENDS: {
				return builder.table(Tables.FRIENDS);
			}
			case CURRENCIES: {
				return builder.table(Tables.CURRENCY);
			}
			case UPLOADS: {
				return builder.table(Tables.UPLOADS);
			}
			case UPLOAD_ID: {
				// The path segment after "uploads" becomes the _id filter, e.g. "uploads/7"
				// affects only the row with _id 7.
				String id = ToplivoContract.Uploads.getId(uri);
				return builder.table(Tables.UPLOADS).where("_id=?", id);
			}
			case PLACES: {
				return builder.table(Tables.PLACES);
			}
			case STATIONS: {
				return builder.table(Tables.STATIONS);
			}
			case STATIONS_ID_CARDS: {
				// Limits the write to this station's link rows, e.g. "stations/42/cards" touches
				// only rows whose station_id is "42".
				String station_id = ToplivoContract.Stations.getStationId(uri);
				return builder.table(Tables.STATIONS_CARDS).where(StationsCards.STATION_ID + "=?", station_id);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Used by query. Unlike the simple builder it can return views and the station-card join for
	 * read-only URIs.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		final SelectionBuilder builder = new SelectionBuilder();
		switch(match) {
			case CURRENCIES: {
				return builder.table(Tables.CURRENCY);
			}
			case BRANDS: {
				return builder.table(Tables.BRANDS);
			}
			case CARDS: {
				return builder.table(Tables.CARDS);
			}
			case SERVICES: {
				return builder.table(Tables.SERVICES);
			}
			case UPLOADS: {
				return builder.table(Tables.UPLOADS);
			}
			case LASTUPDATED: {
				return builder.table(Tables.LASTUPDATED);
			}
			case FRIENDS: {
				return builder.table(Tables.FRIENDS);
			}
			case PLACE_ID: {
				String id = ToplivoContract.Places.getId(uri);
				return builder.table(Tables.PLACES).where("_id=?", id);
			}
			case PLACES_SUGGESTION: {
				// The places view is used because it adds the intent-data id column that search
				// suggestions need.
				return builder.table(ToplivoDatabase.Views.PLACES);
			}
			case STATIONS: {
				return builder.table(Tables.STATIONS);
			}
			case STATIONS_WITH_INFO: {
				return builder.table(ToplivoDatabase.Views.STATIONS);
			}
			case STATIONS_ID_CARDS: {
				String station_id = ToplivoContract.Stations.getStationId(uri);
				// _id and card_id exist in both joined tables, so they are mapped to the cards
				// table. The station filter is then applied to the link table's station_id.
				return builder.table(Tables.STATIONS_JOIN_CARDS).mapToTable("_id", Tables.CARDS).mapToTable("card_id", Tables.CARDS).where(StationsCards.STATION_ID
				+ "=?", station_id);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

}
