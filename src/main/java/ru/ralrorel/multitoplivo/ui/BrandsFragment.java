/*
 * Lists every stored brand, sorted, as a multiple-choice list, and checks the ones whose ids are
 * in the saved favourites. On each tap it reads every row's checked state again, saves the ids as
 * strings and tells StationFetcher that the brands changed. Row i always shows mBrands.get(i),
 * because the adapter is filled in that same order after the sort.
 */
package ru.ralrorel.multitoplivo.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Brand;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.storage.BrandStorage;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;

/**
 * The user's favourite brands: every brand of the brands table with a check mark. Each tap stores
 * the checked brand ids (pref_fav_brands) and rebuilds the station filters.
 */
public class BrandsFragment extends BaseListFragment {

    public interface OnFragmentInteractionListener {
    }

    /**
     * Sorted brands; row positions are indices into this list.
     */
    private List<Brand> mBrands;

    public static BrandsFragment newInstance() {
        BrandsFragment fragment = new BrandsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBrands = BrandStorage.newInstance(getActivity()).read();
        // Sorted before the adapter is filled, so row i matches mBrands.get(i).
        Collections.sort(mBrands);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice);
        for (Brand b : mBrands) adapter.add(b.getName());
        setListAdapter(adapter);

        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Set<String> fav = new SettingsPrefs(getActivity()).getFavBrands();
        for (int i = 0; i < mBrands.size(); i++) {
            // Favourites are stored as the string form of brand ids, so each id is converted
            // before lookup.
            list.setItemChecked(i, fav.contains(String.valueOf(mBrands.get(i).getId())));
        }
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        // The whole set is rebuilt from the list's checked states, which already include this
        // tap's toggle, rather than toggling one id.
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < mBrands.size(); i++) {
            if (list.isItemChecked(i)) ids.add(String.valueOf(mBrands.get(i).getId()));
        }
        if (DEBUG) Log.d(TAG, String.format("favourite brands %s", ids));
        new SettingsPrefs(getActivity()).setFavBrands(ids);
        // Runs after the new set is saved.
        StationFetcher.getInstance(getActivity()).brandsChanged();
    }
}
