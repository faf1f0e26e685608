/*
 * Keeps a queue of outgoing price, fault and review messages as rows behind
 * ToplivoContract.Uploads.CONTENT_URI, built on the generic ObjectStorage base. The post methods
 * turn user input into a JSON payload plus a readable description and pass both to insertItem,
 * which stores a PENDING row stamped with the current time. getPending first runs checkOutdated,
 * so rows older than 30 days are deleted and pending rows older than two days become FAILED before
 * the pending query runs. updateItem saves status and attempt count, and recoverFailedUploads
 * returns recent failures to PENDING; both then notify observers of the upload URI.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.Params;
import ru.ralrorel.multitoplivo.loaders.ObjectCursor;
import ru.ralrorel.multitoplivo.loaders.ObjectCursorLoader;
import ru.ralrorel.multitoplivo.model.Upload;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.utils.ParserUtils;

public class UploadsStorage extends ObjectStorage<Upload> {

    private static final String TAG = "UploadsStore";

    /**
     * Each index must equal the position of its column in PROJECTION, for example MSG_JSON = 5
     * points at "upload_json_content", so adding or reordering a column means changing both lists
     * together.
     */
    public interface Query {
        String[] PROJECTION = new String[]{
                "_id",
                "upload_created",
                "upload_category",
                "upload_status",
                "upload_station_id",
                "upload_json_content",
                "upload_description",
                "upload_attempts"
        };

        int _ID = 0;
        int DATE = 1;
        int CATEGORY = 2;
        int STATUS = 3;
        int STATION_ID = 4;
        int MSG_JSON = 5;
        int MSG_STRING = 6;
        int ATTEMPTS = 7;

    }

    /**
     * Values stored in the upload_category column; each post method hands insertItem its own one.
     */
    public interface UploadCategory {
        int PRICE = 1;
        int FAULT = 2;
        int REVIEW = 3;
    }

    /**
     * Used for the loader, for the string resources in postReview and for the content resolver in
     * notifyChange.
     */
    private Context mContext;

    public UploadsStorage(Context context) {
        super(ToplivoContract.Uploads.CONTENT_URI, context.getContentResolver());
        mContext = context;
    }

    @Override
    protected String[] projection() {
        return Query.PROJECTION;
    }

    @Override
    protected ContentProviderOperation newCreate(Upload item) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(mContentUri);

        builder.withValue("upload_created", item.getDate());
        builder.withValue("upload_category", item.getCategory());
        builder.withValue("upload_status", item.getStatus());
        builder.withValue("upload_station_id", item.getStationId());
        builder.withValue("upload_json_content", item.getMsgJson());
        builder.withValue("upload_description", item.getMsgString());
        builder.withValue("upload_attempts", item.getAttempts());

        return builder.build();
    }

    @Override
    protected ContentProviderOperation newUpdate(Upload item) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(mContentUri);

        builder.withSelection(
                "_id =?",
                new String[]{String.valueOf(item.getId())});

        builder.withValue("upload_status", item.getStatus());
        builder.withValue("upload_attempts", item.getAttempts());

        return builder.build();
    }

    @Override
    public Upload createFromCursor(Cursor cursor) {
        long id = cursor.getLong(Query._ID);
        long date = cursor.getLong(Query.DATE);
        int category = cursor.getInt(Query.CATEGORY);
        int status = cursor.getInt(Query.STATUS);
        String stationId = cursor.getString(Query.STATION_ID);
        String msgJson = cursor.getString(Query.MSG_JSON);
        String msgString = cursor.getString(Query.MSG_STRING);
        int attempts = cursor.getInt(Query.ATTEMPTS);

        Upload item = new Upload(date, category, status, stationId, msgJson, msgString, attempts);
        item.setId(id);
        return item;
    }

    /**
     * List of pending uploads in history.
     */
    public List<Upload> getPending() {
        // Runs first so that a pending row created more than two days ago is switched to FAILED
        // and left out of the result.
        checkOutdated();

        String querySel = "upload_status =? ";
        String[] queryArgs = new String[]{String.valueOf(Upload.Status.PENDING)};

        return query(mContentUri, projection(), querySel, queryArgs);
    }

    public Loader<ObjectCursor<Upload>> loader() {
        // No selection and no sort order, so the loader covers every upload row; this storage is
        // passed in along with the projection.
        String selection = null;
        String[] args = null;
        return new ObjectCursorLoader<Upload>(mContext, mContentUri,
                projection(), selection, args, null, this);
    }

    /**
     * Remove outdated and repair stuck uploads.<br>
     * Pending uploads older than two days - mark as failed, uploads older than 30 days - remove.
     */
    private void checkOutdated() {
        if (DEBUG) {
            Log.v(TAG, String.format("checkOutdated"));
        }

        // Both operations go into one batch through exec, the delete of rows created more than 30
        // days ago first, then the status change.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        long DELETE_THRESHOLD = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 30;

        ContentProviderOperation.Builder builderDelete =
                ContentProviderOperation.newDelete(mContentUri);

        builderDelete.withSelection("upload_created <?",
                new String[]{String.valueOf(DELETE_THRESHOLD)});

        batch.add(builderDelete.build());

        // Example: with now at day 10 the threshold is day 8, so a pending row created on day 7
        // becomes FAILED while one created on day 9 stays PENDING.
        long CREATED_THRESHOLD = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 2;

        String selection = String.format("%s ==? AND %s < ?",
                "upload_status", "upload_created");

        String[] args = new String[]{
                String.valueOf(Upload.Status.PENDING),
                String.valueOf(CREATED_THRESHOLD)};

        ContentProviderOperation.Builder builderUpdate =
                ContentProviderOperation.newUpdate(mContentUri);

        builderUpdate.withSelection(selection, args);
        builderUpdate.withValue("upload_status", Upload.Status.FAILED);

        batch.add(builderUpdate.build());

        // Unlike updateItem and recoverFailedUploads, no change notification follows this batch.
        exec(batch);
    }

    public void postPrice(final String stationId, String stationName, String fuelName,
                          Price newPrice) {
        if (DEBUG) {
            Log.v(TAG, String.format("postPrice %s", newPrice));
        }

        // The same formatted value goes into the JSON and into the description, so the queued
        // payload and the text shown for it agree.
        String valueWithFormat = ParserUtils.formatPriceForApi(newPrice.getValue());

        JSONObject message;
        StringBuilder sb = new StringBuilder();
        try {
            message = new JSONObject()
                    .put("fuelid", newPrice.getFuelId())
                    .put("price", valueWithFormat);

            // Description reads as "station : fuel - price".
            sb.append(stationName).append(" : ").append(fuelName)
                    .append(" - ").append(valueWithFormat);
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            // When the JSON cannot be built the method returns without queueing anything.
            return;
        }
        insertItem(UploadCategory.PRICE, stationId, message, sb.toString());
    }

    public void postFault(Station station, int faultCode, HashMap<String, String> param,
                          String logMessage) {
        JSONObject message;
        try {
            // The code goes in first and each parameter is then added under its own key, so a
            // parameter named "code" would replace it.
            message = new JSONObject().put("code", faultCode);
            for (String key : param.keySet()) {
                String value = param.get(key);
                message.put(key, value);
            }
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return;
        }
        // Only the station's id is stored with the row.
        String stationId = station.getId();
        insertItem(UploadCategory.FAULT, stationId, message, logMessage);
    }

    public void postReview(String stationId, float rating, String review, String stationName) {
        JSONObject message;
        String description;
        try {
            message = new JSONObject()
                    .put("rate", rating)
                    .put("msg", review);

            // The rating uses %f, so 4.5 appears as 4.500000 with the default locale's decimal
            // separator, between the two localized labels.
            description = String.format("%s: %s:%f %s:%s",
                    stationName, mContext.getString(R.string.rating),
                    rating, mContext.getString(R.string.reviews_add_hint), review);
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return;
        }
        insertItem(UploadCategory.REVIEW, stationId, message, description);
    }

    private void insertItem(int category, String stationId, JSONObject content,
                            String description) {
        if (DEBUG) {
            Log.v(TAG, String.format("insertItem"));
        }

        // The payload is stored as JSON text; this constructor takes no attempt count, unlike the
        // one used in createFromCursor.
        Upload upload = new Upload(System.currentTimeMillis(), category,
                Upload.Status.PENDING, stationId, content.toString(), description);

        // Each queued message starts as PENDING with the current time, which checkOutdated and
        // recoverFailedUploads compare against their thresholds.
        create(upload);
    }

    public void updateItem(Upload upload) {
        if (DEBUG) {
            Log.v(TAG, String.format("updateItem upload=%s", upload));
        }

        // The test is strictly greater: with a limit of 3, a row at 4 attempts is marked failed,
        // while one at 3 is saved with its status unchanged.
        if (upload.getAttempts() > Params.UPLOAD_MAX_ATTEMPTS) {
            upload.setFailed();
        }

        update(upload);
        // Observers registered on the upload URI are told after the status and attempts have been
        // written.
        notifyChange();
    }

    public void recoverFailedUploads() {
        if (DEBUG) {
            Log.v(TAG, "recoverFailedUploads");
        }

        // Picks failed rows created within the last two days, the same window after which
        // checkOutdated fails pending rows: a row created one day ago goes back to PENDING, one
        // created three days ago stays FAILED.
        long CREATED_THRESHOLD = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 2;

        String selection = String.format("%s ==? AND %s > ?",
                "upload_status", "upload_created");

        String[] args = new String[]{
                String.valueOf(Upload.Status.FAILED),
                String.valueOf(CREATED_THRESHOLD)};

        ContentProviderOperation.Builder builderUpdate =
                ContentProviderOperation.newUpdate(mContentUri);

        builderUpdate.withSelection(selection, args);
        builderUpdate.withValue("upload_status", Upload.Status.PENDING);
        // Resetting attempts to 0 lets updateItem's limit check count from the start again.
        builderUpdate.withValue("upload_attempts", 0);

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(builderUpdate.build());

        exec(batch);
        notifyChange();
    }

    private void notifyChange() {
        // Passing null as the observer means every observer registered on the URI is notified.
        mContext.getContentResolver().notifyChange(mContentUri, null);
    }
}
