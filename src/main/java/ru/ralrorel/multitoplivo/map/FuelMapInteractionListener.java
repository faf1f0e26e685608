/*
 * Contract the map fragment needs from its host: the provider code to show and a notice when the
 * provider changes.
 */
package ru.ralrorel.multitoplivo.map;

import com.caldarix.android.gms.maps.WithMarkersMapPackFragment;

public interface FuelMapInteractionListener extends WithMarkersMapPackFragment.Callback {
    public int getMapProvider();
    public void tileProviderChanged();
}
