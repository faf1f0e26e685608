/*
 * Backs the settings screen: it fills preference summaries and entry lists from SettingsPrefs and
 * the stored brand and card lists. It also forwards setting changes to StationFetcher and the
 * shared stations store, so station data follows the new filters. The brand and card lists are
 * read and sorted once in the constructor, so this instance does not see later storage changes.
 * Summaries list the selected names in that sorted order, joined by ", ".
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Brand;
import ru.ralrorel.model.Card;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.StartActivity;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.storage.BrandStorage;
import ru.ralrorel.multitoplivo.storage.CardStorage;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.ui.NavigationAppsListPref;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.views.MultiSelectList;

public class SettingsController {
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = SettingsController.class.getSimpleName();

    private Context mContext;
    private SettingsPrefs mSettingsPrefs;
    private List<Brand> mBrandList;
    private List<Card> mCardList;
    private StationFetcher mStationFetcher;

    public SettingsController(Context context) {
        mContext = context;
        mSettingsPrefs = new SettingsPrefs(context);
        mStationFetcher = StationFetcher.getInstance(context);
        BrandStorage brandsStore = BrandStorage.newInstance(context);
        CardStorage cardStorage = CardStorage.newInstance(context);

        mBrandList = brandsStore.read();
        // Sorting uses the elements' natural ordering and fixes the order both in summaries and in
        // the card choice list.
        Collections.sort(mBrandList);
        mCardList = cardStorage.read();
        Collections.sort(mCardList);
    }

    public void fuelChanged(DialogPreference prefType) {
        updateFuelPrefsSummary(prefType);
        fuelChanged();
    }

    /**
     * Saves the chosen fuel group's id before the shared reset, so work done after the reset uses
     * the new fuel.
     */
    public void fuelChanged(FuelGroup fuelType) {
        mSettingsPrefs.setFuelTypeId(fuelType.getId());
        fuelChanged();
    }

    /**
     * Both fuel entry points end here: the fetcher is told first, then the cached stations in the
     * shared store are dropped.
     */
    private void fuelChanged() {
        mStationFetcher.fuelChanged();
        StationsStore stationsStore = MultiToplivo.getStationsStore();
        stationsStore.resetStations();
    }

    public void updateFuelPrefsSummary(DialogPreference prefType) {
        // The stored id is narrowed to byte to match the key type taken by
        // FuelViewController.group.
        byte id = (byte) mSettingsPrefs.getFuelTypeId();
        FuelViewController controller = FuelViewController.newInstance(mContext);
        FuelGroup group = controller.group(id);
        prefType.setSummary(group.getName());
    }

    public void updateBrandsPrefsSummary(Preference pref) {
        StringBuilder sb = new StringBuilder();
        Set<String> ids = mSettingsPrefs.getFavBrands();
        // Favourite ids are stored as strings, so each brand id is converted before the membership
        // test. Stored ids with no matching brand are skipped, and an empty selection gives an
        // empty summary.
        for (Brand b : mBrandList)
            if (ids.contains(String.valueOf(b.getId()))) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(b.getName());
            }
        pref.setSummary(sb.toString());
    }

    public void setCardsPref(MultiSelectList pref) {
        final int size = mCardList.size();
        CharSequence[] keys = new CharSequence[size];
        // Parallel arrays: the card at index i is shown by its name and stored as its id string,
        // so both arrays must keep the same order.
        CharSequence[] values = new String[size];
        for (int i = 0; i < size; i++) {
            Card c = mCardList.get(i);
            keys[i] = String.valueOf(c.getId());
            values[i] = c.getName();
        }
        pref.setEntryValues(keys);
        pref.setEntries(values);
    }

    public void cardsChanged(DialogPreference pref) {
        updateCardsPrefsSummary(pref);
        // The summary is refreshed before the fetcher is notified.
        mStationFetcher.cardsChanged();
    }

    public void servicesChanged() {
        mStationFetcher.servicesChanged();
    }

    public void updateCardsPrefsSummary(DialogPreference pref) {
        StringBuilder sb = new StringBuilder();
        Set<String> ids = mSettingsPrefs.getFavCards();
        for (Card c : mCardList) {
            if (ids.contains(String.valueOf(c.getId()))) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(c.getName());
            }
        }
        pref.setSummary(sb.toString());
    }

    public void updateMapPrefsSummary(DialogPreference prefMap) {
        String id = String.valueOf(mSettingsPrefs.getMapProvider());
        // map_values and map are matched by index, so both resources must list providers in the
        // same order. If the stored provider is not found, the summary is left unchanged.
        String[] ids = mContext.getResources().getStringArray(R.array.map_values);
        String[] titles = mContext.getResources().getStringArray(R.array.map);
        for (int i = 0; i < ids.length; i++) {
            String pId = ids[i];
            String title = titles[i];
            if (pId.equals(id)) {
                prefMap.setSummary(title);
                break;
            }
        }
    }

    public void updateNavigationAppPrefsSummary(NavigationAppsListPref prefType) {
        int key = mSettingsPrefs.getNavigationApp();
        // The preference itself maps the stored key to a display name.
        String summary = prefType.getName(key);
        prefType.setSummary(summary);
    }

    public void setDisableAdPref(Preference pref) {
        InAppBilling billing = new InAppBilling(mContext);
        final boolean isPurchased = billing.isAdPurchased();
        if (DEBUG) Log.v(TAG, String.format("setDisableAdPref isPurchased=%b", isPurchased));

        // Once the ad-removal purchase is recorded, the entry is disabled and retitled; otherwise
        // tapping it opens the billing screen through the intent from StartActivity.
        if (isPurchased) {
            pref.setEnabled(false);
            pref.setTitle(R.string.msg_ad_disabled);
        } else {
            pref.setIntent(StartActivity.getBillingIntent(mContext));
        }
    }

}
