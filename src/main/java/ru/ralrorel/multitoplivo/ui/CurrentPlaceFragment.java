/*
 * Shows the user's last known place on a small map that ignores touches, and lets the user share
 * that place as text. On start it reads the last place from MtLocationManager, centres a map with
 * a marker there and builds a Venue from the coordinates. If the address label is still empty, it
 * asks for a reverse geocode, then shows the address and the share button and animates them in.
 * Tapping share sends a prefix, the optional address, the coordinates and a map link through an
 * ACTION_SEND intent. getCurrentLocation exposes that Venue.
 */
package ru.ralrorel.multitoplivo.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldarix.android.gms.maps.MapPackFragment;
import com.caldarix.android.gms.maps.map.GoogleMap;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.controllers.SosBuilder;
import ru.ralrorel.multitoplivo.error.NotFoundException;

public class CurrentPlaceFragment extends BaseFragment {

    /**
     * This tag lets the map child fragment be found again after this fragment is recreated.
     */
    private static final String TAG_MAP_FRAGMENT = "current_place_map_fragment";

    private MapPackFragment mMapPackFragment;
    private TextView mAddressView;
    private View mShareView;
    /**
     * Set only in onStart when a last place exists; the share button and getCurrentLocation both
     * read it.
     */
    private Venue mPlace;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_current_place, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The target type comes from the field, through BaseFragment.getView(int).
        mAddressView = getView(R.id.current_place_address);
        mShareView = getView(R.id.current_place_share);

        // consume all touches so the map underneath can't be interacted with
        view.findViewById(R.id.current_place_map_overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An existing map is looked up first, so a restored child is reused instead of a second
        // map being added to the container.
        mMapPackFragment = (MapPackFragment) getChildFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);
        if (mMapPackFragment == null) {
            mMapPackFragment = MapPackFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.current_place_map,
                    mMapPackFragment, TAG_MAP_FRAGMENT).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onActivityCreated, so mMapPackFragment is already set when it is used
        // below.
        final MtLocationManager locationManager = MtLocationManager.getInstance();
        Mappable lastPlace = null;
        try {
            // When no place is known, lastPlace stays null and the rest of onStart is skipped, so
            // the share button gets no click listener.
            lastPlace = locationManager.getLastPlaceOrThrow();
        } catch (NotFoundException e) {
            if (DEBUG) e.printStackTrace();
        }
        if (lastPlace != null) {
            GoogleMap map = mMapPackFragment.getGoogleMap();
            LatLng latLng = new LatLng(lastPlace.getLat(), lastPlace.getLng());
            try {
                // A MapException skips the remaining map calls, but the Venue and the address are
                // still set up after the catch.
                map.setMyLocationButtonEnabled(false);
                map.setZoomControlsEnabled(false);
                // Centers on the place at the map's default zoom.
                map.animateCamera(CameraPosition.fromLatLngZoom(latLng, ToplivoMapOverlay.MapParams.DEFAULT_ZOOM));
                map.addMarker(new MarkerOptions().position(latLng), null);
            } catch (GoogleMap.MapException e) {
                if (DEBUG) e.printStackTrace();
            }
            // A new Venue is built from coordinates only on every start; its address is filled in
            // below.
            mPlace = new Venue(lastPlace.getLat(), lastPlace.getLng());
            String address = mAddressView.getText().toString();
            // The label keeps its text across stop and start, so a later start reuses that address
            // instead of geocoding again.
            if (address.isEmpty()) {
                locationManager.reverseGeocode(getActivity(), mPlace,
                        new MtLocationManager.ReverseGeocodeCallback() {
                            @Override
                            public void onComplete(Mappable place, String address) {
                                // If the fragment no longer has an activity when the result
                                // arrives, the result is dropped.
                                Context context = CurrentPlaceFragment.this.getActivity();
                                if (context != null) {
                                    mAddressView.setVisibility(View.VISIBLE);
                                    mShareView.setVisibility(View.VISIBLE);
                                    mPlace.setAddress(address);
                                    mAddressView.setText(address);
                                    // View property animation needs API 12; older devices show the
                                    // text without animation.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                        final int duration = CurrentPlaceFragment.this.getResources().
                                                getInteger(android.R.integer.config_longAnimTime);
                                        // The label fades in from fully transparent while growing
                                        // to 110%. The end listener then shrinks it back to 100%
                                        // over the same duration.
                                        mAddressView.setAlpha(0f);
                                        mAddressView.animate().alpha(1f).scaleX(1.1f).scaleY(1.1f).
                                                setDuration(duration).setInterpolator(
                                                new AccelerateDecelerateInterpolator()).setListener(
                                                new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(
                                                            Animator animator) {}
                                                    @Override
                                                    public void onAnimationEnd(Animator animator) {
                                                        // The animator keeps its listener, so it is
                                                        // dropped here, or every end starts again.
                                                        mAddressView.animate().setListener(null).scaleX(1f).scaleY(1f)
                                                                .setDuration(duration).
                                                                setInterpolator(new
                                                                        AccelerateDecelerateInterpolator());
                                                    }
                                                    @Override
                                                    public void onAnimationCancel(Animator animator) {}
                                                    @Override
                                                    public void onAnimationRepeat(Animator animator) {}
                                                });
                                    }
                                }
                            }
                            @Override
                            public void onError(Mappable place, Throwable e) {
                                if (DEBUG) Log.w(TAG, String.format("onError"), e);
                                // On failure, the address and the share button are hidden but
                                // still take up their space in the layout.
                                mAddressView.setVisibility(View.INVISIBLE);
                                mShareView.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                // Copies the address already shown onto the new Venue.
                mPlace.setAddress(address);
            }
            mShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPlace is read at click time, so the share uses the Venue from the most
                    // recent start.
                    Venue place = mPlace;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    StringBuilder sb = new StringBuilder(getString(R.string.share_place));
                    if (place.hasAddress()) {
                        sb.append(' ').append(place.getAddress());
                    }
                    // The text is the share prefix, a space, the address if there is one, a space,
                    // then the coordinates followed directly by the map link.
                    sb.append(' ').append(place.getCoordinates()).append(SosBuilder.mapUri(place.getLat(), place.getLng()));
                    String placeStr = sb.toString();
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, placeStr);
                    Context context = CurrentPlaceFragment.this.getActivity();
                    // Nothing is started when no installed app can handle the send intent.
                    if (IntentHandler.couldResolveIntent(context, intent)) {
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public Mappable getCurrentLocation() {
        // Returns null until onStart has found a last place.
        return mPlace;
    }

}
