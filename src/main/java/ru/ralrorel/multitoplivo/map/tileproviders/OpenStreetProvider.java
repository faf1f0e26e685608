package ru.ralrorel.multitoplivo.map.tileproviders;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenStreetProvider extends AbstractProvider {
    private static final String TAG = OpenStreetProvider.class.getSimpleName();
    private static final String TILE_URL =
            "http://tile0.maptiles.example/%zoom%/%tileX%/%tileY%.png";

    public OpenStreetProvider() {
        super(TILE_URL);
    }

    /**
     * Returns the URL of the tile at a (x, y) coordinate at a specific zoom level.
     * @param x coordinate
     * @param y coordinate
     * @param zoom level
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Returns null if the built URL is malformed; UrlTileProvider treats null as no tile.
        URL url = null;
        try {
            // Fills in the placeholders. For example, x=3, y=5, zoom=4 gives ".../4/3/5.png".
            url = new URL(getUrl()
                    .replace("%tileX%", String.valueOf(x))
                    .replace("%tileY%", String.valueOf(y))
                    .replace("%zoom%", String.valueOf(zoom))
            );
        } catch (MalformedURLException e) {
        }
        return url;
    }
}
