/*
 * Fetches two kinds of ad content from the API for a map point, a regular ad and a splash page,
 * and caches each in AdStore. onHandleIntent copies the screen orientation and size from the
 * intent into fields before loading, because adsParams reads those fields to build each request. A
 * cached ad that is still alive is reused; otherwise a request is sent carrying the cached ad's
 * id, and the listener stores the delivered ad. Views learn that a regular ad is ready through the
 * local broadcast ru.ralrorel.action.AD_LOADED.
 */
package ru.ralrorel.multitoplivo.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ru.ralrorel.api.Api;
import ru.ralrorel.model.Ad;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.multitoplivo.common.utils.Time;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.error.AlreadyInProgressException;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.storage.AdStore;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class ContentService extends BaseIntentService {
    /**
     * Type codes sent to the API inside the params string, distinct from the request codes below
     * that route the listener's result.
     */
    private static final int API_REQUEST_AD = 0;
    private static final int API_REQUEST_SPLASH = 1; // splash page

    private static final int REQUEST_AD = 1;
    private static final int REQUEST_SPLASH_PAGE = 2;

    private static final String EXTRA_DEVICE_ORIENTATION = "extra_device_orientation";
    private static final String EXTRA_WIDTH = "extra_width";
    private static final String EXTRA_HEIGHT = "extra_height";

    private static final int API_ORIENTATION_PORTRAIT = 0;
    private static final int API_ORIENTATION_LANDSCAPE = 1;

    private Api mApi;
    private AdStore mStore;

    private int mDeviceOrientation;
    private int mWidth;
    private int mHeight;

    /**
     * Builds the start intent, but throws AlreadyInProgressException while a ContentService is
     * listed as running.
     */
    public static Intent getIntent(Context packageContext, Location location, int deviceOrientation, int width, int height) throws AlreadyInProgressException {
        if (isServiceRunning(packageContext, ContentService.class)) {
            throw new AlreadyInProgressException("service is already in progress");
        }

        Intent i = new Intent(packageContext, ContentService.class);
        i.putExtra("extras_map_point", new MapPoint(location));
        i.putExtra(EXTRA_DEVICE_ORIENTATION, deviceOrientation);
        i.putExtra(EXTRA_WIDTH, width);
        i.putExtra(EXTRA_HEIGHT, height);

        return i;
    }

    public ContentService() {
        super(ContentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            FuelAnalytics.logException(new NullPointerException("intent == null"));
            return;
        }
        MapPoint mapPoint = intent.getParcelableExtra("extras_map_point");
        if(mapPoint == null){
            FuelAnalytics.logException(new NullPointerException("mapPoint == null should pass mapPoint in extras"));
            return;
        }

        // Missing extras default to 0, which adsParams treats as portrait with zero width and
        // height.
        mDeviceOrientation = intent.getIntExtra(EXTRA_DEVICE_ORIENTATION, 0);
        mWidth = intent.getIntExtra(EXTRA_WIDTH, 0);
        mHeight = intent.getIntExtra(EXTRA_HEIGHT, 0);

        // The store and API client are recreated for each intent and must exist before loadAd and
        // loadSplashImage run.
        mStore = new AdStore(getApplicationContext());
        mApi = ApiFactory.getInstance();

        loadAd(mapPoint);
        loadSplashImage(mapPoint);
    }

    /**
     * A live cached ad is announced immediately with no network call; a missing or expired one is
     * requested.
     */
    private void loadAd(final MapPoint mapPoint) {
        Ad ad = mStore.getAd();
        if (ad != null && ad.isAlive()) {
            notifyViews();
        }
        else {
            load(ad, mapPoint, REQUEST_AD);
        }
    }

    private void loadSplashImage(MapPoint mapPoint) {
        Ad ad = mStore.getSplash();
        if (ad == null || !ad.isAlive()) {
            load(ad, mapPoint, REQUEST_SPLASH_PAGE);
        }
    }

    /**
     * With no cached ad the id sent is 0; otherwise the cached ad's id goes along with the
     * request. When the API client is null the problem is only logged and nothing is requested.
     */
    private void load(Ad ad, final MapPoint mapPoint, final int requestCode) {
        int adsId = 0;
        if (ad != null) {
            adsId = ad.getId();
        }
        String params = adsParams(requestCode);

        if (mApi == null) {
            FuelAnalytics.logException(new AppException("load mApi == null"));
        }
        else {
            mApi.getAd(requestCode, mapPoint.getLat(), mapPoint.getLng(), adsId, params, new Api.AdListener() {
                @Override
                public void adDeliver(int requestCode, Ad object) {
                    object.setLoaded(System.currentTimeMillis());
                    // an empty ad (AD_EMPTY) is kept for one hour
                    if (object.getId() == Ad.AD_EMPTY) {
                        object.setLifetime(Time.MILLISECONDS.HOUR);
                    }

                    // The request code echoed back by the listener decides the slot: a regular ad
                    // is stored and announced, while a splash page is stored without a broadcast.
                    switch (requestCode) {
                        case REQUEST_AD:
                            mStore.setAd(object);
                            notifyViews();
                            break;
                        case REQUEST_SPLASH_PAGE:
                            mStore.setSplash(object);
                            break;
                    }

                    if (DEBUG) {
                        Log.v(TAG, String.format("onComplete requestCode=%d obj=%s", requestCode, object));
                    }
                }

                @Override
                public void adRequestFailed(int requestCode, Throwable e) {
                    if(DEBUG) {
                        Log.e(TAG, "onError", e);
                    }
                }
            });
        }
    }

    private void notifyViews() {
        Intent i = new Intent("ru.ralrorel.action.AD_LOADED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Builds type,width,height,orientation. In landscape, width and height are swapped: with
     * mWidth 1080 and mHeight 1920, a regular-ad request gives 0,1920,1080,1, while the same sizes
     * in portrait for a splash give 1,1080,1920,0.
     */
    private String adsParams(int requestCode) {
        int type = API_REQUEST_SPLASH;
        if (requestCode == REQUEST_AD) {
            type = API_REQUEST_AD;
        }

        int deviceOrientation = API_ORIENTATION_PORTRAIT;
        int width = mWidth;
        int height = mHeight;

        if (mDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceOrientation = API_ORIENTATION_LANDSCAPE;
            width = mHeight;
            height = mWidth;
        }

        return String.format("%s,%s,%s,%s", type, width, height, deviceOrientation);
    }
}
