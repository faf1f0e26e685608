package ru.ralrorel.multitoplivo.ui;

/**
 * Implement this interface if your activity supports play services
 */
public interface PlayServicesHost {
    /**
     * Returns whether the host activity can use play services.
     */
    public boolean isPlayServicesAvailable();
}
