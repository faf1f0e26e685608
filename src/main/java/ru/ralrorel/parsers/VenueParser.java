/*
 * Makes a Venue from one search result: lat and lng are required and narrowed to float, and the
 * address is set only when the key is present.
 */
package ru.ralrorel.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.model.Venue;

/**
 * Reads one place of GET geo/search ("list" items): {"lat":55.75, "lng":37.61, "address":".."};
 * "address" may be missing.
 */
public class VenueParser {

    public VenueParser() {
    }

    public Venue parse(JSONObject json) throws JSONException {
        Venue venue = new Venue((float) json.getDouble("lat"), (float) json.getDouble("lng"));
        if (json.has("address")) {
            venue.setAddress(json.getString("address"));
        }
        return venue;
    }
}
