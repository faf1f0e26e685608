/*
 * Shared base for the app's intent services, supplying a debug flag, a per-class log tag and a
 * check for whether a given service is running.
 */
package ru.ralrorel.multitoplivo.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;

import java.util.List;

import ru.ralrorel.multitoplivo.app.MultiToplivo;

public abstract class BaseIntentService extends IntentService
{
    protected static boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name unless it
     * declares its own TAG.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Scans the running services the ActivityManager reports and returns true at the first whose
     * class name equals the given class's name.
     */
    public static boolean isServiceRunning(Context context, Class<?> service)
    {
        boolean running = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //noinspection deprecation
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo runningServiceInfo : services)
        {
            if(runningServiceInfo.service.getClassName().equals(service.getName()))
            {
                running = true;
                break;
            }
        }
        return running;
    }

    public BaseIntentService(String name)
    {
        super(name);
    }
}
