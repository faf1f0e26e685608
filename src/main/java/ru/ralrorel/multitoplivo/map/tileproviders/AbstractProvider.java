/*
 * Base for URL tile providers that fixes tiles at 256×256 pixels and holds a URL template for
 * subclasses to fill in per tile.
 */
package ru.ralrorel.multitoplivo.map.tileproviders;

import com.google.android.gms.maps.model.UrlTileProvider;

public abstract class AbstractProvider extends UrlTileProvider {
    protected static final boolean DEBUG = false;
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;

    /**
     * Template set once in the constructor and read through getUrl.
     */
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public AbstractProvider(String url) {
        super(TILE_WIDTH, TILE_HEIGHT);
        mUrl = url;
    }
}
