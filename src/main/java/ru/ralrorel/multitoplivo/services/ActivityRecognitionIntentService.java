/*
 * Receives activity-recognition results and reduces the most probable detected activity to a
 * still-or-moving value. It broadcasts that value locally under the action
 * ru.ralrorel.activity_update with the extra user_activity. Results that map to neither state,
 * such as tilting or unknown, produce no broadcast, so listeners only ever see still or moving.
 */
package ru.ralrorel.multitoplivo.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import ru.ralrorel.multitoplivo.app.UserActivity;

public class ActivityRecognitionIntentService extends BaseIntentService {

    private final String TAG = ActivityRecognitionIntentService.class.getSimpleName();

    public ActivityRecognitionIntentService() {
        super("ActivityRecognition");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored entirely.
        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            // The readable name is used only in the debug log below.
            String activityName = getNameFromType(activityType);

            if(DEBUG) {
                Log.d(TAG, String.format("ActivityRecognitionResult activityName %s confidence %d", activityName, confidence));
            }

            // 0 - still, 1 - moving, 4 - undefined
            int userActivity = 4;
            // Walking, cycling and driving all collapse to MOVING; any other type, for example
            // TILTING, leaves the value at 4.
            if (activityType == DetectedActivity.STILL) {
                userActivity = UserActivity.STILL;
            }
            else if (activityType == DetectedActivity.ON_FOOT || activityType == DetectedActivity.ON_BICYCLE || activityType == DetectedActivity.IN_VEHICLE) {
                userActivity = UserActivity.MOVING;
            }

            // Only a recognised state is broadcast, and confidence is not checked, so a
            // low-confidence STILL is still sent.
            if(userActivity != 4) {
                Intent i = new Intent("ru.ralrorel.activity_update");
                i.putExtra("user_activity", userActivity);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        }
    }

    /**
     * Maps a DetectedActivity type to a lowercase label for logging; types not listed here,
     * including UNKNOWN, give unknown.
     */
    private String getNameFromType(int activityType) {
        String name;
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                name = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                name = "on_foot";
                break;
            case DetectedActivity.STILL:
                name = "still";
                break;
            case DetectedActivity.TILTING:
                name = "tilting";
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }
}
