/*
 * Singleton that renders station marker bitmaps on a thread pool and downloads a brand's icon
 * again once it is more than a day old. A caller gets a pooled or new IconTask; scheduleTask fills
 * it with the station, the brand (from the LRU cache, then BrandStorage) and a callback, and runs
 * its runnable on the pool. The task reports back through handleState, which posts to a
 * main-thread Handler. There the callback receives the bitmap, and if the icon is stale the task
 * waits in mDownloadWaitingQueue while one download per brand runs; on success every waiting task
 * for that brand is rebuilt. Finished, failed and canceled tasks go back into mTaskQueue for
 * reuse.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.model.Brand;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.common.utils.Time;
import ru.ralrorel.multitoplivo.model.BrandWithIcon;
import ru.ralrorel.multitoplivo.storage.BrandStorage;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class IconBuilder {

    /**
     * Message codes passed to handleState; they become Message.what in the main-thread handler.
     */
    public static final int HAS_MARKER = 0;

    public static final int FAILED = 1;

    public static final int CANCELED = 2;

    private static final String TAG = "IconBuilder";

    /**
     * Marker for a brand whose download is running; real next-request timestamps are far larger,
     * so they never equal 0.
     */
    private static final long STATE_LOADING = 0;

    private static final long SHOULD_LOAD = 1;

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Core and maximum sizes are equal, so the pool keeps one thread per available processor and
     * extra work waits in the unbounded mBuildWorkQueue; the keep-alive time only applies to
     * threads above core size.
     */
    private static final int CORE_POOL_SIZE = NUMBER_OF_CORES;

    private static final int MAXIMUM_POOL_SIZE = NUMBER_OF_CORES;

    private static final int KEEP_ALIVE_TIME = 1;

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    private static final IconBuilder sInstance = new IconBuilder();

    private final BlockingQueue<Runnable> mBuildWorkQueue = new LinkedBlockingQueue<Runnable>();

    private final Queue<IconTask> mTaskQueue = new LinkedBlockingQueue<IconTask>();

    private final ThreadPoolExecutor mBuildThreadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mBuildWorkQueue);

    /**
     * Set lazily by the first scheduleTask; the handler and fetch use it only after a task has
     * been scheduled.
     */
    private BrandStorage mBrandStorage;

    // brandId -> STATE_LOADING while an icon is being fetched, otherwise the time of the next request
    private final HashMap<Integer, Long> mDownloadMarkers = new HashMap<Integer, Long>();

    /**
     * Tasks waiting for their brand's download, mapped to the brand id; keys are weak, so a task
     * referenced nowhere else can drop out, and every access locks the map.
     */
    private final WeakHashMap<IconTask, Integer> mDownloadWaitingQueue = new WeakHashMap<IconTask, Integer>();

    private final IconCache mIconCache = new IconCache();

    public static IconBuilder getInstance() {
        return sInstance;
    }

    private IconBuilder() {}

    /**
     * Bound to the main looper, so message handling, the callbacks and the download bookkeeping
     * below run on the UI thread in posting order.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            IconTask task = (IconTask) msg.obj;

            switch (msg.what){
                case FAILED:
                case CANCELED:
                    recycleTask(task);
                    break;
                case HAS_MARKER:
                    Station station = task.getStation();

                    IconBuilder.Callback callback = task.getCallback();
                    if (callback != null) {
                        callback.markerFetched(task, station, task.getImage());
                    }

                    final BrandWithIcon brandWithIcon = task.getBrandWithIcon();
                    boolean shouldUpdate = false;
                    if (brandWithIcon != null) {

                        // Example: an icon requested at time T becomes stale once the clock passes
                        // T + 86 400 000 ms; the same nextRequest value is stored as the marker
                        // after a successful download.
                        long nextRequest = brandWithIcon.getIconRequested() + Time.MILLISECONDS.DAY;
                        shouldUpdate = nextRequest < System.currentTimeMillis();

                        if (shouldUpdate) {

                            final int brandId = brandWithIcon.getId();

                            Long downloadState = mDownloadMarkers.get(brandId);

                            boolean fetch = false;

                            // There are three cases. If a download is running, the task waits for
                            // it. If the stored marker equals this nextRequest, a download for
                            // this same stale timestamp already finished, so only a rebuild is
                            // needed. Any other marker, or none, starts a new download.
                            if (downloadState != null) {
                                if (downloadState == STATE_LOADING) {
                                    synchronized (mDownloadWaitingQueue) {
                                        mDownloadWaitingQueue.put(task, brandId);
                                    }

                                } else if (downloadState == nextRequest) {

                                    repeatTask(task);
                                } else {
                                    fetch = true;
                                }
                            } else {
                                fetch = true;
                            }

                            // The task is parked so that onComplete rebuilds it with the new icon;
                            // it is not recycled below because shouldUpdate is true.
                            if (fetch) {
                                fetch(brandWithIcon, nextRequest);
                                synchronized (mDownloadWaitingQueue) {
                                    mDownloadWaitingQueue.put(task, brandId);
                                }
                            }
                        }
                    }

                    if (DEBUG) {
                        Log.v(TAG, String.format("handleMessage station=%s brandWithIcon=%s shouldUpdate=%b",
                                station.getId(), brandWithIcon != null ? brandWithIcon.getName() : "null",
                                shouldUpdate)
                        );
                    }

                    if (!shouldUpdate) {
                        recycleTask(task);
                    }

            }

        }
    };

    private void fetch(final BrandWithIcon brandWithIcon, final long nextRequest) {
        final int brandId = brandWithIcon.getId();

        if (DEBUG) {
            Log.v(TAG, String.format("fetch brandId=%s", brandId));
        }

        // Marked before the request starts, so tasks arriving in the meantime join the waiting map
        // instead of starting a second download for the same brand.
        mDownloadMarkers.put(brandId, STATE_LOADING);

        Api.getIcon(ApiFactory.getInstance(), brandWithIcon, new ApiCallback<Brand, Bitmap>() {
            @Override
            public void onComplete(Brand brand, Bitmap obj) {
                // Stamping the icon with the current time moves its next staleness check a day
                // ahead; the brand is then persisted.
                brandWithIcon.setIcon(System.currentTimeMillis(), obj);
                mBrandStorage.setBrandWithIcon(brandWithIcon);

                // Evicting the cached brand makes the next lookup reload it from storage with the
                // new icon.
                mIconCache.remove(brand.getId());

                // Replacing STATE_LOADING with nextRequest lets later tasks still carrying the old
                // timestamp be rebuilt without another download.
                mDownloadMarkers.put(brandId, nextRequest);

                try {

                    synchronized (mDownloadWaitingQueue) {

                        for (Iterator<IconTask> iterator = mDownloadWaitingQueue.keySet().iterator();
                             iterator.hasNext();) {
                            IconTask task = iterator.next();
                            // Values are boxed brand ids, so equals compares them by value.
                            if (mDownloadWaitingQueue.get(task).equals(brandId)) {
                                if (DEBUG) {
                                    Log.v(TAG, String.format("fetch onComplete %s brandId=%s",
                                            task,
                                            brand.getId()
                                    ));
                                }

                                repeatTask(task);
                                // Removing through the iterator keeps the iteration valid; the
                                // catch below logs a ConcurrentModificationException to analytics
                                // instead of letting it escape the callback.
                                iterator.remove();
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    FuelAnalytics.logException(e);
                }
            }

            @Override
            public void onError(Brand brand, Throwable e) {
                int brandId = brand.getId();
                if (DEBUG) {
                    Log.e(TAG, String.format("fetch onError brandId=%d", brandId), e);
                }

                // Clearing the marker means the next stale task for this brand starts a fresh
                // download; tasks already waiting for it stay in the waiting map.
                mDownloadMarkers.remove(brandId);
            }
        });
    }

    public static void getListBitmap(Context context, Station station, Callback callback) {
        IconTask task = sInstance.getCachedTask();

        // A pooled task of the other kind is dropped rather than returned to the pool, and a new
        // list task is built.
        if (task == null || !(task instanceof ListIconTask)) {
            task = new ListIconTask();
        }

        sInstance.scheduleTask(task, context, station, callback);

    }

    public static IconTask getMapBitmap(Context context, Station station, Callback callback) {
        IconTask task = sInstance.getCachedTask();

        if (task == null || !(task instanceof MapIconTask)) {
            task = new MapIconTask();
        }

        // Map markers also carry the user's selected fuel ids, read from preferences on every
        // call.
        final FuelPrefs fuelPrefs = FuelPrefs.newInstance(context);
        ((MapIconTask) task).setFuelIds(fuelPrefs.getSelectedFuelIds());

        sInstance.scheduleTask(task, context, station, callback);

        // The task is returned so the caller can later pass it to cancelTask.
        return task;
    }

    public static void cancelTask(IconTask task) {
        task.cancel();
    }

    private void recycleTask(IconTask task) {
        if (DEBUG) {
            Log.v(TAG, String.format("recycleTask taskId=%d", task.getId()));
        }
        task.recycle();
        mTaskQueue.offer(task);
    }

    private IconTask getCachedTask() {
        // Returns null when the pool is empty, and the callers then create a new task.
        IconTask task = mTaskQueue.poll();
        if (DEBUG) {
            Log.v(TAG, String.format("getCachedTask taskId=%d", task != null ? task.getId() : -1));
        }
        return task;
    }

    private BrandStorage getBrandStorage(Context context) {
        if (mBrandStorage == null) {
            mBrandStorage = BrandStorage.newInstance(context);
        }
        return mBrandStorage;
    }

    private void scheduleTask(IconTask task, Context context, Station station, Callback callback) {
        // Called for its side effect, so that mBrandStorage exists before getBrandWithIcon and the
        // handler use it.
        getBrandStorage(context);

        task.initializeTask(station, getBrandWithIcon(station), callback);

        if (DEBUG) {
            Log.v(TAG, String.format("scheduleTask taskId=%d station=%s", task.getId(), station.getId()));
        }

        buildMarker(task);
    }

    private void repeatTask(IconTask task) {
        buildMarker(task);
    }

    private void buildMarker(IconTask task) {
        mBuildThreadPool.execute(task.getRunnable());
    }

    /**
     * May be called from pool threads; the message carries the task to the main-thread handler,
     * with the state as its what code.
     */
    public void handleState(IconTask task, int state) {

        Message completeMessage = mHandler.obtainMessage(state, task);

        completeMessage.sendToTarget();
    }

    private BrandWithIcon getBrandWithIcon(Station station) {
        final Brand brand = station.getBrand();

        BrandWithIcon b = null;

        // A station without a brand yields null, and the handler then skips the icon freshness
        // check.
        if (brand != null) {
            final int id = brand.getId();

            b = mIconCache.get(id);

            final boolean foundInCache = b != null;

            if (!foundInCache) {

                b = mBrandStorage.getBrandWithIcon(id);

                // Only brands found in storage are cached, so a brand absent from storage is
                // looked up there again each time.
                if (b != null) {
                    mIconCache.put(id, b);
                }
            }

            if (DEBUG) {
                Log.v(TAG, String.format("get id=%s foundInCache=%b", id, foundInCache));
            }
        }

        return b;
    }

    public interface Callback {
        void markerFetched(IconTask task, Station station, Bitmap bitmap);
    }
}
