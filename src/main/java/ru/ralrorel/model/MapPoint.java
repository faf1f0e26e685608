/*
 * Parcelable Mappable point that stores its coordinates as floats and, unless one is given, an id
 * derived from them. Distances are measured by turning both ends into android Location objects and
 * delegating to LocationUtils, and a null target gives zero.
 */
package ru.ralrorel.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ralrorel.utils.LocationUtils;

public class MapPoint implements Mappable, Parcelable {
    private String id;
    private float lat;
    private float lng;

    /**
     * Narrows to float, which keeps about seven significant digits of each coordinate.
     */
    public MapPoint(double lat, double lng) {
        this((float)lat, (float)lng);
    }

    public MapPoint(Location l) {
        this((float)l.getLatitude(), (float)l.getLongitude());
    }

    public MapPoint(float lat, float lng) {
        // The default id joins both values with no separator, so 55.75f and 37.62f give
        // "55.7537.62", and (1.21f, 3.4f) and (1.2f, 13.4f) both give "1.213.4".
        this(String.valueOf(lat) + String.valueOf(lng), lat, lng);
    }

    public MapPoint(String id, float lat, float lng) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public float getLat() {
        return lat;
    }

    @Override
    public float getLng() {
        return lng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them (id, lat, lng), so changing one side
     * requires changing the other.
     */
    protected MapPoint(Parcel in) {
        id = in.readString();
        lat = in.readFloat();
        lng = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeFloat(lat);
        dest.writeFloat(lng);
    }

    /**
     * Android uses this static CREATOR to rebuild points from a Parcel.
     */
    public static final Creator<MapPoint> CREATOR = new Creator<MapPoint>() {
        @Override
        public MapPoint createFromParcel(Parcel in) {
            return new MapPoint(in);
        }

        @Override
        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };

    @Override
    public String toString() {
        return "MapPoint{" +
                "id='" + id + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }

    @Override
    public int distanceTo(Mappable dest) {
        // A null destination reports zero, the same as a coincident point.
        if (dest == null)
            return 0;
        // Copies the destination's coordinates into a Location so that both overloads share one
        // path.
        Location l = new Location("");
        l.setLatitude(dest.getLat());
        l.setLongitude(dest.getLng());
        return distanceTo(l);
    }

    @Override
    public int distanceTo(Location loc) {
        if (loc == null)
            return 0;
        return LocationUtils.distanceTo(toLocation(), loc);
    }

    private Location toLocation() {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
