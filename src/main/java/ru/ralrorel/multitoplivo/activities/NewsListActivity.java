/*
 * Builds a list of news that grows one batch at a time. The item passed in the intent is added
 * first, and each NewsLoader reply is appended and then starts the next request, keyed by the id
 * of the newest item added. mLast is the state shared by addNews and loadNext, so items are added
 * before the next request is built. Loading starts in onStart and the loader held is stopped in
 * onStop, so a restarted screen asks again from the last item shown.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.News;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.Extras;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.model.AvgPrice;
import ru.ralrorel.multitoplivo.network.fetcher.NewsLoader;
import ru.ralrorel.multitoplivo.views.NewsView;

/**
 * The news, opened from the dashboard's item: that item first, then the ones after it for the
 * last known place, each asked for with the id of the last one shown until the server has no more.
 */
public class NewsListActivity extends BaseActivity implements NewsLoader.Listener {

    private static final String TAG = NewsListActivity.class.getSimpleName();

    private LinearLayout mList;
    /**
     * The item added most recently; its id is the cursor for the next request, so onCreate sets it
     * before onStart calls loadNext.
     */
    private News mLast;
    /**
     * Only the latest loader is held; loadNext replaces it each round, and onStop stops the one
     * held.
     */
    private NewsLoader mNewsLoader;

    /**
     * The first item travels as a Serializable extra and is read back in onCreate.
     */
    public static Intent getIntent(Context packageContext, News news) {
        Intent i = new Intent(packageContext, NewsListActivity.class);
        i.putExtra(Extras.NEWS, news);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        setTitle(R.string.news);
        mList = (LinearLayout) findViewById(R.id.news_list);
        // The first item also becomes mLast, which loadNext in onStart needs.
        addNews((News) getIntent().getSerializableExtra(Extras.NEWS));
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadNext();
    }

    @Override
    protected void onStop() {
        if (mNewsLoader != null) {
            mNewsLoader.onStop();
        }
        super.onStop();
    }

    private void addNews(News news) {
        mLast = news;
        // Inflated with attachToRoot false so the layout params come from mList, then appended at
        // the end to keep the order.
        View view = LayoutInflater.from(this).inflate(R.layout.item_news, mList, false);
        NewsView nv = new NewsView(view);
        nv.setNews(news, false);
        mList.addView(nv.getRootView());
    }

    /**
     * A loader asks once in its interval, so each item after the first comes through a new one.
     */
    private void loadNext() {
        try {
            // With no known place the exception is logged in debug and no request is made, so the
            // list stays as it is.
            Mappable place = MtLocationManager.getInstance().getLastPlaceOrThrow();
            mNewsLoader = new NewsLoader(ApiFactory.getInstance(), this);
            mNewsLoader.getNews(place, mLast.getNewsId());
        } catch (NotFoundException e) {
            if (DEBUG) Log.i(TAG, "loadNext", e);
        }
    }

    @Override
    public void newsLoaded(List<News> news) {
        // A reply can arrive after finish(); it is dropped, so no views are added and no new
        // request starts.
        if (isFinishing()) return;
        for (News item : news) {
            addNews(item);
        }
        // Chains the next request from the new mLast: after items with ids 7 and 8 are added, the
        // next request uses id 8.
        loadNext();
    }

    /**
     * Average prices are not used on this screen.
     */
    @Override
    public void avgPriceLoaded(AvgPrice avgPrice) {
    }
}
