/*
 * Frame layout that centers its content vertically when there is room, and otherwise pins it below
 * a minimum top padding read from the minPaddingTop XML attribute. onMeasure measures once and
 * compares half the free height with that minimum. It then rewrites its own gravity in the
 * parent's FrameLayout params.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;

public class HelpLayout extends FrameLayout {

    protected final String TAG = this.getClass().getSimpleName();
    protected boolean DEBUG = MultiToplivo.SHOW_LOGS;

    private int minPaddingTop;

    public HelpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpLayout);
        if (a != null) {
            for (int i = 0, n = a.getIndexCount(); i < n; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                case R.styleable.HelpLayout_minPaddingTop:
                    // Stays 0 when the attribute is absent from the layout.
                    minPaddingTop = a.getDimensionPixelSize(attr, -1);
                    break;
                }
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Сначала измеряем все вьюхи так как они лежат внутри
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = getMeasuredHeight();
        if (DEBUG) {
            Log.v(TAG, String.format("onMeasure heightSize={%d} height={%d} minPaddingTop={%d}",
                    heightSize, height, minPaddingTop));
        }

        // The cast requires the parent to be a FrameLayout; any other parent gives
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        // Example: heightSize 800 and measured height 700 give 100 / 2 = 50. With minPaddingTop
        // 60, 50 < 60, so the padding is applied and the content is top-aligned. With
        // minPaddingTop 40 the content is centered.
        if ((heightSize - height) / 2 < minPaddingTop) {
            setPadding(getPaddingLeft(), minPaddingTop, getPaddingRight(), getPaddingBottom());
            // Measures again so the children account for the new top padding.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            params.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            params.gravity = Gravity.CENTER;
        }

        setLayoutParams(params);
    }
}
