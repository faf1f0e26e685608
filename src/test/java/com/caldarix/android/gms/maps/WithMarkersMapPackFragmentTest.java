/*
 * Robolectric test of WithMarkersMapPackFragment's marker bookkeeping. Markers are looked up,
 * replaced and removed by their data's equals and hashCode. removeInvisible keeps only the markers
 * inside the given bounds. A tap on a kept marker reaches the click listener with that marker's
 * data. The fragment is attached with commitNow, so its map view exists before any markers are
 * added or taps sent.
 */
package com.caldarix.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.caldarix.android.gms.maps.model.Marker;
import com.caldarix.android.gms.maps.model.MarkerData;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WithMarkersMapPackFragmentTest {

    /** Equal by id only, as the app's station data is. */
    private static class Data implements MarkerData {
        final String mId;

        Data(String id) {
            mId = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Data && ((Data) o).mId.equals(mId);
        }

        @Override
        public int hashCode() {
            return mId.hashCode();
        }
    }

    private static final LatLng MOSCOW = new LatLng(55.75, 37.62);
    private static final LatLng NEAR_MOSCOW = new LatLng(55.80, 37.70);
    private static final LatLng PETERSBURG = new LatLng(59.93, 30.31);

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A press and a release at the same point, 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addsFindsAndRemovesMarkersByTheirDataAndDropsThoseOutsideBounds() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        WithMarkersMapPackFragment fragment = new WithMarkersMapPackFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final List<String> clicked = new ArrayList<>();
        fragment.setOnMarkerClickListener(new WithMarkersMapPackFragment.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(MarkerData data, Marker marker) {
                clicked.add(((Data) data).mId);
                // Returning true consumes the click.
                return true;
            }
        });

        fragment.addMarker(new Data("a"), new MarkerOptions().position(PETERSBURG), null);
        Marker first = fragment.getMarker(new Data("a"));
        assertNotNull(first);
        // equal data replaces the marker
        fragment.addMarker(new Data("a"), new MarkerOptions().position(MOSCOW), null);
        // A fresh Data("a") finds the marker because lookup goes by equality, not by identity.
        assertNotSame(first, fragment.getMarker(new Data("a")));
        assertEquals(MOSCOW, fragment.getMarker(new Data("a")).getPosition());
        fragment.addMarker(new Data("b"), new MarkerOptions().position(NEAR_MOSCOW), null);
        fragment.addMarker(new Data("c"), new MarkerOptions().position(PETERSBURG), null);

        fragment.removeMarker(new Data("b"));
        assertNull(fragment.getMarker(new Data("b")));

        // The bounds span latitudes 55 to 56 and longitudes 37 to 38. Moscow (55.75, 37.62) is
        // inside and Petersburg (59.93, 30.31) is not, so c is dropped; b had already been
        // removed.
        fragment.removeInvisible(new LatLngBounds(new LatLng(55, 37), new LatLng(56, 38)));
        assertNotNull(fragment.getMarker(new Data("a")));
        assertNull(fragment.getMarker(new Data("c")));

        // a tap on the kept marker reaches the listener with its data; the dropped one is gone
        View map = fragment.getView();
        float density = activity.getResources().getDisplayMetrics().density;
        float x = map.getWidth() / 2f;
        // A default marker's icon sits above its position, anchored at its bottom centre, so the
        // tap aims 4 dp above the view's centre.
        float y = map.getHeight() / 2f - 4 * density;
        // Moves the camera to Petersburg's coordinates, where only the dropped marker c was, so
        // the tap finds nothing.
        fragment.changeCamera(PETERSBURG.latitude, PETERSBURG.longitude, 14, 0, 0, false);
        tap(map, x, y);
        assertEquals(0, clicked.size());
        fragment.changeCamera(MOSCOW.latitude, MOSCOW.longitude, 14, 0, 0, false);
        tap(map, x, y);
        assertEquals(1, clicked.size());
        assertEquals("a", clicked.get(0));

        // null bounds drop every marker, as the next assertion shows.
        fragment.removeInvisible(null);
        assertNull(fragment.getMarker(new Data("a")));
        // The same tap over Moscow no longer reaches the listener.
        tap(map, x, y);
        assertEquals(1, clicked.size());
    }
}
