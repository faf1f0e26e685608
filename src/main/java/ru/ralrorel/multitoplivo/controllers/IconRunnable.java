package ru.ralrorel.multitoplivo.controllers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.BrandWithIcon;

/**
 * Base for the work that builds one station marker on a pool thread. Subclasses choose map or list
 * rendering in makeBitmap.
 */
public abstract class IconRunnable implements Runnable {

    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    protected final Resources mRes;
    private final String TAG = getClass().getSimpleName();

    /**
     * Codes passed to Methods.handleDownloadState. IconTask maps any value other than these to its
     * failure state.
     */
    static final int BUILD_COMPLETED = 0;
    static final int BUILD_FAILED = 1;
    static final int BUILD_CANCELED = 2;

    protected Methods mMarkerTask;

    // marker for list
    private static Bitmap defaultListMarker;
    // marker for map
    private static Bitmap defaultMapMarker;

    IconRunnable(Methods markerTask) {
        mMarkerTask = markerTask;
        mRes = markerTask.getResources();

        // The default markers are static. The first runnable built decodes them once, and every
        // instance then shares them.
        if (defaultListMarker == null) {
            defaultListMarker = BitmapFactory.decodeResource(mRes, R.drawable.kolonka_list);
        }

        if (defaultMapMarker == null) {
            defaultMapMarker = BitmapFactory.decodeResource(mRes, R.drawable.kolonka_map);
        }
    }

    /*
     * Executes the delegated icon build task.
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Starts as failed, so an exception or a null bitmap from makeBitmap is reported as
        // BUILD_FAILED.
        int state = BUILD_FAILED;

        try {

            // A task interrupted before this thread picked it up stops here without building
            // anything.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Set before the work starts so that cancel() on the task can interrupt this thread.
            setCurrentThread(Thread.currentThread());

            // Sets the priority for this thread to "background" priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Get a reference to the station for which to build the icon
            Station station = mMarkerTask.getStation();

            if (DEBUG) {
                Log.v(TAG, String.format("run %s", station.getId()));
            }

            Bitmap marker = null;
            // May be null. makeBitmap then falls back to the default marker.
            BrandWithIcon savedMarker = mMarkerTask.getSavedMarker();
            if (savedMarker != null) {
                marker = savedMarker.getIcon();
            }

            // Builds the marker, according to whether it is for map or list
            Bitmap bitmap = makeBitmap(marker);

            // only set state when bitmap is valid
            if (bitmap != null) {
                // The saved marker is passed back unchanged together with the built bitmap.
                state = BUILD_COMPLETED;

                // Passes the built bitmap to the task
                mMarkerTask.setImage(savedMarker, bitmap);
            }

            // An InterruptedException was thrown during execution
        } catch (InterruptedException e) {
            if (DEBUG) {
                e.printStackTrace();
            }

            // An interrupt is reported as BUILD_CANCELED, not BUILD_FAILED.
            state = BUILD_CANCELED;

            // Any other Exception occurred
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every path, so the task receives exactly one state per run. After that the
            // thread reference is dropped and the interrupt flag is cleared, so a pooled thread
            // does not carry a cancel into its next task.
            if (DEBUG) {
                Log.v(TAG, String.format("run in finally state=%d", state));
            }
            // Sends the state to the task
            handleState(state);

            // Sets the current Thread to null, releasing the previous reference to it
            setCurrentThread(null);

            // Clears the thread's interrupt flag
            Thread.interrupted();
        }
    }

    /**
     * Sets the task's currently-executing Thread to a specified value.
     * @param currentThread the Thread value to set. A null value indicates that no Thread is
     *                      executing.
     */
    private void setCurrentThread(Thread currentThread) {
        mMarkerTask.setDownloadThread(currentThread);
    }

    /**
     * Sets the state of the icon build if it was successful or not.
     * @param state
     */
    void handleState(int state) {
        mMarkerTask.handleDownloadState(state);
    }

    /**
     * Scales the stored brand icon to the size of the map or list default marker. For example, a
     * 128x128 icon becomes 48x64 if the default marker is 48x64. Without an icon it returns the
     * shared static default bitmap itself, so callers must not recycle it or draw into it.
     */
    protected Bitmap buildIconBitmap(boolean forMap, Bitmap marker) {

        // Gets the default marker (kolonka) for map or list
        Bitmap defaultMarker = forMap ? defaultMapMarker : defaultListMarker;

        int mapMarkerWidth = defaultMarker.getWidth();
        int mapMarkerHeight = defaultMarker.getHeight();
        if (DEBUG) {
            Log.v(TAG, String.format("buildIconBitmap width=%d height=%d", mapMarkerWidth,
                    mapMarkerHeight));
        }

        // scale with correct size
        Bitmap bitmap = null;
        if (marker != null) {
            bitmap = Bitmap.createScaledBitmap(marker, mapMarkerWidth, mapMarkerHeight, true);
        }

        if (bitmap == null) {
            bitmap = defaultMarker;
        }

        return bitmap;
    }

    /**
     * Methods provided by the marker task
     */
    interface Methods {

        Resources getResources();

        Station getStation();

        BrandWithIcon getSavedMarker();

        void setImage(BrandWithIcon markerIcon, Bitmap markerBitmap);

        void setDownloadThread(Thread currentThread);

        void handleDownloadState(int state);
    }

    protected abstract Bitmap makeBitmap(Bitmap markerInStorage);
}
