/*
 * A map fragment that picks the base layer from the host's provider code and, for OpenStreetMap,
 * Bing or "none", lays a tile overlay over the map. The host must implement
 * FuelMapInteractionListener, and setCallback keeps that typed reference. onStart turns off the
 * location and zoom buttons and calls addTiles. addTiles and removeTiles both go through
 * setTileProvider, which records the active code in mTileProvider and tells the host after each
 * change. onDestroy drops any overlay still held in mTileOverlay.
 */
package ru.ralrorel.multitoplivo.map;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.caldarix.android.gms.maps.WithMarkersMapPackFragment;
import com.caldarix.android.gms.maps.map.GoogleMap;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.map.model.MapProvider;
import ru.ralrorel.multitoplivo.map.tileproviders.BingProvider;
import ru.ralrorel.multitoplivo.map.tileproviders.BlankOverlay;
import ru.ralrorel.multitoplivo.map.tileproviders.OpenStreetProvider;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class FuelMapPackFragment extends WithMarkersMapPackFragment {
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = FuelMapPackFragment.class.getSimpleName();

    private static final int DEFAULT_MAP_PROVIDER = MapProvider.GOOGLE_TYPE_NORMAL;
    private static final int NO_TILE_PROVIDER = MapProvider.NONE;
    /**
     * Set by setCallback and read by addTiles and tileProviderChanged; null means use the default
     * provider and send no notices.
     */
    private FuelMapInteractionListener mCallback;

    /**
     * Provider code now applied, compared in setTileProvider so that a repeated request does
     * nothing.
     */
    private int mTileProvider;
    private TileOverlay mTileOverlay = null;

    public static FuelMapPackFragment newInstance() {
        WithMarkersMapPackFragment.enableDebugLogging(DEBUG);
        return new FuelMapPackFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts at NONE (-1), so the first addTiles with a Google type always counts as a change;
        // a removeTiles before that finds NONE already set and adds no blank overlay.
        mTileProvider = NO_TILE_PROVIDER;
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleMap map = getGoogleMap();
        // Any MapException from these calls is swallowed and printed only in debug builds, so a
        // map that isn't ready leaves the fragment running without tiles.
        try {
            map.setMyLocationButtonEnabled(false);
            map.setZoomControlsEnabled(false);
            addTiles();
        } catch (GoogleMap.MapException e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The overlay is removed before the parent tears down the map it belongs to.
        removeTileOverlay();
        super.onDestroy();
    }

    @Override
    public void setCallback(Callback callback) {
        super.setCallback(callback);
        // A callback that doesn't implement FuelMapInteractionListener is still passed to the
        // parent, but mCallback keeps its earlier value and the mismatch is reported through
        // FuelAnalytics.
        if (callback == null)
            mCallback = null;
        else if (callback instanceof FuelMapInteractionListener)
            mCallback = (FuelMapInteractionListener) callback;
        else
            FuelAnalytics.logException(new IllegalStateException("callback should implement MgMapCallback"));
    }

    public void addTiles() {
        int provider = DEFAULT_MAP_PROVIDER;
        // With no host, GOOGLE_TYPE_NORMAL is used.
        if (mCallback != null)
            provider = mCallback.getMapProvider();
        try {
            setTileProvider(provider);
        } catch (GoogleMap.MapException e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    public void removeTiles() {
        try {
            setTileProvider(NO_TILE_PROVIDER);
        } catch (GoogleMap.MapException e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    private void setTileProvider(int provider) throws GoogleMap.MapException {
        // Example: going from NONE (-1) to BING (20) clears the map, removes the old overlay and
        // adds a Bing overlay; asking for 20 again skips the whole block.
        if (mTileProvider != provider) {
            GoogleMap map = getGoogleMap();
            map.clear();

            // Clears the field as well, so each branch below starts with no overlay held and only
            // the custom-tile cases set a new one.
            removeTileOverlay();

            int mapType;
            TileOverlayOptions tiles;
            TileProvider tileProvider;

            switch (provider) {
                case MapProvider.OPENSTREET:
                    mapType = 0;   // no Google basemap under the custom tiles
                    tileProvider = new OpenStreetProvider();
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(tileProvider)
                            .zIndex(0));
                    break;
                case MapProvider.BING:
                    mapType = 0;   // no Google basemap under the custom tiles
                    tileProvider = new BingProvider();
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(tileProvider)
                            .zIndex(0));
                    break;
                case NO_TILE_PROVIDER:
                    mapType = 0;   // hide underlying tiles: empty basemap
                    // The blank tiles use the app's light colour, so with no provider the map
                    // shows a plain background.
                    int background = getResources().getColor(R.color.light);
                    tiles = new TileOverlayOptions()
                            .tileProvider(new BlankOverlay(background))
                            .zIndex(0);
                    mTileOverlay = map.addTileOverlay(tiles);
                    break;

                case MapProvider.GOOGLE_TYPE_NORMAL:
                case MapProvider.GOOGLE_TYPE_HYBRID:
                case MapProvider.GOOGLE_TYPE_SATELLITE:
                    // The Google codes 1, 2 and 4 are passed through unchanged as the map type.
                    mapType = provider;
                    break;
                default:
                    // An unknown code such as 7 shows a normal Google map, yet 7 is still stored
                    // in mTileProvider below.
                    mapType = MapProvider.GOOGLE_TYPE_NORMAL;
                    break;
            }

            map.setMapType(mapType);

            if (DEBUG) Log.d(TAG, "setProvider " + provider);

            mTileProvider = provider;
            // The host is notified only after the new state is stored, so getMapProvider and the
            // fragment agree when the host reacts.
            tileProviderChanged();
        }
    }

    private void removeTileOverlay() {
        if (mTileOverlay != null) {
            mTileOverlay.remove();
            mTileOverlay = null;
        }
    }

    private void tileProviderChanged() {
        if (mCallback != null)
            mCallback.tileProviderChanged();
    }


}
