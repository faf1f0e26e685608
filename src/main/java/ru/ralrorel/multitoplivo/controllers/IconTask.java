package ru.ralrorel.multitoplivo.controllers;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.BrandWithIcon;

/**
 * Holds the input and result of one marker build and the thread running it. The build itself is in
 * mRunnable, which the subclass constructor sets.
 */
public class IconTask {

    /*
     * A weak reference to the callback that gets the built icon.
     * Weak references do not prevent garbage collection of the callback.
     */
    private WeakReference<IconBuilder.Callback> mCallbackWeakRef;

    // The runnable that builds the icon
    protected Runnable mRunnable;

    /*
     * The IconBuilder singleton.
     */
    private static final IconBuilder sIconBuilder = IconBuilder.getInstance();

    /*
     * Field containing the Thread this task is running on.
     */
    private Thread mCurrentThread;

    /**
     * Instance counter, used only to give tasks their ids.
     */
    private static int sCount = 0;
    // Guards the instance counter
    private static Lock lock = new ReentrantLock();
    /**
     * Field initializers run before the constructor body, so the id is the count before
     * incrementCount(). The first task gets 0.
     */
    private final int mId = sCount;

    private static void incrementCount() {
        // Ensure that only one thread changes the counter at a time
        lock.lock();

        try {
            // Increment the current icon task instance number
            ++sCount;
        } finally {
            // Release the lock
            lock.unlock();
        }
    }

    protected RunnableMethods mRunnableMethods;
    private Station mStation;
    private BrandWithIcon mBrandWithIcon;
    private Bitmap mImage;

    /**
     * Subclass constructors run after this one, so mRunnableMethods already exists when they
     * create their runnable.
     */
    IconTask() {
        incrementCount();
        mRunnableMethods = new RunnableMethods();
    }

    public int getId() {
        return mId;
    }

    /**
     * Initializes the Task
     * @param station A reference to the station to display within the bigger icon
     * @param stationMarker A reference to the base marker to display within the icon
     * @param callback The callback that gets the built icon.
     */
    public void initializeTask(Station station, BrandWithIcon stationMarker,
                               IconBuilder.Callback callback) {
        // Keeps the station's value
        mStation = station;
        mBrandWithIcon = stationMarker;

        // "Points" the weak ref to the callback
        mCallbackWeakRef = new WeakReference<IconBuilder.Callback>(callback);
    }

    /**
     * Only the callback is dropped, and getCallback() returns null afterwards. Station, brand and
     * image stay set.
     */
    public void recycle() {
        if (mCallbackWeakRef != null) {
            // Clears out the callback weak reference
            mCallbackWeakRef.clear();

            // Destroys the callback reference
            mCallbackWeakRef = null;
        }
    }

    /*
     * Get the current Thread that this task is running on.
     */
    public Thread getCurrentThread() {
        // Sync on the IconBuilder object
        synchronized (sIconBuilder) {
            // Return this task's current Thread
            return mCurrentThread;
        }
    }

    /*
     * Sets the current Thread from this task.
     */
    public void setCurrentThread(Thread thread) {
        // Sync on the IconBuilder object
        synchronized (sIconBuilder) {
            // Set this task's current Thread
            mCurrentThread = thread;
        }
    }

    /**
     * The interrupt is checked only when run() starts. A build already past that point still
     * finishes and reports its state. recycle() then drops the callback either way.
     */
    public void cancel() {
        // Gets the Thread this task is running on
        Thread currentThread = getCurrentThread();

        // If the Thread exists
        if (null != currentThread) {
            // Interrupts the Thread
            currentThread.interrupt();
        }

        recycle();
    }

    /**
     * Implements the methods from IconRunnable.Methods interface.
     */
    public class RunnableMethods implements IconRunnable.Methods {

        @Override
        public Resources getResources() {
            return MultiToplivo.resources();
        }

        @Override
        public Station getStation() {
            return mStation;
        }

        @Override
        public BrandWithIcon getSavedMarker() {
            return mBrandWithIcon;
        }

        /*
         * Sets the Thread that this instance is running on
         * @param currentThread the current Thread
         */
        @Override
        public void setDownloadThread(Thread currentThread) {
            // The runnable calls this with its thread at start and with null when it ends.
            setCurrentThread(currentThread);
        }

        /*
         * Passes the build state to the IconBuilder's handleState()
         */
        @Override
        public void handleDownloadState(int state) {
            // Mirrors the runnable's codes: BUILD_COMPLETED gives 0, BUILD_CANCELED gives 2,
            // anything else gives 1. The result goes to the IconBuilder together with this task.
            int outState;

            // Converts the build state to the overall state
            switch (state) {
                case IconRunnable.BUILD_COMPLETED:
                    outState = IconBuilder.HAS_MARKER;
                    break;
                case IconRunnable.BUILD_CANCELED:
                    outState = IconBuilder.CANCELED;
                    break;
                default:
                    outState = IconBuilder.FAILED;
                    break;
            }

            sIconBuilder.handleState(IconTask.this, outState);
        }

        @Override
        public void setImage(BrandWithIcon markerIcon, Bitmap markerBitmap) {
            // Called on the pool thread before handleDownloadState, so the image is in place when
            // the builder learns of completion. It is called only when a bitmap was built.
            mBrandWithIcon = markerIcon;
            mImage = markerBitmap;
        }
    }

    public Runnable getRunnable() {
        return mRunnable;
    }

    public Station getStation() {
        return mStation;
    }

    /**
     * Null after recycle() or once the callback has been garbage-collected.
     */
    public IconBuilder.Callback getCallback() {
        return mCallbackWeakRef != null ? mCallbackWeakRef.get() : null;
    }

    public BrandWithIcon getBrandWithIcon() {
        return mBrandWithIcon;
    }

    public Bitmap getImage() {
        return mImage;
    }
}
