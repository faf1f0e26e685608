/*
 * Edits the prices of one fuel group: a regular fuel and, when the group has one, a premium fuel,
 * starting from a Price passed in the arguments. onActivityCreated derives the group from that
 * price's fuel id, tags each edit view with its fuel id and fills mFuelIdsToUpdate with the ids
 * still to send. onStationLoadFinished then reads those tags back and fills the views through a
 * PriceEditController child fragment. The controller reports each send through onSendClickHandled,
 * which drops the id from the set, moves focus to the remaining fuel and dismisses the dialog once
 * nothing is left.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashSet;

import ru.ralrorel.model.Fuel;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.views.FuelGroupView;
import ru.ralrorel.multitoplivo.views.PriceEditView;

public class PriceEditDialog extends AbstractStationDialogFragment implements PriceEditController.Listener {

    /**
     * Tag value for the premium view when the group has no premium fuel; later steps compare
     * against it to skip that view.
     */
    private static final byte NOT_VALID_FUEL_ID = 0;

    /**
     * Tag under which the controller is kept in the child fragment manager, so a recreated dialog
     * finds the existing controller instead of adding a second one.
     */
    private static final String FRAGMENT_PRICE_EDIT_CONTROLLER = "fragment_price_edit_controller";

    /**
     * Non-null until the first station load, which uses it to pick the view to focus and then
     * clears it.
     */
    private Price mInitPrice;
    /**
     * Fuel ids whose price has not been sent yet; an id missing from this set marks its view as
     * sent.
     */
    private HashSet<Byte> mFuelIdsToUpdate;
    private PriceEditView mRegularView;
    private PriceEditView mPremiumView;

    private PriceEditController mPriceEditController;

    public static PriceEditDialog newInstance(String stationId, Price price) {
        Bundle args = new Bundle();
        args.putString(EXTRA_STATION_ID, stationId);
        args.putParcelable("extra_price", price);

        PriceEditDialog dialog = new PriceEditDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    protected void setCustomStyle() {
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppDialog_PriceEdit);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_price_edit, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);

        // Tapping the price_edit_empty view dismisses the dialog.
        View emptyView = view.findViewById(R.id.price_edit_empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInitPrice = getArguments().getParcelable("extra_price");

        // The group comes from the passed price's fuel id, so opening the dialog with a premium
        // price still shows both fuels of that group.
        byte groupId = Fuel.groupId(mInitPrice.getFuelId());
        mFuelIdsToUpdate = new HashSet<Byte>();

        byte regFuelId = Fuel.regular(groupId);
        mRegularView = (PriceEditView) getView(R.id.price_edit_regular);
        mRegularView.setTag(R.id.tag_fuel_id, regFuelId);
        // The regular id is always added to the pending set.
        mFuelIdsToUpdate.add(regFuelId);

        byte premiumFuelId;
        boolean hasPremium = false;
        // Fuel.premium throws NoSuchFuelException for a group without premium; the view then keeps
        // NOT_VALID_FUEL_ID as its tag, is hidden, and its id never enters the pending set.
        try {
            premiumFuelId = Fuel.premium(groupId);
            hasPremium = true;
        } catch (Fuel.NoSuchFuelException e) {
            premiumFuelId = NOT_VALID_FUEL_ID;
        }

        mPremiumView = (PriceEditView) getView(R.id.price_edit_premium);
        mPremiumView.setTag(R.id.tag_fuel_id, premiumFuelId);

        if (hasPremium) {
            mPremiumView.setVisibility(View.VISIBLE);
            mFuelIdsToUpdate.add(premiumFuelId);
        } else {
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            mPremiumView.setVisibility(View.INVISIBLE);
        }

        // Looking the controller up by tag first reuses the instance the child fragment manager
        // restores after recreation; only a fresh dialog creates and adds one.
        mPriceEditController =
            (PriceEditController) getChildFragmentManager().findFragmentByTag(FRAGMENT_PRICE_EDIT_CONTROLLER);
        if (mPriceEditController == null) {
            mPriceEditController = PriceEditController.newInstance();

            getChildFragmentManager()
                .beginTransaction()
                .add(mPriceEditController, FRAGMENT_PRICE_EDIT_CONTROLLER)
                .commit();
        }

        Context context = getActivity();
        // The group header gets its display data from FuelViewController for the same group id.
        FuelViewController fuelViewController = FuelViewController.newInstance(context);
        FuelGroup group = fuelViewController.group(groupId);

        FuelGroupView groupView = (FuelGroupView) getView(R.id.price_edit_fuel_type);
        groupView.setFuelGroup(group);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resizing the window when the soft keyboard opens keeps the edit views above the
        // keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onStationLoadFinished(Station station) {
        super.onStationLoadFinished(station);

        // mInitPrice is cleared at the end of this method, so only the first station load moves
        // focus; later loads refresh the prices without moving it.
        boolean isFirstCall = (mInitPrice != null);

        // The fuel ids come from the tags set in onActivityCreated, so that method must have run
        // first.
        byte regFuelId = (byte) mRegularView.getTag(R.id.tag_fuel_id);
        byte premiumFuelId = (byte) mPremiumView.getTag(R.id.tag_fuel_id);

        mPriceEditController.setStation(station);

        updatePriceView(regFuelId,
                mRegularView,
                station.getPrice(regFuelId));
        // Focus goes to the view whose fuel matches the price the dialog was opened with; for
        // example, opening with a premium price focuses the premium view.
        if (isFirstCall && regFuelId == mInitPrice.getFuelId()) {
            mRegularView.setFocus();
        }

        // Skipped for a group without premium, so the hidden view is never filled.
        if (premiumFuelId != NOT_VALID_FUEL_ID) {
            updatePriceView(premiumFuelId,
                    mPremiumView,
                    station.getPrice(premiumFuelId));

            if (isFirstCall && premiumFuelId == mInitPrice.getFuelId()) {
                mPremiumView.setFocus();
            }
        }

        mInitPrice = null;
    }

    /**
     * Fills one view through the controller, with isSent true when the fuel id is no longer
     * pending. A NOT_VALID_FUEL_ID id is logged to FuelAnalytics as an exception, and the view is
     * left untouched.
     */
    private void updatePriceView(byte fuelId, PriceEditView view, Price price) {
        boolean isValidFuelId = (fuelId != NOT_VALID_FUEL_ID);

        if (!isValidFuelId) {
            FuelAnalytics.logException(
                new Exception(
                    String.format("updatePriceView "
                            + "not valid fuel id"
                            + " fuelId=%d"
                            + " price=%s",
                            fuelId,
                            price)));
        } else {
            boolean isSent = !mFuelIdsToUpdate.contains(fuelId);

            if (DEBUG) {
                Log.v(TAG, String.format("updatePriceView fuelId=%d, price=%s, isSent=%b",
                    fuelId, price, isSent));
            }

            mPriceEditController.setupViewWithPrice(view, price, isSent);
        }
    }

    /**
     * Called by the controller after a price is sent. With both fuels pending, sending regular
     * leaves only premium, so focus moves to the premium view; if setFocus returns false, the
     * keyboard is hidden from the regular view instead. Sending premium next empties the set and
     * dismisses the dialog. A removal that leaves two ids changes nothing.
     */
    @Override
    public void onSendClickHandled(byte fuelId) {
        if (DEBUG) Log.v(TAG, String.format("onSendClickHandled fuelId=%d", fuelId));

        mFuelIdsToUpdate.remove(fuelId);

        if (mFuelIdsToUpdate.size() == 0) {
            closeDialog();

        } else if (mFuelIdsToUpdate.size() == 1) {
            byte nextFuelId = mFuelIdsToUpdate.iterator().next();

            if (DEBUG) Log.v(TAG, String.format("...onSendClickHandled fuelId=%d nextFuelId=%d",
                    fuelId, nextFuelId));

            byte regFuelId = (byte) mRegularView.getTag(R.id.tag_fuel_id);
            byte premiumFuelId = (byte) mPremiumView.getTag(R.id.tag_fuel_id);

            boolean hasFocusedView = false;
            if (regFuelId == nextFuelId) {
                hasFocusedView = mRegularView.setFocus();

            } else if (premiumFuelId == nextFuelId) {
                hasFocusedView = mPremiumView.setFocus();
            }

            if (!hasFocusedView) {
                if (regFuelId == fuelId) {
                    mRegularView.hideSoftKeyboard();

                } else if (premiumFuelId == fuelId) {
                    mPremiumView.hideSoftKeyboard();
                }
            }
        }
    }

    /**
     * The controller's close request leads to the same dismissal as a tap on price_edit_empty.
     */
    @Override
    public void close() {
        closeDialog();
    }

    private void closeDialog() {
        dismiss();
    }
}
