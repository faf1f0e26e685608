package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The station list of fragment_listview: rows are StationViews and progress placeholders, given
 * by ListViewFragment's adapter.
 */
public class StationsListView extends ListView {

    public StationsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
