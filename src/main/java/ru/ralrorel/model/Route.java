/*
 * Holder pairing route endpoints and their ids with a distance and a time; the point list is
 * attached after construction.
 */
package ru.ralrorel.model;

import java.util.List;

/**
 * A route between a start and a finish point with its distance, travel time and geometry.
 */
public class Route {
    private RoutePoint start;
    private RoutePoint finish;
    private int distance;
    private int time;

    private String startId;
    private String finishId;

    /**
     * Stays null until setGeom is called, because the constructor never sets it.
     */
    private List<RoutePoint> geom;

    /**
     * Distance and time keep whatever units the caller passes, since nothing here converts them.
     */
    public Route(RoutePoint start, String startId, RoutePoint finish, String finishId, int distance, int time) {
        this.start = start;
        this.startId = startId;
        this.finish = finish;
        this.finishId = finishId;
        this.distance = distance;
        this.time = time;
    }

    public RoutePoint getStart() {
        return start;
    }
    public String getFinishId() {
        return finishId;
    }
    public int getDistance() {
        return distance;
    }
    public int getTime() {
        return time;
    }

    public List<RoutePoint> getGeom() {
        return geom;
    }
    /**
     * Stores the given list itself, not a copy.
     */
    public void setGeom(List<RoutePoint> geom) {
        this.geom = geom;
    }
}
