// Stand-in for Google Play services' AdView (ads; no ads part is served). There is no ad network
// here: a load finds no ad, so the view stays empty and takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (mDestroyed) throw new IllegalStateException("ad view destroyed");
        requestLayout();
    }

    /** Nothing is loading, so there is nothing to hold or restart. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are ignored; the library's view measures to the size of its loaded ad.
        setMeasuredDimension(0, 0);
    }
}
