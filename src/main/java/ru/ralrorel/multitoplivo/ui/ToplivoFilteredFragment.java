/*
 * Base for fragments that show stations read through a loader and fetched from the network using
 * the filter and fuel switches. onActivityCreated gets the shared stations store and the fetcher,
 * and finds or adds a child StationViewController. Subclasses supply the loader, the fetch source
 * and the result handlers. A change of fuel, place or switch calls dataChanged, which destroys the
 * loader. Results are kept only while the store calls them valid, and onStart uses the time of the
 * last kept load to decide whether to drop the data.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.loaders.ObjectCursor;
import ru.ralrorel.multitoplivo.loaders.ObjectCursorLoader;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;

abstract public class ToplivoFilteredFragment extends BaseFragment
{
    private static final String FRAGMENT_STATION_VIEW_CONTROLLER = "fragment_station_view_controller";
    
    protected StationViewController mStationViewController;

    protected StationsStore mStationsStore;
    /**
     * Wall-clock millis of the last load kept in onLoadFinished; it is 0 until then, and that 0 is
     * what isDataValid is asked about on the first onStart.
     */
    private long mLoadFinished = 0;
    
    private StationFetcher mStationFetcher;
    
    private boolean mWithFilter;
    private boolean mWithFuel;
    
    /**
     * Set when a switch is changed with setByUser true and never cleared here; subclasses read it.
     */
    protected boolean mFilterSetByUserFlag;
    
    /**
     * The loader id is this instance's hashCode, so each fragment instance has its own loader
     * under its LoaderManager; onLoadFinished compares against it.
     */
    private int loaderId()
    {
        return hashCode();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        Context context = getActivity();
        
        mStationsStore = MultiToplivo.getStationsStore();
        
        mStationFetcher = StationFetcher.getInstance(context);
        
        // Looking the child up by tag first reuses the one the child fragment manager restored
        // after recreation, instead of adding a second controller.
        mStationViewController = (StationViewController) getChildFragmentManager()
           .findFragmentByTag(FRAGMENT_STATION_VIEW_CONTROLLER);
        if (mStationViewController == null)
        {
            mStationViewController = StationViewController.newInstance();
            getChildFragmentManager()
               .beginTransaction()
               .add(mStationViewController, FRAGMENT_STATION_VIEW_CONTROLLER)
               .commit();
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // restart loader if data is not valid 
        boolean isValid = isDataValid(mLoadFinished);
        if (DEBUG)
        {
            Log.d(TAG, String.format("onStart isValid %b loadFinished %d", isValid, mLoadFinished));
        }
        // Stale data is dropped by destroying the loader; a new load starts only when a subclass
        // calls restartLoader.
        if (!isValid)
        {
            dataChanged();
        }
    }
    
    private boolean isDataValid(long time)
    {
        return mStationsStore.isDataValid(time);
    }
    
    protected void fetch(double lat, double lng, int skip)
    {
        // A fetch asked for while isViewInForeground is false is dropped; debug builds log it with
        // a stack trace that shows the caller.
        if(isViewInForeground())
        {
            mStationFetcher.fetch(lat, lng, skip, mWithFilter, mWithFuel, fetchSource());
        }
        else if(DEBUG)
        {
            Log.w(TAG, "try to fetch after onPause or onSaveInstanceState", new Exception());
        }
    }
    
    public void fuelChanged()
    {
        dataChanged();
    }
    
    public void placeChanged(Mappable place)
    {
        dataChanged();
    }
    
    public void setWithFilter(boolean enabled, boolean setByUser)
    {
        if (DEBUG)
        {
            Log.v(TAG, String.format("setWithFilter enabled={%b} mViewInForeground={%b}", enabled, isViewInForeground()));
        }
        // The value is stored even in the background, so the next fetch passes it on; the loader
        // is dropped only while the view is in the foreground.
        mWithFilter = enabled;
        if (setByUser)
        {
            mFilterSetByUserFlag = true;
        }
        if (isViewInForeground())
        {
            dataChanged();
        }
    }
    
    public void setWithFuel(boolean enabled, boolean setByUser)
    {
        if (DEBUG)
        {
            Log.v(TAG, String.format("setWithFuel enabled={%b} mViewInForeground={%b}", enabled, isViewInForeground()));
        }
        mWithFuel = enabled;
        if (setByUser)
        {
            mFilterSetByUserFlag = true;
        }
        if (isViewInForeground())
        {
            dataChanged();
        }
    }
    
    protected void dataChanged()
    {
        if (DEBUG)
        {
            Log.d(TAG, "dataChanged");
        }
        // destroyLoader calls onLoaderReset when the loader had delivered data, which passes on to
        // the subclass's loaderReset.
        getLoaderManager().destroyLoader(loaderId());
    }
    
    protected boolean isWithFuel() 
    {
        return mWithFuel;
    }

    //=== LOADER ===//

    private class LoaderCallbacks implements LoaderManager.LoaderCallbacks<ObjectCursor<Station>>
    {
        @Override
        public Loader<ObjectCursor<Station>> onCreateLoader(int id, Bundle args)
        {
            if (DEBUG)
            {
                Log.d(TAG, "onCreateLoader");
            }
            return buildLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<ObjectCursor<Station>> loader, ObjectCursor<Station> data)
        {
            // Results from a loader with any other id are ignored.
            if (loader.getId() == loaderId())
            {
                long now = System.currentTimeMillis();
                // Validity is checked against the current time; if the store rejects it, the
                // results are dropped and mLoadFinished keeps its old value.
                final boolean isValid = isDataValid(now);
                if (isValid)
                {
                    mLoadFinished = now;

                    long start = System.currentTimeMillis();
                    ArrayList<Station> stations = new ArrayList<Station>();
                    int count = 0;
                    // A null cursor or one with no rows gives an empty list, which is still passed
                    // to loaderFinished.
                    if (data != null && data.moveToFirst())
                    {
                        count = data.getCount();
                        do
                        {
                            Station station = data.getModel();
                            stations.add(station);
                        }
                        while (data.moveToNext());
                    }
                    // Time spent copying rows into Station models; only the debug log uses it.
                    long time = System.currentTimeMillis() - start;

                    if (DEBUG)
                    {
                        Log.d(TAG, String.format("onLoadFinished count=%d time=%d", count, time));
                    }

                    loaderFinished(stations);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Station>> loader)
        {
            if (DEBUG)
            {
                Log.d(TAG, "onLoaderReset");
            }
            loaderReset();
        }
    }
    
    protected final void restartLoader(Bundle args)
    {
        // A new LoaderCallbacks is passed on each call; restartLoader replaces any loader with the
        // same id and starts one with these args.
        getLoaderManager().restartLoader(loaderId(), args, new LoaderCallbacks());
    }
    
    abstract protected StationFetcher.Source fetchSource();
    abstract protected void loaderReset();
    abstract protected void loaderFinished(ArrayList<Station> stations);
    abstract protected ObjectCursorLoader<Station> buildLoader(int id, Bundle args);
}
