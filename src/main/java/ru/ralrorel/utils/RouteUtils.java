/*
 * Turns a routing response into a Route: total distance and time come from obj.info, and the
 * obj.geom polyline string is decoded into the route's point list. A missing key or a wrong value
 * type makes parse throw JSONException.
 */
package ru.ralrorel.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.model.Route;
import ru.ralrorel.model.RoutePoint;

public class RouteUtils {

    private static final String JSON_INFO = "info";
    private static final String JSON_GEOM = "geom";
    private static final String JSON_DISTANCE = "total_distance";
    private static final String JSON_TIME = "total_time";

    public static Route parse(RoutePoint start, String startId,
                              RoutePoint finish, String finishId,
                              JSONObject jsonResp) throws JSONException {
        JSONObject obj = jsonResp.getJSONObject("obj");
        JSONObject info = obj.getJSONObject(JSON_INFO);
        int distance = info.getInt(JSON_DISTANCE);
        int time = info.getInt(JSON_TIME);
        List<RoutePoint> geom = decodePoly(obj.getString(JSON_GEOM));
        Route route = new Route(start, startId, finish, finishId, distance, time);
        route.setGeom(geom);
        return route;
    }

    // Decodes an encoded polyline string with 1e-5 coordinate precision
    private static List<RoutePoint> decodePoly(String encodedString) {
        List<RoutePoint> geom = new ArrayList<RoutePoint>();
        int index = 0;
        int len = encodedString.length();
        int lat = 0;
        int lng = 0;
        // Each pass reads a latitude delta, then a longitude delta, and adds them to running
        // totals, so every point is absolute although the string stores differences.
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // After subtracting 63, each char carries 5 value bits, least significant chunk
                // first; a value of 0x20 or more means another chunk follows.
                b = encodedString.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: result 3 gives ~1 = -2, while result 4 gives 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encodedString.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            RoutePoint rp = new RoutePoint((double) lat / 1E5, (double) lng / 1E5);
            geom.add(rp);
        }
        return geom;
    }
}
