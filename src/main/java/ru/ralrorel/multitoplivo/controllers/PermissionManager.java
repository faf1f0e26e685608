/*
 * Decides whether the current user may edit a station's price or add a station. Either check
 * passes when the signed-in user has the no-distance-limit right, or when the last known device
 * location lies within a radius from Params of the station. Any failure in either check counts as
 * refusal.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.app.Params;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.utils.SensorUtils;

public class PermissionManager {
    private MtLocationManager mLocationManager;
    private UserAuthenticator mUserAuthenticator;

    public PermissionManager(Context context) {
        mLocationManager = MtLocationManager.getInstance();
        mUserAuthenticator = new UserAuthenticator(context);
    }

    public boolean canEditPrice(Mappable station) {
        return couldWriteWithoutDistanceLimit() || isInRadius(station, Params.UPDATE_PRICE_RADIUS);
    }

    public boolean canAddStation(Mappable station) {
        return couldWriteWithoutDistanceLimit() || isInRadius(station, Params.ADD_STATION_RADIUS);
    }

    private boolean couldWriteWithoutDistanceLimit() {
        boolean couldWriteWithoutDistanceLimit = false;
        try {
            User user = mUserAuthenticator.getUser();
            // When no user is available, AccessDeniedException leaves the answer false.
            couldWriteWithoutDistanceLimit = user.couldWriteWithoutDistanceLimit();
        } catch (AccessDeniedException e) {
            //do nothing
        }
        return couldWriteWithoutDistanceLimit;
    }

    private boolean isInRadius(Mappable object, int radius) {
        boolean inRadius = false;
        try {
            // Without a location fix, NotFoundException leaves the answer false; a distance equal
            // to the radius counts as inside.
            long distance = SensorUtils.distanceTo(object, mLocationManager.getLastPlaceOrThrow());
            if (distance <= radius) {
                inRadius = true;
            }
        } catch (NotFoundException e) {
        }
        return inRadius;
    }


}
