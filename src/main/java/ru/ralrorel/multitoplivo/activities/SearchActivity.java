/*
 * Ties together three pieces: the SearchView bound to this activity's searchable config, a
 * PlaceStorage holding the history and the places found, and a GeocodeThread that runs SearchTasks
 * off the main thread. A query broadcast enqueues a task, and the task's results go into
 * PlaceStorage. A picked suggestion is looked up in PlaceStorage by its uri and made the active
 * place. The thread lives from onCreate to onDestroy, while the receiver is registered only while
 * the screen is resumed.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.SearchView;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.model.Place;
import ru.ralrorel.multitoplivo.network.GeocodeThread;
import ru.ralrorel.multitoplivo.network.PipelineRunnable;
import ru.ralrorel.multitoplivo.network.PipelineThread;
import ru.ralrorel.multitoplivo.network.SearchTask;
import ru.ralrorel.multitoplivo.storage.PlaceStorage;

/**
 * The searchable screen (xml/searchable): a search box above the current place. ToplivoProvider
 * serves its suggestions: the history for an empty text, else the places found for the text, which
 * the provider asks for with the "query_for_places" broadcast and this screen looks up on its
 * GeocodeThread. A picked suggestion comes back as ACTION_VIEW with the place's uri; it becomes the
 * place the station lists are measured from.
 */
public class SearchActivity extends BaseLocationActivity implements PipelineThread.PipelineListener<Venue> {

    /**
     * The IntentFilter in onResume and the check in onLocalBroadcastReceive both use this one
     * value, so they stay in step with each other.
     */
    private static final String ACTION_QUERY_FOR_PLACES = "ru.ralrorel.multitoplivo.query_for_places";

    private PlaceStorage mPlaceStorage;
    private GeocodeThread mGeocodeThread;

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        // Suggestions and submitted searches follow the searchable config declared for this
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the box expanded so the user can type at once.
        searchView.setIconifiedByDefault(false);

        // Also stores the current place in the history, so it is offered first.
        mPlaceStorage = new PlaceStorage(this, mLocationManager.getLastPlaceOrNull());

        // The listener is set before start, so the first finished task already has somewhere to
        // go.
        mGeocodeThread = new GeocodeThread();
        mGeocodeThread.setListener(this);
        mGeocodeThread.start();

        // The launching intent may already be a picked suggestion (ACTION_VIEW with a uri); any
        // other action is ignored.
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, since an existing screen receives the
        // picked suggestion here.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseLocationActivity.onPause unregisters mReceiver from every action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_QUERY_FOR_PLACES));
    }

    @Override
    protected void onDestroy() {
        // Asks the worker thread to stop so it does not outlive the screen.
        mGeocodeThread.requestStop();
        super.onDestroy();
    }

    @Override
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        if (ACTION_QUERY_FOR_PLACES.equals(intent.getAction())) {
            // Each broadcast becomes its own SearchTask, so several quick queries each run in turn
            // on the thread.
            String query = intent.getStringExtra("query");
            if (DEBUG) Log.d(TAG, String.format("query_for_places %s", query));
            mGeocodeThread.enqueueDownload(new SearchTask(query));
        } else {
            super.onLocalBroadcastReceive(context, intent);
        }
    }

    /**
     * Runs on the GeocodeThread; the stored results notify the suggestions.
     */
    @Override
    public void handleTaskComplete(PipelineRunnable<Venue> task) {
        mPlaceStorage.addQueryResults(task.getResults());
    }

    private void handleSearchIntent(Intent intent) {
        // Only view intents that carry a uri count as picks; a uri that PlaceStorage cannot find
        // leaves the screen open.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Place place = mPlaceStorage.findPlace(intent.getData());
            if (place != null) {
                placeChosen(place);
            }
        }
    }

    /**
     * The current place's row lets the device's fixes move the lists again; any other place stops
     * them (BaseLocationActivity ignores fixes then) and goes into the history. The stations are
     * reset, so the lists reload around the new place.
     */
    private void placeChosen(Place place) {
        if (DEBUG) Log.d(TAG, String.format("placeChosen %s", place.getAddress()));
        // Starts as the chosen row's coordinates and is replaced below only for the current-place
        // row when a fix is known.
        Mappable active = new MapPoint(place.getLat(), place.getLng());
        // The current-place row is recognised by its history category and placeholder address, not
        // by its coordinates.
        if ("category_history".equals(place.getCategory())
                && mPlaceStorage.getCurrentPlaceAddressPlaceholder().equals(place.getAddress())) {
            mLocationManager.setUseProvider(true);
            // Without a known fix, the row's own coordinates stay the active place.
            if (mLocationManager.getLastPlaceOrNull() != null) {
                active = mLocationManager.getLastPlaceOrNull();
            }
        } else {
            mLocationManager.setUseProvider(false);
            // Saved as a history copy whatever its category was, so a found place shows in the
            // empty-text history next time.
            mPlaceStorage.saveInHistory(new Place(place.getLat(), place.getLng(), "category_history", place.getAddress()));
        }
        // The location manager gets the place first, then the stations are cleared and told of it,
        // and only then does the screen close.
        mLocationManager.setActivePlace(active);
        mStationsStore.resetStations();
        mStationsStore.activeVenueChanged(active);
        finish();
    }
}
