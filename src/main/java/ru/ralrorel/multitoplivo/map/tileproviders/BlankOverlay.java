/*
 * A tile provider that covers the whole map with one solid colour, used to hide Google's base
 * tiles.
 */
package ru.ralrorel.multitoplivo.map.tileproviders;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Закрывает подложку Google тайлами сплошного цвета
 */
public class BlankOverlay implements TileProvider {
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    /**
     * PNG bytes of a 256×256 tile filled with the given colour, encoded once in the constructor
     * and shared by every tile.
     */
    private final byte[] data;

    public BlankOverlay(int color) {
        Bitmap b = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        data = stream.toByteArray();
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // Coordinates and zoom are ignored; each call wraps the same byte array.
        return new Tile(TILE_WIDTH, TILE_HEIGHT, data);
    }
}
