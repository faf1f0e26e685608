/*
 * Lists the fuel prices of one station as editable rows under fuel-group headers, inside an
 * activity that implements Callback for its title and for closing. The row catalogue mListItems is
 * built from Fuel.IDS_GROUPED on the first fill for each view. On every station load,
 * fillPriceList walks the catalogue, adds any missing header and row views, and refreshes the rows
 * already shown through a shared PriceEditController child fragment. By default only fuels the
 * station has are shown; the show-all button switches to every fuel, inserting the new views at
 * their catalogue positions. mFuelIdsToUpdate tracks the rows not yet sent, which decides isSent
 * and which row gets focus.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

import ru.ralrorel.model.Fuel;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.utils.ViewUtils;
import ru.ralrorel.multitoplivo.views.FuelGroupView;
import ru.ralrorel.multitoplivo.views.PriceEditView;

public class PriceListFragment extends AbstractStationDialogFragment
    implements PriceEditController.Listener {

    public interface Callback {
        void setActivityTitle(String title);

        void closePriceList();
    }

    /**
     * Tag under which the controller is kept, so recreation finds the restored controller instead
     * of adding a second one.
     */
    private static final String FRAGMENT_PRICE_EDIT_CONTROLLER = "fragment_price_edit_controller";

    private Callback mCallback;

    private LinearLayout mListLayout;
    private View mShowAllButton;

    private HashSet<Byte> mFuelIdsToUpdate;
    /**
     * False shows only the station's fuels; true shows every fuel in the catalogue.
     */
    private boolean mIsShowFullList = false;
    private PriceEditController mPriceEditController;
    /**
     * Catalogue of headers and rows in display order; each item's index equals its position in
     * this list.
     */
    private ArrayList<ListItem> mListItems = new ArrayList<ListItem>();

    public static PriceListFragment newInstance(String stationId) {
        PriceListFragment frag = new PriceListFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_STATION_ID, stationId);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback, or this cast throws ClassCastException.
        mCallback = (Callback) activity;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_price_list, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);

        mListLayout = (LinearLayout) getView(R.id.price_list);
        mShowAllButton = getView(R.id.price_list_show_all);
        // A new view starts empty, so its items are built and added again.
        mListItems.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pending ids start empty and are filled as rows are created.
        mFuelIdsToUpdate = new HashSet<Byte>();

        // Only a fragment without a restored controller creates and adds a new one.
        mPriceEditController =
            (PriceEditController) getChildFragmentManager().findFragmentByTag(FRAGMENT_PRICE_EDIT_CONTROLLER);
        if (mPriceEditController == null) {
            mPriceEditController = PriceEditController.newInstance();

            getChildFragmentManager()
                .beginTransaction()
                .add(mPriceEditController, FRAGMENT_PRICE_EDIT_CONTROLLER)
                .commit();
        }
    }

    @Override
    protected void onStationLoadFinished(final Station station) {
        super.onStationLoadFinished(station);

        mPriceEditController.setStation(station);

        mCallback.setActivityTitle(station.getTitle());

        fillPriceList(mListLayout, station, mIsShowFullList);

        // The listener is set again on each load so it uses the latest station. A tap switches to
        // the full list, fills in the missing rows and hides the button.
        mShowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsShowFullList = !mIsShowFullList;

                fillPriceList(mListLayout, station, mIsShowFullList);

                mShowAllButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSendClickHandled(byte fuelId) {
        // Only drops the id; a row shows as sent the next time fillPriceList refreshes it.
        mFuelIdsToUpdate.remove(fuelId);
    }

    @Override
    public void close() {
        // Closing is left to the host activity.
        mCallback.closePriceList();
    }

    private void fillPriceList(LinearLayout listLayout, Station station, boolean isShowFullList) {
        if (DEBUG) {
            Log.v(TAG, String.format("fillPriceList isShowFullList=%b", isShowFullList));
        }

        // Built once for each view. Example: a group with premium fills indexes 0 (header), 1 and 2; a
        // following group without premium fills 3 and 4.
        if (mListItems.size() == 0) {
            for (byte groupId : Fuel.IDS_GROUPED) {
                // The index is read from the list size before the add, so it equals the item's own
                // position.
                mListItems.add(new ListItem(groupId, true, mListItems.size()));

                byte regFuelId = Fuel.regular(groupId);
                mListItems.add(new ListItem(regFuelId, false, mListItems.size()));

                // A group without premium throws NoSuchFuelException and gets no premium item.
                try {
                    byte premiumFuelId = Fuel.premium(groupId);
                    mListItems.add(new ListItem(premiumFuelId, false, mListItems.size()));
                } catch (Fuel.NoSuchFuelException ignored) {}
            }
        }

        Context context = listLayout.getContext();

        // lastSent* hold the latest sent row met so far, and editViewToFocus holds the first
        // unsent row after it; meeting another sent row clears that choice. For rows A sent, B
        // unsent, C sent and D unsent, focus ends on D. Only rows that were already visible before
        // this fill take part.
        ListItem currentGroupItem = null;
        int lastSentListItemIndex = -1;
        PriceEditView lastSentView = null;
        PriceEditView editViewToFocus = null;
        for (ListItem item : mListItems) {
            // Each header comes before its rows in the catalogue, so currentGroupItem is set by
            // the time a row is reached.
            if (item.isGroupId) {
                currentGroupItem = item;

            } else {
                byte id = item.id;

                if (shouldShowEditView(station, isShowFullList, id)) {
                    // A header is added only together with its group's first shown row, so a group
                    // with no shown fuel gets no header.
                    if (!currentGroupItem.isVisible) {
                        View groupView = getGroupView(context, currentGroupItem.id);
                        // In full mode every catalogue item is shown, so when item k is reached,
                        // items 0 to k-1 are already in the layout, and inserting at k keeps
                        // catalogue order as long as the layout holds nothing else. For example,
                        // if compact mode showed items 0, 1, 3 and 4, switching to full mode
                        // inserts item 2 between 1 and 3. Compact mode appends views in walk
                        // order.
                        if (isShowFullList) {
                            listLayout.addView(groupView, currentGroupItem.index);
                        } else {
                            listLayout.addView(groupView);
                        }
                        currentGroupItem.isVisible = true;
                    }

                    if (item.isVisible) {
                        // An item already shown is found again by scanning the children for a
                        // PriceEditView whose tag holds its fuel id, and that view is refreshed in
                        // place.
                        for (int childIndex = 0; childIndex < listLayout.getChildCount(); childIndex++) {
                            View child = listLayout.getChildAt(childIndex);

                            if (child instanceof PriceEditView) {
                                PriceEditView editView = (PriceEditView) child;

                                if (id == (byte) editView.getTag(R.id.tag_fuel_id)) {
                                    boolean isSent = !mFuelIdsToUpdate.contains(id);

                                    // indexOf matches by identity, because ListItem keeps
                                    // Object.equals, so this gives the item's own position.
                                    int listItemIndex = mListItems.indexOf(item);

                                    if (isSent) {
                                        lastSentListItemIndex = listItemIndex;
                                        lastSentView = editView;
                                        editViewToFocus = null;

                                    } else if (lastSentListItemIndex < listItemIndex) {
                                        if (editViewToFocus == null) {
                                            editViewToFocus = editView;
                                        }
                                    }

                                    setupEditView(editView, station, id);
                                }
                            }
                        }
                    } else {
                        PriceEditView editView = new PriceEditView(context);
                        setupEditView(editView, station, id);

                        editView.setTag(R.id.tag_fuel_id, id);
                        mFuelIdsToUpdate.add(id);

                        // New rows follow the same placement rule as headers.
                        if (isShowFullList) {
                            listLayout.addView(editView, item.index);
                        } else {
                            listLayout.addView(editView);
                        }

                        item.isVisible = true;
                    }
                }
            }
        }

        // Focus takes priority over hiding the keyboard; when no unsent row follows the last sent
        // one, the keyboard is hidden from the last sent row.
        if (editViewToFocus != null) {
            editViewToFocus.setFocus();

        } else if (lastSentView != null) {
            lastSentView.hideSoftKeyboard();
        }
    }

    private boolean shouldShowEditView(Station station, boolean isShowFullList, byte fuelId) {
        // Full mode shows every fuel; otherwise only the fuels for which station.hasFuel returns
        // true are shown.
        return (isShowFullList || station.hasFuel(fuelId));
    }

    /**
     * Builds a header for one group with a top padding of R.dimen.padding_3x; tapping the header
     * hides the keyboard.
     */
    private View getGroupView(Context context, byte groupId) {
        FuelViewController fuelViewController = FuelViewController.newInstance(context);
        FuelGroup group = fuelViewController.group(groupId);
        FuelGroupView groupView = new FuelGroupView(context);

        int paddingTop = getResources().getDimensionPixelSize(R.dimen.padding_3x);
        groupView.setPadding(0, paddingTop, 0, 0);

        groupView.setFuelGroup(group);
        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(view, null);
            }
        });

        return groupView;
    }

    private void setupEditView(PriceEditView editView, Station station, byte fuelId) {
        Price price = station.getPrice(fuelId);
        // isSent is true when the fuel id is no longer pending.
        boolean isSent = !mFuelIdsToUpdate.contains(fuelId);

        mPriceEditController.setupViewWithPrice(editView, price, isSent);
    }

    /**
     * One catalogue entry: a group header when isGroupId is set, with id holding a group id, and
     * otherwise a fuel row with id holding a fuel id.
     */
    private static class ListItem {
        byte id;
        boolean isGroupId;
        /**
         * Set once a view for the item is added, and dropped with the list when the view is
         * recreated, so later fills refresh existing views instead of adding new ones.
         */
        boolean isVisible;
        int index;

        private ListItem(byte id, boolean isGroupId, int index) {
            this.id = id;
            this.isGroupId = isGroupId;
            this.isVisible = false;
            this.index = index;
        }
    }
}
