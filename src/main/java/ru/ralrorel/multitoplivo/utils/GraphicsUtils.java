/*
 * Builds a short rotation animation between two compass directions, and decodes image bytes into a
 * bitmap reduced by a power-of-two sample size.
 */
package ru.ralrorel.multitoplivo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class GraphicsUtils {
    public static Animation direction(float oldDirection, float newDirection) {
        // One angle is shifted by 360 so the turn goes the short way across north: 10 to 350
        // becomes 10 to -10, a 20-degree turn instead of 340.
        if(oldDirection < 90 && newDirection > 270) {
            newDirection -= 360;
        } else if(oldDirection > 270 && newDirection < 90) {
            oldDirection -= 360;
        }

        Animation an = new RotateAnimation(oldDirection, newDirection,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(500);
        an.setRepeatCount(0);
        // The view stays at the new angle after the 500 ms rotation ends instead of snapping back.
        an.setFillAfter(true);

        return an;
    }

    public static Bitmap decodeByteArray(byte[] aData, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(aData, 0, aData.length, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(aData, 0, aData.length, options);
    }

    private static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A requested size of zero or below puts no limit on that side.
        final boolean needToResizeByHeight = reqHeight > 0 && height > reqHeight;
        final boolean needToResizeByWidth = reqWidth > 0 && width > reqWidth;

        if (needToResizeByHeight || needToResizeByWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
