/*
 * Binds a News item to an inflated row: title, body and an optional link view. In aggregated mode
 * a tap on the row asks the Listener to open the item. A tap on the link sends a local broadcast
 * carrying the item's URL, and whichever receiver listens for that action handles it.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import ru.ralrorel.model.News;
import ru.ralrorel.multitoplivo.R;

public class NewsView extends Group implements View.OnClickListener{
    private TextView titleView;
    private TextView mBodyView;
    private View urlView;

    public interface Listener {
        void showNewsItem(News item);
    }

    private Listener listener;
    private News item;
    private boolean isAggregate;

    public NewsView(View root) {
        this.root = root;
        titleView = getView(R.id.news_title);
        mBodyView = getView(R.id.news_body);
        // Null when the layout has no such view; setNews checks for that.
        urlView = getView(R.id.news_url);
    }

    public void setNews(News item, boolean aggregated) {
        this.item = item;
        this.isAggregate = aggregated;
        // The row listener is never removed here, so onClick rechecks isAggregate in case a later
        // call passes a non-aggregated item.
        if (aggregated) {
            root.setOnClickListener(this);
        }
        titleView.setText(item.getTitle());
        mBodyView.setText(item.getBody());
        String uri = item.getUrl();
        if (uri != null && urlView != null) {
            urlView.setOnClickListener(this);
        } else if (urlView != null) {
            urlView.setOnClickListener(null);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(root)) {
            if (isAggregate && listener != null) {
                listener.showNewsItem(item);
            }
        } else if (v.equals(urlView)) {
            Intent i = new Intent("ru.ralrorel.open_url");
            i.putExtra("url", item.getUrl());
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(i);
        }
    }
}
