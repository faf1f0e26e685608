/*
 * Application entry point that builds the app's shared singletons once, when the process starts.
 * Analytics comes first, and then preferences, the stations store and the API factory. A single
 * background download thread is then started and handed to the station fetcher. Static accessors
 * expose the content resolver, resources and stations store to code that has no Context.
 */
package ru.ralrorel.multitoplivo.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

import ru.ralrorel.fonticon.FontIconTypefaceHolder;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.network.StationsDownloadThread;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.ResCache;

public class MultiToplivo extends Application {

	/**
	 * Mutable public switch that other code can read or change at runtime.
	 */
	public static boolean SHOW_LOGS = false;
	/**
	 * Stays false here, so onCreate passes true to FuelAnalytics.createInstance.
	 */
	private static boolean DEBUG = false;

	/**
	 * These statics are null until onCreate runs, so the accessors below return null if called
	 * before the Application is created.
	 */
	private static ContentResolver sContentResolver;
	private static Resources sResources;
	private static StationsStore sStationsStore;
	private ResCache mResCache;

	public static ContentResolver contentResolver() {
		return sContentResolver;
	}

	public static Resources resources() {
		return sResources;
	}

    public static StationsStore getStationsStore() {
        return sStationsStore;
    }

	@Override
	public void onCreate() {
		super.onCreate();

        Context applicationContext = getApplicationContext();
        FuelAnalytics.createInstance(applicationContext, !DEBUG);

		// Taken from the Application, so they stay valid for the whole life of the process.
		sContentResolver = getContentResolver();
		sResources = getResources();
		AppPrefs.createInstance(applicationContext);
        sStationsStore = new StationsStore(applicationContext);

		// The returned instance is not kept; the call is made only for its effect of creating the
		// factory.
		ApiFactory.getOrCreateInstance(applicationContext);

		// Station downloads run one at a time on their own thread; the fetcher queues them there
		// and stores what they bring.
		StationsDownloadThread downloadThread = new StationsDownloadThread();
		downloadThread.start();
		StationFetcher.getInstance(applicationContext).setDownloadThread(downloadThread);

        FontIconTypefaceHolder.init(getAssets(), "toplivo.ttf");

        // The cache is created from the application context and also kept in this field.
        mResCache = ResCache.createInstance(applicationContext);
	}
}
