/*
 * Loads the average fuel price around a point and a news item through asynchronous Api calls and
 * hands the results to a listener. Each kind of request keeps its own in-flight field, so a second
 * call while one is pending does nothing, and the callback clears the field again. Prices are
 * requested only when the fuel or point has changed enough, news only when the last attempt is
 * older than the interval; onStop cancels both and clears the fields.
 */
package ru.ralrorel.multitoplivo.network.fetcher;

import android.util.Log;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.News;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.AvgPrice;
import ru.ralrorel.parsers.AvgPriceResponse;
import ru.ralrorel.parsers.NewsResponse;

public class NewsLoader {

    public interface Listener {
        void newsLoaded(List<News> news);
        void avgPriceLoaded(AvgPrice avgPrice);
    }
    
    private final String TAG = getClass().getSimpleName();
    private boolean DEBUG = MultiToplivo.SHOW_LOGS;
    
    private static final int REQUEST_NEWS = 0;
    private static final int REQUEST_AVG_PRICE = 1;
    /**
     * 5 * 60 * 1000 = 300,000 ms, five minutes.
     */
    private static final long NEWS_REQUEST_INTERVAL = 5 * 60 * 1000;
    /**
     * Radius sent with the price request; a tenth of it, 5000, is the move distance that triggers
     * a new request.
     */
    private static final int RADIUS = 50000;

    private Api mApi;
    
    /**
     * Starts at 0, so the first getNews call always passes the interval check.
     */
    private long mNewsLoadedMillis;
    private Request mNewsRequest;
    private Request mAvgPriceRequest;
    /**
     * Called without a null check, so the listener given to the constructor must be non-null.
     */
    private Listener mListener;
    private AvgPrice lastAvgPrice;

    public NewsLoader(Api api, Listener listener) {
        mApi = api;
        mListener = listener;
        mNewsLoadedMillis = 0;
    }

    public void getAvgPrice(final Mappable point, final byte fuelId) {
        
        boolean isLoading = mAvgPriceRequest != null;
        boolean shouldUpdate = hasAvgPriceParamsChanged(point, fuelId);
        
        if (DEBUG) Log.v(TAG, String.format("getAvgPrice isLoading=%b shouldUpdate=%b",
                         isLoading, shouldUpdate));
        
        if (!isLoading && shouldUpdate) {
            mAvgPriceRequest = mApi.getAvgPrice(REQUEST_AVG_PRICE, point.getLat(),
                    point.getLng(), fuelId, RADIUS,
                    new ApiCallback<Integer, AvgPriceResponse>() {

                        @Override
                        public void onComplete(Integer requestCode,
                                AvgPriceResponse obj) {
                            Float avgPrice = null;
                            Map<String, AvgPriceResponse.Avg> list = obj.getObj();
                            if (list != null) {
                                // The response map is keyed by the fuel id as text, e.g. fuelId 3
                                // looks up "3"; a missing map or entry still yields an AvgPrice
                                // with a null price.
                                AvgPriceResponse.Avg avg = list.get(String.valueOf(fuelId));
                                if (avg != null) {
                                    avgPrice = (float) avg.getAvg();
                                }
                            }
                            AvgPrice p = new AvgPrice(fuelId, avgPrice, point, RADIUS);
                            didGetAvgPrice(p);
                        }

                        @Override
                        public void onError(Integer requestCode, Throwable e) {
                            if (DEBUG) Log.e(TAG, "getAvgPrice", e);
                            // Passing null also clears lastAvgPrice, so the next getAvgPrice call
                            // counts as a first fix and requests again.
                            didGetAvgPrice(null);
                        } });
        }
    }

    public void getNews(final Mappable point, final int newsId) {

        boolean isLoading = mNewsRequest != null;
        // Example: a last attempt at 1,000,000 ms needs the clock past 1,300,000 ms before a new
        // request.
        boolean shouldUpdate = mNewsLoadedMillis + NEWS_REQUEST_INTERVAL < System
                .currentTimeMillis();
        if (!isLoading && shouldUpdate) {
            mNewsRequest = mApi.getNews(REQUEST_NEWS, point.getLat(),
                    point.getLng(), newsId,
                    new ApiCallback<Integer, NewsResponse>() {

                        @Override
                        public void onComplete(Integer requestCode,
                                NewsResponse obj) {
                        if (DEBUG) Log.e(TAG, String.format("onComplete requestCode={%d}", requestCode));
                            didGetNews(obj.getNews());
                        }

                        @Override
                        public void onError(Integer requestCode, Throwable e) {
                        if (DEBUG) Log.e(TAG, String.format("onError requestCode={%d}", requestCode), e);
                            didGetNews(null);
                        } });
        }
    }

    /**
     * A cancelled request never calls back, so its field is cleared here and the next call loads.
     */
    public void onStop() {
        if (mAvgPriceRequest != null) {
            mAvgPriceRequest.cancel();
            mAvgPriceRequest = null;
        }
        if (mNewsRequest != null) {
            mNewsRequest.cancel();
            mNewsRequest = null;
        }
    }

    private void didGetAvgPrice(AvgPrice p) {
        if (DEBUG) Log.v(TAG, String.format("didGetAvgPrice %s", p));
        
        mAvgPriceRequest = null;
        lastAvgPrice = p;
        mListener.avgPriceLoaded(p);
    }

    private void didGetNews(News n) {
        if (DEBUG) Log.v(TAG, String.format("didGetNews %s", n));
        
        mNewsRequest = null;
        // A failed or empty load is not passed to the listener, but the time below is still
        // stamped, so a failure also waits out the full interval.
        if (n != null) {
            // The listener always receives a list of exactly one item.
            List<News> newsList = new ArrayList<News>();
            newsList.add(n);
            mListener.newsLoaded(newsList);
        }
        mNewsLoadedMillis = System.currentTimeMillis();
    }
    
    private boolean hasAvgPriceParamsChanged(Mappable point, byte fuelId) {
        boolean firstFix = false;
        float distance = 0;
        
        if (lastAvgPrice == null) {
            firstFix = true;
        } else if (lastAvgPrice.getFuelId() == fuelId) {
            distance = lastAvgPrice.getPoint().distanceTo(point);
        } else {
            firstFix = true;
        }
        
        if (DEBUG) Log.v(TAG, String.format("hasAvgPriceParamsChanged firstFix=%b distance=%f",
                firstFix, distance));
        // Integer division gives 50000/10 = 5000; with the same fuel, a move of 4000 keeps the old
        // price while 6000 requests a new one.
        return firstFix || distance > RADIUS/10;
    }
    
}
