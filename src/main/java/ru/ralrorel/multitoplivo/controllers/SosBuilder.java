/*
 * Builds an emergency text message from a template and reports it once through Callback.
 * buildSosMessage takes the last known fix, starts reverse geocoding for it and arms a delayed
 * handler message. Whichever comes first, the geocoded address or the GEOCODE_TIMEOUT message,
 * runs buildMessage, and mMsgCreated stops the other from building again. Which parts are added
 * (name, address, coordinates, map link) is read from AppPrefs once, in the constructor.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.User;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;

public class SosBuilder {

    /**
     * Builds a map query link with the coordinates written as "lat,lng" using Java's default
     * float-to-string conversion.
     */
    public static String mapUri(float lat, float lng) {
        return "http://maps.google.com/maps?f=q&t=m&q="+lat+","+lng;
    }
    /**
     * Milliseconds to wait for an address before building the message without it.
     */
    private static final long GEOCODE_TIMEOUT = 5000;
    private static final int MESSAGE_TIMEOUT = 1;

    private String TAG = getClass().getSimpleName();
    private boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so that
     * thread must have one, and timeout messages are handled there.
     */
    private final Handler mHandler = new SosBuilderHandler();
    private Context mContext;
    private MtLocationManager mLocationController;
    private boolean mMsgCreated;
    private Callback mCallback;

    private static final String PLACE_USERNAME = "{username}";
    private static final String PLACE_ADDRESS = "{address}";
    private static final String PLACE_MAPLINK = "{maplink}";
    private static final String PLACE_COORDINATES = "{coordinates}";

    private AppPrefs mPrefs;
    private Venue venue;
    private boolean includeUsername;
    private boolean includeAddress;
    private boolean includeCoordinates;
    private boolean includeMaplink;
    private boolean buildForPreview;

    public SosBuilder(Context context) {
        mContext = context;
        mLocationController = MtLocationManager.getInstance();
        mPrefs = new AppPrefs(mContext);

        includeUsername = mPrefs.getIncludeName();
        includeAddress = mPrefs.getIncludeAddress();
        includeCoordinates = mPrefs.getIncludeCoordinates();
        includeMaplink = mPrefs.getIncludeMaplink();


    }

    public void buildSosMessage(Callback callback, boolean preview) {

        buildForPreview = preview;
        // Resetting the flag lets the same builder produce a new message on each call.
        mMsgCreated = false;
        mCallback = callback;

        try {
            Mappable m = mLocationController.getLastPlaceOrThrow();
            venue = new Venue(m.getLat(),m.getLng());
            getAddress(m);
        } catch (NotFoundException e) {
            if (DEBUG) e.printStackTrace();
            buildMessage();
        }
    }

    private void getAddress(Mappable m){
        mLocationController.reverseGeocode(mContext, m, new MtLocationManager.ReverseGeocodeCallback() {
            @Override
            public void onComplete(Mappable place, String address) {

                venue.setAddress(address);
                // Cancels the pending timeout so that only this path builds the message.
                mHandler.removeMessages(MESSAGE_TIMEOUT);
                if (!mMsgCreated)
                    buildMessage();
            }

            @Override
            public void onError(Mappable place, Throwable e) {
                // Nothing is built on failure; the pending timeout message later builds the
                // message without an address.
                if (DEBUG) Log.w(TAG, String.format("onError"), e);
            }
        });

        // Armed right after the lookup starts, so the message is built no later than
        // GEOCODE_TIMEOUT even when geocoding never reports back.
        mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, GEOCODE_TIMEOUT);
    }

    private void buildMessage() {
        // Guard that limits the builder to one message per buildSosMessage call, whichever path
        // arrives first.
        if (mContext == null || mMsgCreated) {
            return;
        }

        String username;
        UserAuthenticator userAuthenticator = new UserAuthenticator(mContext);
        try {
            User user = userAuthenticator.getUser();
            username = user.getNickname();
        } catch (AccessDeniedException e) {
            if (DEBUG) e.printStackTrace();
            username = "";
        }

        final String address;
        final String coordinates;
        final String maplink;

        String text = mPrefs.getSosMessage();
        if (text == null) {
            text = mContext.getString(R.string.sos_msg);
        }

        // The preview separates parts with blank lines for display, while the sent text keeps
        // everything on one line with single spaces.
        final String dividerDouble;
        if (buildForPreview) {
            dividerDouble = "\n\n";
        } else {
            dividerDouble = " ";
        }


        StringBuilder sb = new StringBuilder(text);

        // The name part is added only when a user is signed in with a non-empty nickname.
        if (includeUsername) {
            if (username.length() > 0){
                if (sb.length() > 0)
                    sb.append(dividerDouble);
                sb.append(mContext.getString(R.string.sos_msg_part_name)).append(" ").append(PLACE_USERNAME);
            }
        }

        // Worked example, not a preview, with address and map link on: the template, then " " and
        // the place label, then " {address}", then " {maplink}".
        if (includeAddress || includeCoordinates || includeMaplink)
            sb.append(dividerDouble).append(mContext.getString(R.string.sos_msg_part_place));

        if (includeAddress)
            sb.append(" ").append(PLACE_ADDRESS);

        if (includeCoordinates)
            sb.append(dividerDouble).append(PLACE_COORDINATES);

        if (includeMaplink)
            sb.append(dividerDouble).append(PLACE_MAPLINK);


        String message = sb.toString();

        if (venue!=null){
            address = venue.hasAddress() ? venue.getAddress() : "";
            coordinates = venue.getCoordinates();
            maplink = mapUri(venue.getLat(),venue.getLng());
        }else{
            address="";
            coordinates="";
            maplink="";
        }

        // Placeholders are substituted after assembly, so the same tokens typed into the user's
        // own template are filled too.
        message = message
                .replace(PLACE_USERNAME, username)
                .replace(PLACE_ADDRESS, address)
                .replace(PLACE_COORDINATES, coordinates)
                .replace(PLACE_MAPLINK, maplink);


        mMsgCreated = true;
        mCallback.onMessageCreated(message);
    }

    private class SosBuilderHandler extends Handler {
        SosBuilderHandler() {
        }

        SosBuilderHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_TIMEOUT:
                    if (!mMsgCreated)
                        buildMessage();
                    break;

                default:
                    // Only MESSAGE_TIMEOUT is ever sent by this class; any other what value
                    // throws.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }

    }

    public interface Callback {
        void onMessageCreated(String message);
    }
}
