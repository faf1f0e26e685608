// Stand-in for HERE's Util (device check): HERE maps are absent on this device.
package com.here;

public final class Util {

    private Util() {
    }

    public static boolean isHereMapsAvailable() {
        return false;
    }
}
