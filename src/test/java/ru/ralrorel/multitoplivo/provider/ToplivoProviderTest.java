/*
 * Drives ToplivoProvider through the application's ContentResolver. The first test shows several
 * things. Inserting a brand_id twice keeps one row, with the later name, and returns that brand's
 * item URI. A stored place shows up in the suggestion query, while item URIs under brands cannot
 * be queried. A delete on the base URI empties both brands and place suggestions. The second test
 * shows that UploadsStorage.update notifies observers of the uploads URI once, with that
 * collection URI. The helpers build brand values and read and close cursors.
 */
package ru.ralrorel.multitoplivo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Price;
import ru.ralrorel.multitoplivo.model.Upload;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;


@RunWith(RobolectricTestRunner.class)
public class ToplivoProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void aBrandIsInsertedOnceThenUpdatedByItsIdAndTheBaseUriWipesTheDatabase() {
        mResolver.insert(ToplivoContract.Brands.CONTENT_URI, brand(7, "Ладога"));
        // The second insert has the same id. The returned URI carries "7", and only() below
        // asserts a single row, so the insert replaced the first row instead of adding a second.
        Uri uri = mResolver.insert(ToplivoContract.Brands.CONTENT_URI, brand(7, "Ладога-М"));
        assertEquals(ToplivoContract.Brands.buildItemUri("7"), uri);
        assertEquals("Ладога-М", only(ToplivoContract.Brands.CONTENT_URI, "brand_name"));

        ContentValues place = new ContentValues();
        place.put("suggest_text_1", "Москва, Тверская ул., 8");
        place.put("place_category", "category_history");
        place.put("place_lat", 55.7601);
        place.put("place_lng", 37.614);
        place.put("place_updated", 1L);
        mResolver.insert(ToplivoContract.Places.CONTENT_URI, place);
        // A selection of " ?" with an empty argument returns the one place just inserted, so count
        // is 1.
        assertEquals(1, count(mResolver.query(ToplivoContract.Places.SUGGEST_URI, null, " ?", new String[]{""}, null)));
        try {
            mResolver.query(ToplivoContract.Brands.buildItemUri("7"), null, null, null, null);
            fail("brands/* is not served");
        } catch (UnsupportedOperationException expected) {
        }

        // The base URI delete returns 1, even though both a brand and a place were stored, and
        // afterwards both queries come back empty.
        assertEquals(1, mResolver.delete(ToplivoContract.BASE_CONTENT_URI, null, null));
        assertEquals(0, count(mResolver.query(ToplivoContract.Brands.CONTENT_URI, null, null, null, null)));
        assertEquals(0, count(mResolver.query(ToplivoContract.Places.SUGGEST_URI, null, " ?", new String[]{""}, null)));
    }

    @Test
    public void anUpdatedUploadTellsTheListsObservingUploads() {
        UploadsStorage storage = new UploadsStorage(RuntimeEnvironment.getApplication());
        // The store is fresh in each test, so the pending list holds only this upload.
        storage.postPrice("s6", "Ладога Марьино", "АИ-92", Price.createWithValue((byte) 8, 49.5f, 0, 0));
        Upload upload = storage.getPending().get(0);
        final List<Uri> changed = new ArrayList<>();
        // The observer is registered after postPrice, so only the update below is recorded. With a
        // null handler, onChange runs on the notifying thread, so changed is already filled when
        // update returns.
        mResolver.registerContentObserver(ToplivoContract.Uploads.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });

        upload.setFailed();
        storage.update(upload);
        // Exactly one notification, and it is for the collection URI, not for an item URI.
        assertEquals(List.of(ToplivoContract.Uploads.CONTENT_URI), changed);
    }

    /**
     * Fills the four brand columns the provider is given; the lower-case name uses the default
     * locale, and updated is always 1.
     */
    private static ContentValues brand(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("brand_id", id);
        values.put("brand_name", name);
        values.put("brand_name_lower", name.toLowerCase());
        values.put("updated", 1L);
        return values;
    }

    /**
     * Asserts that the query has exactly one row, returns its first column as text and closes the
     * cursor.
     */
    private String only(Uri uri, String column) {
        Cursor c = mResolver.query(uri, new String[]{column}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Closes the cursor after reading its row count, so callers can pass a query result straight
     * in.
     */
    private static int count(Cursor c) {
        int count = c.getCount();
        c.close();
        return count;
    }
}
