/*
 * Refreshes the app's reference data from a background worker by starting an ObjectFetcher for
 * brands, cards, services, currencies and specials, in that order. It is started through getIntent
 * with no extras, and it reads nothing from the intent.
 */
package ru.ralrorel.multitoplivo.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.ralrorel.multitoplivo.network.fetcher.ObjectFetcher;

public class InitService extends BaseIntentService
{
    private final static String TAG = "InitService";

    public static Intent getIntent(final Context packageContext)
    {
        return new Intent(packageContext, InitService.class);
    }

    public InitService()
    {
        super("InitService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(DEBUG)
        {
            Log.d(TAG, "onHandleIntent");
        }

        Context context = getApplicationContext();

        // The fetchers are created with the application context and started in this fixed order
        // within a single onHandleIntent call.
        ObjectFetcher.newInstance(context, ObjectFetcher.ObjectType.BRAND).fetch();
        ObjectFetcher.newInstance(context, ObjectFetcher.ObjectType.CARD).fetch();
        ObjectFetcher.newInstance(context, ObjectFetcher.ObjectType.SERVICE).fetch();
        ObjectFetcher.newInstance(context, ObjectFetcher.ObjectType.CURRENCY).fetch();
        ObjectFetcher.newInstance(context, ObjectFetcher.ObjectType.SPECIAL).fetch();
    }
}
