// Stand-in for Google Play services' maps TileProvider: hands the renderer the tile at x, y, zoom.
package com.google.android.gms.maps.model;

/**
 * Lacks Play services' NO_TILE constant.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
