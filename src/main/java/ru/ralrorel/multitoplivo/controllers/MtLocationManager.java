/*
 * Holds the app-wide location state in one eagerly created instance: the latest device fix, pushed
 * in through onLocationChanged, and a place the user picked through setActivePlace. getActivePlace
 * resolves a place by falling back from the picked place to the last fix, then to the dataset
 * place kept in AppPrefs. find sends a text query to the API, centred on the last fix.
 * reverseGeocode turns a place into a one-line address off the main thread and reports through
 * ReverseGeocodeCallback.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.parsers.VenueParser;
import ru.ralrorel.utils.ObjectHolder;

/**
 * Keeps the last known and selected places, searches addresses and reverse-geocodes places
 */
public class MtLocationManager {
    private static final String TAG = MtLocationManager.class.getSimpleName();
    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * Created at class load, so getInstance never returns null and every caller shares the same
     * selected and current place.
     */
    private static MtLocationManager sInstance = new MtLocationManager();

    private Mappable mSelectedPlace;

    private MapPoint mCurrentPlace;
    /**
     * Only stored and returned by this class; it defaults to true.
     */
    private boolean useProvider = true;
    private static final float MOSCOW_LAT = 55.75574f;
    private static final float MOSCOW_LNG = 37.616962f;

    public static MtLocationManager getInstance() {
        return sInstance;
    }

    private MtLocationManager() {
    }

    public void onLocationChanged(Location location) {
        if (DEBUG) Log.d(TAG, "onLocationChanged " + location.toString());
        // Replaces the previous fix; getLastPlaceOrThrow, getLastPlaceOrNull and find all read
        // this value.
        mCurrentPlace = new MapPoint(location);
    }

    public void setUseProvider(boolean useProvider) {
        if (DEBUG) Log.v(TAG, String.format("setUseProvider %b", useProvider));
        this.useProvider = useProvider;
    }

    public boolean isUseProvider() {
        return useProvider;
    }

    public void setActivePlace(Mappable place) {
        mSelectedPlace = place;
    }

    /**
     * Resolution order is the selected place, then the last device fix, then the dataset place.
     * NotFoundException is thrown only when all three are null.
     */
    public Mappable getActivePlace() throws NotFoundException {
        Mappable place = mSelectedPlace;

        if (place == null) {
            place = getLastPlaceOrNull();
            if (place == null) {
                place = getDatasetPlace();
            }
        }

        if (place == null)
            throw new NotFoundException("place == null");
        return place;
    }

    public Mappable getLastPlaceOrThrow() throws NotFoundException {
        if (mCurrentPlace == null)
            throw new NotFoundException("last known place == null");
        return mCurrentPlace;
    }


    public Mappable getLastPlaceOrNull() {
        return mCurrentPlace;
    }

    /**
     * May return null, which getActivePlace turns into NotFoundException.
     */
    private Mappable getDatasetPlace() {
        AppPrefs prefs = AppPrefs.getInstance();
        return prefs.getDatasetPlace();
    }

    /**
     * Returns one Venue per element of the response's "list" array, in response order; an empty
     * array gives an empty list. NetworkException from the API call passes through unchanged,
     * while JSON and result errors are wrapped in AppException.
     */
    public List<Venue> find(String searchQuery) throws NetworkException, AppException {
        Mappable place;
        try {
            place = getLastPlaceOrThrow();
        } catch (NotFoundException e) {
            // With no fix yet, the search is centred on the fixed MOSCOW_LAT/MOSCOW_LNG point
            // instead of failing.
            place = new MapPoint(MOSCOW_LAT,MOSCOW_LNG) ;
        }
        Api api = ApiFactory.getInstance();
        ObjectHolder<Integer> code = new ObjectHolder<Integer>(null);
        ObjectHolder<JSONObject> obj = new ObjectHolder<JSONObject>(null);
        try{
            // addressSearch reports through the holders rather than a return value; only obj.param
            // is read afterwards, and the code holder is not checked here.
            api.addressSearch(place.getLat(), place.getLng(), searchQuery, code, obj);
            JSONArray jsonResults = obj.param.getJSONArray("list");
            List<Venue> results = new ArrayList<Venue>();
            for (int i=0;i<jsonResults.length();i++) {
                JSONObject jsonAdr = jsonResults.getJSONObject(i);
                VenueParser parser = new VenueParser();
                Venue adr = parser.parse(jsonAdr);
                results.add(adr);
            }
            return  results;
        }catch (JSONException e){
            throw new AppException("find",e);
        }catch (ResultWithErrorException e){
            throw new AppException("find",e);
        }
    }



    /**
     * The lookup runs in doInBackground, and onPostExecute calls exactly one of onComplete or
     * onError for each task.
     */
    public void reverseGeocode(Context context, final Mappable place, final ReverseGeocodeCallback callback) {
        final Geocoder geocoder = new Geocoder(context);

        MyAsyncTask<Void, Void> task = new MyAsyncTask<Void, Void>() {
            private Address mAddress;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // Asks for at most one result; a null or empty list and any exception all end
                    // as TASK_ERROR.
                    List<Address> addresses = geocoder.getFromLocation(place.getLat(), place.getLng(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        mAddress = addresses.get(0);
                        return TASK_OK;
                    }
                } catch (Exception e) {
                    if (DEBUG) Log.e(TAG, "setLatLng", e);
                }
                return TASK_ERROR;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result.equals(TASK_OK)) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
                        String line = mAddress.getAddressLine(i);
                        if (line != null) {
                            if (i > 0)
                                sb.append(", ");
                            sb.append(line);
                        }
                    }

                    callback.onComplete(place, sb.toString());
                } else {
                    callback.onError(place, new AppException("unable to geocode :("));
                }
            }
        };
        task.execute();
    }

    /**
     * Receives the outcome of reverseGeocode together with the place that was looked up, so one
     * callback can serve several lookups.
     */
    public interface ReverseGeocodeCallback {
        void onComplete(Mappable place, String address);

        void onError(Mappable place, Throwable e);
    }


}
