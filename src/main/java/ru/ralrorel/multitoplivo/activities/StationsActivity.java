/*
 * Every dialog is shown through showDialog under a fixed tag, so dismiss and setActivityTitle can
 * find it again in the support fragment manager. Subclasses call selectStation when a station is
 * chosen. The card's callbacks then open reviews or prices, route through showRoute, or hand off
 * to MainActivity. The edit_price receiver is live only between onResume and the base onPause.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ru.ralrorel.model.Price;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.ItemStationFragment;
import ru.ralrorel.multitoplivo.ui.PriceEditController;
import ru.ralrorel.multitoplivo.ui.PriceEditDialog;
import ru.ralrorel.multitoplivo.ui.PriceListFragment;
import ru.ralrorel.multitoplivo.ui.ReviewsFragment;

/**
 * Base of the screens that show stations: it opens a station's details card, its full price list,
 * its reviews and the price edit dialog (on the "edit_price" broadcast PriceView sends), all as
 * dialogs over the screen, and routes to a station. It sets no content view of its own.
 */
public class StationsActivity extends BaseLocationActivity implements ItemStationFragment.Callback,
        PriceListFragment.Callback, PriceEditController.NotificationListener {

    /**
     * Each kind of dialog has one tag, which findFragmentByTag uses to reach it later.
     */
    private static final String FRAGMENT_ITEM_STATION = "fragment_item_station";
    private static final String FRAGMENT_PRICE_LIST = "fragment_price_list";
    private static final String FRAGMENT_PRICE_EDIT = "fragment_price_edit";
    private static final String FRAGMENT_REVIEWS = "fragment_reviews";

    @Override
    protected void onResume() {
        super.onResume();
        // onPause of BaseLocationActivity unregisters the receiver from every action at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("edit_price"));
    }

    @Override
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        if ("edit_price".equals(intent.getAction())) {
            // These extra keys must match those PriceView puts in the broadcast.
            String stationId = intent.getStringExtra("extras_station_id");
            Price price = intent.getParcelableExtra("extra_price");
            if (DEBUG) Log.d(TAG, String.format("edit_price stationId=%s price=%s", stationId, price));
            showDialog(PriceEditDialog.newInstance(stationId, price), FRAGMENT_PRICE_EDIT);
        } else {
            super.onLocalBroadcastReceive(context, intent);
        }
    }

    /**
     * Opens the station's details card; the map and the list call it when a station is chosen.
     */
    public void selectStation(String stationId) {
        showDialog(ItemStationFragment.newInstance(stationId), FRAGMENT_ITEM_STATION);
    }

    /**
     * Back to the main screen's stations, with the station's id for the map to point at.
     */
    @Override
    public void showOnMap(String stationId) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity, closes the screens above
        // it and delivers this intent to it.
        Intent intent = MainActivity.getIntent(this);
        intent.putExtra(EXTRA_MENU_ID, R.id.menu_stations);
        intent.putExtra("extras_station_id", stationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dismiss(FRAGMENT_ITEM_STATION);
        startActivity(intent);
    }

    @Override
    public void navigate(String stationId) {
        // Routing itself is done by showRoute in the base class.
        showRoute(stationId);
    }

    @Override
    public void showReviews(String stationId) {
        showDialog(ReviewsFragment.newInstance(stationId), FRAGMENT_REVIEWS);
    }

    @Override
    public void showPriceList(String stationId) {
        showDialog(PriceListFragment.newInstance(stationId), FRAGMENT_PRICE_LIST);
    }

    /**
     * The price list is a dialog here, so the station's title goes on its window.
     */
    @Override
    public void setActivityTitle(String title) {
        // Null when no price list is shown.
        DialogFragment priceList = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_PRICE_LIST);
        // The dialog is null when the fragment has not built one; the activity's own title is then
        // used.
        Dialog dialog = priceList == null ? null : priceList.getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    public void closePriceList() {
        // Does nothing when no price list is shown.
        dismiss(FRAGMENT_PRICE_LIST);
    }

    @Override
    public void notifyPriceSent() {
        if (DEBUG) Log.d(TAG, "notifyPriceSent");
    }

    private void showDialog(DialogFragment dialog, String tag) {
        // show adds and commits under the tag; a second call with the same tag adds another
        // instance rather than replacing the first.
        dialog.show(getSupportFragmentManager(), tag);
    }

    private void dismiss(String tag) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            // Allowing state loss avoids an exception when this runs after the state is saved, for
            // example just before startActivity leaves the screen.
            dialog.dismissAllowingStateLoss();
        }
    }
}
