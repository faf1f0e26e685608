/*
 * Extends the station list so that one GestureDetector sees every touch and forwards taps, mostly
 * horizontal scrolls and mostly horizontal flings to the StationView under the finger. The row is
 * picked on ACTION_DOWN and kept in mTouchedRow until the next ACTION_DOWN. Placeholder rows give
 * null, so their gestures are dropped. The event always goes on to ListView afterwards, so
 * vertical scrolling and row clicks keep working.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The station list of fragment_listview: rows are StationViews and progress placeholders, given
 * by ListViewFragment's adapter. The row under the finger gets the taps, sideways scrolls and
 * flings that StationView asks for; the list itself still scrolls vertically.
 */
public class StationsListView extends ListView {

    private final GestureDetector mGestureDetector;
    private StationView mTouchedRow;

    public StationsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mTouchedRow != null && mTouchedRow.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a drag with more sideways than vertical movement goes to the row, e.g.
                // distanceX 8 against distanceY 3; the reverse case is left to the list.
                return mTouchedRow != null && Math.abs(distanceX) > Math.abs(distanceY)
                        && mTouchedRow.onScroll(distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mTouchedRow == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A positive velocityX means the finger moved to the right.
                return velocityX > 0 ? mTouchedRow.onFlingLeftToRight() : mTouchedRow.onFlingRightToLeft();
            }
        });
    }

    /**
     * The gestures go to the row before the row sees the event, since its ACTION_UP ends the
     * touch that they need.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // getChildAt counts visible children only, so position 12 with first visible position
            // 10 is child 2.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mTouchedRow = row instanceof StationView ? (StationView) row : null;
        }
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
