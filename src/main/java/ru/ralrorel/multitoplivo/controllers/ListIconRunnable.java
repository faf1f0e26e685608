/*
 * Builds list icons by passing false to buildIconBitmap, which scales the stored marker to the
 * default list marker's size.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.graphics.Bitmap;

public class ListIconRunnable extends IconRunnable {

    ListIconRunnable(Methods markerTask) {
        super(markerTask);
    }

    @Override
    protected Bitmap makeBitmap(Bitmap markerInStorage) {
        return buildIconBitmap(false, markerInStorage);
    }
}
