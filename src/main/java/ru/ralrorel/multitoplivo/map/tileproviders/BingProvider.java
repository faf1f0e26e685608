/*
 * Turns tile coordinates into Bing tile URLs. getTileUrl builds the quadkey from the bits of x and
 * y and puts it into the URL template in place of %quadkey%.
 */
package ru.ralrorel.multitoplivo.map.tileproviders;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Bing road tiles. Bing names a tile by its quadkey: one digit per zoom level, from the top, with
 * bit 1 set by x and bit 2 by y. For example, x=3, y=5, zoom=3 gives "213".
 */
public class BingProvider extends AbstractProvider {
    private static final String TAG = BingProvider.class.getSimpleName();
    private static final String TILE_URL =
            "http://ecn.t0.tiles.example/tiles/r%quadkey%.png?g=1";

    public BingProvider() {
        super(TILE_URL);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        StringBuilder quadkey = new StringBuilder();
        // Goes from the highest bit to the lowest, one digit per level. For x=3 (011) and y=5
        // (101): mask 4 gives 0+2=2, mask 2 gives 1+0=1, mask 1 gives 1+2=3, so "213". Zoom 0
        // gives an empty quadkey.
        for (int i = zoom; i > 0; i--) {
            int mask = 1 << (i - 1);
            int digit = ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0);
            quadkey.append(digit);
        }
        // Returns null if the built URL is malformed; UrlTileProvider treats null as no tile.
        try {
            return new URL(getUrl().replace("%quadkey%", quadkey));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
