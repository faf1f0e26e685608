/*
 * Lazily creates one shared Api client and hands it to later callers; exceptions the client
 * reports are forwarded to FuelAnalytics.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;

import ru.ralrorel.api.Api;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class ApiFactory {

    private static Api sInstance;

    /**
     * Only the first call's context is used; later calls return the stored instance whatever their
     * argument.
     */
    public static Api getOrCreateInstance(Context context) {
        if (sInstance == null) {
            sInstance = Api.createInstance(
                    context,
                    false,
                    false,
                    System.getProperty("ralrorel.server") != null, // the test server, when set
                    new Api.CrashListener() {
                        @Override
                        public void onLogException(Exception e) {
                            FuelAnalytics.logException(e);
                        }
                    }
            );
        }

        return sInstance;
    }

    /**
     * Returns null until getOrCreateInstance has run once, so callers such as IconBuilder's icon
     * download depend on that order.
     */
    public static Api getInstance() {
        return sInstance;
    }
}
