/*
 * Immutable value holding an average price for one fuel type around a point within a radius; the
 * price may be null.
 */
package ru.ralrorel.multitoplivo.model;

import ru.ralrorel.model.Mappable;

public class AvgPrice {
    private byte fuelId;
    private Float price;
    private Mappable point;
    private int radius;

    public AvgPrice(byte fuelId, Float price, Mappable point, int radius) {
        this.fuelId = fuelId;
        this.price = price;
        this.point = point;
        this.radius = radius;
    }

    public byte getFuelId() {
        return fuelId;
    }

    public Float getPrice() {
        return price;
    }

    public Mappable getPoint() {
        return point;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        // A null price prints as "no avg price"; the byte fuelId is accepted by %d because it is
        // an integral type.
        return String.format("%s: {fuelId:%d, price:%s, point:%s, radius:%d}",
                getClass().getSimpleName(),
                fuelId,
                price != null ? price : "no avg price",
                point,
                radius);
    }
}
