/*
 * A Volley ImageLoader that logs each requested URL at verbose level when debug is on, then
 * delegates get to the superclass unchanged.
 */
package ru.ralrorel.api;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class RalroRelImageLoader extends ImageLoader {
    private static final String TAG = "RalroRelImageLoader";

    /**
     * Static, so one setting covers every instance.
     */
    private static boolean DEBUG = false;
    public static void setDebug(boolean DEBUG) {
        RalroRelImageLoader.DEBUG = DEBUG;
    }

    public RalroRelImageLoader(RequestQueue requestQueue, ImageCache imageCache) {
        super(requestQueue, imageCache);
    }

    @Override
    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        if (DEBUG) {
            Log.v(TAG, String.format("get url=%s", requestUrl));
        }
        return super.get(requestUrl, imageListener);
    }

}
