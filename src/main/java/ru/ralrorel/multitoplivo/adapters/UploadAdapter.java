/*
 * Binds each row of the uploads list to the Upload model that the cursor builds for its current
 * position. CursorAdapter calls newView only when it has no row to reuse, and calls bindView on
 * every row. bindView casts the cursor, so the adapter only works with an ObjectCursor whose
 * models are Upload. The second line of a row joins three parts with ", ": the status text, the
 * date and time, and the attempts count.
 */
package ru.ralrorel.multitoplivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.loaders.ObjectCursor;
import ru.ralrorel.multitoplivo.model.Upload;

/**
 * Rows of the uploads queue: the upload's description, then its status, date and attempts. The
 * cursor is an ObjectCursor of Upload, as UploadsStorage's loader gives it.
 */
public class UploadAdapter extends CursorAdapter {

    /**
     * The constructor is private, so this factory is the only way to create the adapter.
     */
    public static UploadAdapter newInstance(Context context, Cursor cursor) {
        return new UploadAdapter(context, cursor);
    }

    private UploadAdapter(Context context, Cursor cursor) {
        // Flags 0 means no auto-requery and no content observer here, so a new cursor has to be
        // supplied by swapping it in.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_upload, parent, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast throws a ClassCastException when the cursor is not an ObjectCursor, so every
        // cursor given to the adapter must be one.
        Upload upload = ((ObjectCursor<Upload>) cursor).getModel();
        TextView descriptionView = (TextView) view.findViewById(R.id.upload_description);
        TextView stateView = (TextView) view.findViewById(R.id.upload_state);

        int statusResId;
        switch (upload.getStatus()) {
            case Upload.Status.PENDING:
                statusResId = R.string.upload_status_pending;
                break;
            case Upload.Status.FAILED:
                statusResId = R.string.upload_status_failed;
                break;
            // Any status other than PENDING or FAILED is shown as success.
            default:
                statusResId = R.string.upload_status_success;
                break;
        }
        descriptionView.setText(upload.getMsgString());
        // The attempts count fills the format argument of R.string.upload_attempts.
        stateView.setText(context.getString(statusResId) + ", "
                + DateUtils.formatDateTime(context, upload.getDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) + ", "
                + context.getString(R.string.upload_attempts, upload.getAttempts()));
    }
}
