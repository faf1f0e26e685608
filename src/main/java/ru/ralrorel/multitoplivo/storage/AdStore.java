/*
 * Keeps two promotional records, an ad and a splash. Each is stored as a Gson JSON string in the
 * app's private SharedPreferences, with its image saved as a PNG through FileStorage. The setters
 * write the image first and save the JSON only if that write did not fail, so the saved record
 * matches an image already written. The getters read the JSON and the image separately.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;

import ru.ralrorel.model.Ad;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.utils.CompatUtils;

public class AdStore {

    private static final String AD_IMAGE_FILE = "ad_image.png";
    private static final String SPLASH_IMAGE_FILE = "splash_image.png";

    private static final String AD_CONTENT = "ad_content";
    private static final String SPLASH_CONTENT = "splash_content";

    private static boolean DEBUG = MultiToplivo.SHOW_LOGS;
    private String TAG = getClass().getSimpleName();
    private SharedPreferences appSharedPrefs;
    /**
     * Created once in the constructor and reused for every write.
     */
    private SharedPreferences.Editor prefsEditor;
    private FileStorage fs;

    public AdStore(Context context) {
        this.appSharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
        fs = new FileStorage(context);
    }

    public Ad getAd() {
        return getObjectForKey(AD_CONTENT);
    }

    /**
     * The image is rewritten only when no ad is stored or the stored ad has a different id. An ad
     * with the same id keeps the existing file and only replaces the JSON. The argument must be
     * non-null, because both branches dereference it.
     */
    public void setAd(Ad ad) {

        boolean success;
        Ad lastAd = getAd();
        if (lastAd != null && lastAd.getId() == ad.getId()) {
            success = true;
        } else {
            success = writeImage(ad, AD_IMAGE_FILE);
        }

        if (DEBUG) {
            Log.v(TAG, String.format("setAd ad=%s success=%b", ad, success));
        }

        if (success) {
            setObjectForKey(ad, AD_CONTENT);
        }
    }

    public Ad getSplash() {
        return getObjectForKey(SPLASH_CONTENT);
    }

    /**
     * Same flow as setAd, using the splash key and file, without logging.
     */
    public void setSplash(Ad ad) {

        boolean success;
        Ad lastSplash = getSplash();
        if (lastSplash != null && lastSplash.getId() == ad.getId()) {
            success = true;
        } else {
            success = writeImage(ad, SPLASH_IMAGE_FILE);
        }

        if (success) {
            setObjectForKey(ad, SPLASH_CONTENT);
        }
    }

    /**
     * Returns null when the key was never written, because the empty default string is turned into
     * null before Gson is called.
     */
    private Ad getObjectForKey(String key) {
        Ad ad;

        String json = appSharedPrefs.getString(key, "");

        if (json.equals("")) {
            ad = null;
        } else {
            Gson gson = new Gson();
            ad = gson.fromJson(json, Ad.class);
        }

        return ad;
    }

    private void setObjectForKey(Ad ad, String key) {
        Gson gson = new Gson();
        String json = gson.toJson(ad);
        prefsEditor.putString(key, json);
        CompatUtils.SharedPreferencesApply(prefsEditor);
    }

    public Bitmap getAdImage() {
        return readImage(AD_IMAGE_FILE);
    }

    public Bitmap getSplashImage() {
        return readImage(SPLASH_IMAGE_FILE);
    }

    /**
     * Returns false only when FileStorage throws IOException. A null bitmap writes nothing and
     * still counts as success, so any earlier image file stays in place.
     */
    private boolean writeImage(Ad object, String fileName) {
        boolean completed = true;

        try {
            Bitmap bitmap = object.getBitmap();
            if (bitmap != null) {
                fs.writeImage(bitmap, fileName);
            }
        } catch (IOException e) {
            completed = false;
            if (DEBUG) {
                Log.e(TAG, "onIOError", e);
            }
        }

        return completed;
    }

    /**
     * Returns null when the file does not exist, because FileNotFoundException is caught and only
     * logged.
     */
    private Bitmap readImage(String fileName) {
        Bitmap image = null;

        try {
            image = fs.readImage(fileName);
        } catch (FileNotFoundException e) {
            if (DEBUG) {
                Log.e(TAG, "readSplashImage", e);
            }
        }

        return image;
    }


}
