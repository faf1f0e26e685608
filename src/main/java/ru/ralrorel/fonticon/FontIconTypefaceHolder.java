/*
 * Loads the icon font's Typeface from an asset path into a static field; init has to run before
 * the field is used, and calling it again replaces the typeface.
 */
package ru.ralrorel.fonticon;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Holds the typeface of the app's icon font, loaded once from the assets at start.
 */
public class FontIconTypefaceHolder {
    private static Typeface sTypeface;

    public static void init(AssetManager assets, String path) {
        sTypeface = Typeface.createFromAsset(assets, path);
    }
}
