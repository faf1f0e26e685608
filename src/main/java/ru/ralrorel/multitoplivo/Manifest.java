package ru.ralrorel.multitoplivo;

/**
 * Wrapper for Manifest entries (like Permissions).
 */
public final class Manifest {

    public static final class permission {
        /**
         * Name of the app-specific permission declared in the manifest.
         */
        public static final String MAPS_RECEIVE = "ru.ralrorel.multitoplivo.permission.MAPS_RECEIVE";
    }

}
