/*
 * Sends pending user uploads (prices, faults and reviews) to the API and records each outcome in
 * UploadsStorage. Work happens only when the user is authorised. Each pending upload has its JSON
 * parsed, is posted through the API method for its category, and has its status set from the
 * returned code before it is saved. After the loop, the local broadcast
 * ru.ralrorel.action.sync_service_finished tells listeners the pass is done; unauthorised runs
 * send nothing.
 */
package ru.ralrorel.multitoplivo.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.Codes;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.model.Upload;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;

public class SyncService extends BaseIntentService
{
    private static final String TAG = SyncService.class.getSimpleName();

    private Api mApi;

    /**
     * Starts the service with no extras; each run processes the whole pending list.
     */
    public static void UploadData(final Context context)
    {
        Intent i = new Intent(context, SyncService.class);
        context.startService(i);
    }

    public SyncService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(DEBUG)
        {
            Log.d(TAG, "onHandleIntent");
        }

        mApi = ApiFactory.getInstance();

        Context context = getApplicationContext();
        UserAuthenticator userAuthenticator = new UserAuthenticator(context);
        boolean isAuthorized = userAuthenticator.isAuthorized();

        if(isAuthorized)
        {
            UploadsStorage store = new UploadsStorage(getBaseContext());

            List<Upload> uploads = store.getPending();

            for(Upload upload : uploads)
            {
                if(DEBUG)
                {
                    Log.v(TAG, String.format("upload=%s", upload));
                }

                JSONObject json = null;

                try
                {
                    // Unparseable JSON marks the upload as a wrong item, which is saved before the
                    // loop moves on.
                    json = new JSONObject(upload.getMsgJson());
                }
                catch(JSONException e)
                {
                    if(DEBUG)
                    {
                        e.printStackTrace();
                    }

                    upload.setWrongItem();
                    store.updateItem(upload);
                    continue;
                }

                // -1 stands for no usable response; it falls to the default branch and counts as a
                // failed attempt, as does a NetworkException.
                int res = -1;
                try
                {
                    // 1 - price, 2 - fault, 3 - review
                    switch (upload.getCategory())
                    {
                        case UploadsStorage.UploadCategory.PRICE:
                        {
                            // Each post call receives the upload's station id and the parsed JSON
                            // and returns a result code.
                            res = mApi.postPrice(upload.getStationId(), json);
                            break;
                        }
                        case UploadsStorage.UploadCategory.FAULT:
                        {
                            res = mApi.postFault(upload.getStationId(), json);
                            break;
                        }
                        case UploadsStorage.UploadCategory.REVIEW:
                        {
                            res = mApi.postReview(upload.getStationId(), json);
                            break;
                        }
                        default:
                        {
                            // An unknown category skips the item without saving it, so its stored
                            // state is unchanged.
                            continue;
                        }
                    }
                }
                catch (NetworkException e)
                {
                    res = -1;

                    if(DEBUG)
                    {
                        Log.w(TAG, "upload", e);
                    }
                }

                // 0 - success, 7007 - no such station
                switch (res)
                {
                    // Codes.OK marks success and Codes.WRONG_PARAMS marks the item wrong; every
                    // other code, including -1, goes to attemptFailed.
                    case Codes.OK:
                    {
                        upload.setSuccess();

                        break;
                    }
                    case Codes.WRONG_PARAMS:
                    {
                        upload.setWrongItem();

                        break;
                    }
                    default:
                    {
                        upload.attemptFailed();

                        break;
                    }
                }

                // Each processed item is saved right after its own request, so results from
                // earlier items are stored even if a later one fails.
                store.updateItem(upload);
            }

            // Sent after every authorised pass, even when the list was empty or every upload
            // failed.
            Intent i = new Intent("ru.ralrorel.action.sync_service_finished");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    }
}
