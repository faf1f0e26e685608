/*
 * Keeps the place list behind the Places content URI, which also feeds search suggestions. Each
 * row carries an address in the suggestion text column, an icon resource, a category, coordinates
 * and an update time. Rows are written only through insertInternal into batches that exec applies.
 * There are three kinds: the last known place saved once at construction, history entries saved by
 * saveInHistory and then cut back to MAX_HISTORY, and query results that addQueryResults replaces
 * wholesale. findPlace and createFromCursor read rows back as Place objects using the PlacesQuery
 * column order.
 */
package ru.ralrorel.multitoplivo.storage;

import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.Place;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class PlaceStorage extends ObjectStorage<Place> {

    private final String TAG = getClass().getSimpleName();
    private final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * Localized label read once in the constructor and used as the address of the saved last
     * place.
     */
    private String currentPlaceAddressPlaceholder;
    /**
     * Limit handed to truncateHistory after every saveInHistory call.
     */
    private static final int MAX_HISTORY = 25;


    public PlaceStorage(Context context, Mappable lastPlace) {
        super(ToplivoContract.Places.CONTENT_URI, context.getContentResolver());

        // Must be loaded before the history insert below, which uses it as the row's address.
        currentPlaceAddressPlaceholder = context.getString(R.string.places_current);

        // save current place in history on start
        if (lastPlace != null) {
            Place place = new Place(lastPlace.getLat(), lastPlace.getLng(), "category_history", currentPlaceAddressPlaceholder);
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            // The update time is set one day past now, so this row's timestamp is ahead of entries
            // that saveInHistory writes with the current time.
            insertInternal(place, batch, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS, R.drawable.pricel_search);
            exec(batch);
        }
    }


    public String getCurrentPlaceAddressPlaceholder() {
        return currentPlaceAddressPlaceholder;
    }

    @Override
    protected String[] projection() {
        return PlacesQuery.PROJECTION;
    }

    @Override
    protected ContentProviderOperation newCreate(Place object) {
        // Places are never built through the base create path; every insert goes through
        // insertInternal instead.
        throw new UnsupportedOperationException();
    }


    @Override
    public Place createFromCursor(Cursor data) {

        // Indices come from PlacesQuery, so the cursor must have been queried with projection().
        float lat = data.getFloat(PlacesQuery.LAT);
        float lng = data.getFloat(PlacesQuery.LNG);
        String category = data.getString(PlacesQuery.CATEGORY);
        String address = data.getString(PlacesQuery.ADDRESS);

        return new Place(lat, lng, category, address);
    }


    /**
     * Returns the first row at uri, or null when the query yields no rows; any further rows are
     * ignored and the cursor is closed before returning.
     */
    public Place findPlace(Uri uri) {
        Place place = null;

        Cursor data = mContentResolver.query(uri, projection(), null, null, null);
        if (data.moveToFirst()) {
            place = createFromCursor(data);
        }
        data.close();

        return place;
    }


    public void saveInHistory(Place place) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        insertInternal(place, batch, System.currentTimeMillis(), R.drawable.ic_action_search);
        exec(batch);
        // Runs as a separate delete after the insert batch, so the new entry already counts toward
        // the 25-entry limit.
        truncateHistory(mContentResolver, MAX_HISTORY);
    }


    public void addQueryResults(List<Venue> venueList) {
        // delete old results
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ToplivoContract.Places.CONTENT_URI);
        // Clears only rows tagged category_query; rows of other categories are left in place.
        builder.withSelection("place_category LIKE ?", new String[]{"category_query"});
        batch.add(builder.build());

        // insert new ones
        for (Venue v : venueList) {
            Place place = new Place(v.getLat(), v.getLng(), "category_query", v.getAddress());
            insertInternal(place, batch, System.currentTimeMillis(), R.color.transparent);
        }
        // The delete sits first in the same batch as the inserts, so old results go before the new
        // ones are added; an empty venueList just clears them.
        exec(batch);

        // notify suggestions
        mContentResolver.notifyChange(ToplivoContract.Places.SUGGEST_URI, null);
    }


    protected void truncateHistory(ContentResolver cr, int maxEntries) {
        // A negative limit fails here, outside the try, so the caller sees this exception.
        if (maxEntries < 0) throw new IllegalArgumentException();

        try {
            String selection = null;
            // With maxEntries of 0 no selection is built, so the delete is not narrowed by one.
            if (maxEntries > 0) {
                selection = ToplivoContract.Places.truncateHistorySelection(maxEntries);
            }
            int deleted = cr.delete(ToplivoContract.Places.CONTENT_URI, selection, null);
            if (DEBUG) Log.w(TAG, String.format("truncateHistory deleted %d", deleted));

        } catch (RuntimeException e) {
            if (DEBUG) Log.e(TAG, "truncateHistory", e);
        }
    }


    private interface PlacesQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                "place_category",
                "place_lat",
                "place_lng",
                "place_updated"
        };

        /**
         * Each value is a position in PROJECTION; _ID at 0 and place_updated at 5 have no
         * constant, and reordering PROJECTION means renumbering these.
         */
        int ADDRESS = 1;
        int CATEGORY = 2;
        int LAT = 3;
        int LNG = 4;
    }


    private void insertInternal(Place place, ArrayList<ContentProviderOperation> batch, long updated, int iconResId) {

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ToplivoContract.Places.CONTENT_URI);
        builder.withValue(SearchManager.SUGGEST_COLUMN_TEXT_1, place.getAddress());
        // Stores the drawable or color resource id passed in as the suggestion icon.
        builder.withValue(SearchManager.SUGGEST_COLUMN_ICON_1, iconResId);
        builder.withValue("place_category", place.getCategory());
        builder.withValue("place_lat", place.getLat());
        builder.withValue("place_lng", place.getLng());
        builder.withValue("place_updated", updated);
        batch.add(builder.build());
    }
}
