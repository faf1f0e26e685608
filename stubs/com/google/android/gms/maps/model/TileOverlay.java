// Stand-in for Google Play services' maps TileOverlay: a tile overlay the renderer keeps until it
// is removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final TileOverlayOptions mOptions;
    private final Collection<TileOverlay> mOwner;

    /** Made by the renderer, which keeps it in owner. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        mOptions = options;
        mOwner = owner;
    }

    /** Safe to call again, or after the renderer has cleared it. */
    public void remove() {
        mOwner.remove(this);
    }
}
