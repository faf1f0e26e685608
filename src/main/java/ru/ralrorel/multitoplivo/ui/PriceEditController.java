/*
 * Handles price edits for one station's fuels for a parent fragment that implements Listener,
 * inside a StationsActivity that supplies user tokens and the price-sent notification. A send
 * click asks the activity for a token; once it arrives while the fragment is resumed,
 * handleWithToken checks permission, builds the new Price from the current state, queues the
 * upload, updates the store and starts SyncService. Adding or removing a fuel first goes through a
 * confirmation dialog whose request code carries the fuel id. setStation must be called before any
 * send.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import ru.ralrorel.model.Fuel;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.StationsActivity;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.app.RequestCodes;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.controllers.PermissionManager;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.controllers.UserTokenReceiver;
import ru.ralrorel.multitoplivo.controllers.UserTokenSource;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.views.DialogConfirm;
import ru.ralrorel.multitoplivo.views.PriceEditView;

public class PriceEditController extends NoViewFragment implements DialogConfirm.DialogConfirmListener {

    private static final String TAG = "PriceEditController";

    private static final boolean DEBUG = LogUtils.DEBUG;

    /**
     * Confirm-dialog request-code offsets: fuel id 5 becomes 1005 to add and 2005 to remove.
     * confirm tells them apart by comparing with MASK_REMOVE and recovers the id with a modulo.
     */
    private static final int MASK_ADD = 1000;

    private static final int MASK_REMOVE = 2000;

    private static final String FRAGMENT_CONFIRM = "fragment_confirm";

    private static final String FRAGMENT_PRICE_HISTORY = "fragment_price_history";

    private Listener mParent;

    private Context mContext;

    private StationsStore mStationsStore;

    private FuelViewController mFuelViewController;

    private Station mStation;

    private UserTokenSource mUserTokenSource;

    /**
     * Only the latest send's receiver is kept, so a second send before a token arrives replaces
     * the first.
     */
    private PriceTokenReceiver mPriceTokenReceiver;

    /**
     * A value typed for a fuel marked absent, held between handleWithToken asking for confirmation
     * and confirm() sending it.
     */
    private Price mPendingPriceWithAddFuel;

    /**
     * Held only in memory, like mPendingPriceWithAddFuel: after recreation it is null, and
     * confirm() logs and gives up.
     */
    private PriceEditView mViewWaitingForConfirm;

    private NotificationListener mNotificationListener;

    public static PriceEditController newInstance() {
        PriceEditController controller = new PriceEditController();
        Bundle args = new Bundle();
        controller.setArguments(args);
        return controller;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement Listener, or this cast throws.
        mParent = (Listener) getParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be StationsActivity, which also serves as the token source and the
        // notification listener.
        StationsActivity activity = (StationsActivity) getActivity();
        mContext = activity;
        mStationsStore = MultiToplivo.getStationsStore();
        mFuelViewController = FuelViewController.newInstance(mContext);
        mUserTokenSource = activity;
        mNotificationListener = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a send whose token arrived while this fragment was not resumed.
        if (mPriceTokenReceiver != null) {
            mPriceTokenReceiver.onResume();
        }
    }

    public void setStation(Station station) {
        mStation = station;
    }

    public void setupViewWithPrice(PriceEditView view, Price price, boolean isJustSent) {
        byte fuelId = price.getFuelId();
        byte groupId = Fuel.groupId(fuelId);
        // A fuel counts as regular when its id equals its group's regular id; this picks the
        // flavor name shown.
        boolean isRegular = fuelId == Fuel.regular(groupId);
        view.setupView(price, mFuelViewController.flavorName(isRegular), isJustSent);
        view.setListener(new EditViewListener());
    }

    private class EditViewListener implements PriceEditView.Listener {

        @Override
        public void onMoreClick(PriceEditView editView, View v) {
            moreClick(editView, v);
        }

        @Override
        public void onSendClick(PriceEditView editView, Float inputValue) {
            sendClick(editView, inputValue);
        }

        @Override
        public void onCloseClick() {
            mParent.close();
        }

    }

    private void moreClick(final PriceEditView editView, View v) {
        showPopup(mContext, v, R.menu.menu_price_edit, new BaseFragmentImpl.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Price price = editView.getPrice();
                byte fuelId = price.getFuelId();
                switch (menuItem.getItemId()) {
                    case R.id.menu_price_no_fuel:
                        removeFuel(editView, fuelId);
                        break;
                    case R.id.menu_price_history:
                        showHistory(fuelId);
                        break;
                    default:
                        if (DEBUG) Log.i(TAG, String.format("onMenuItemClick %s not handled", menuItem));
                        break;
                }
                return false;
            }

        });
    }

    private void sendClick(PriceEditView editView, Float inputValue) {
        mPriceTokenReceiver = new PriceTokenReceiver(editView, inputValue);
        mUserTokenSource.getUserToken(RequestCodes.TOKEN_SUBMIT_PRICE, mPriceTokenReceiver, null);
    }

    private class PriceTokenReceiver implements UserTokenReceiver {

        private PriceEditView editView;

        private Float inputValue;

        private boolean mIsTokenReceived;

        public PriceTokenReceiver(PriceEditView editView, Float inputValue) {
            this.editView = editView;
            this.inputValue = inputValue;
            mIsTokenReceived = false;
        }

        @Override
        public void tokenReceived(int requestCode, Bundle args) {
            // Handles the token at once only when resumed; otherwise it sets a flag that the
            // controller's onResume replays.
            if (isResumed()) {
                handleWithToken(editView, inputValue);
            } else {
                mIsTokenReceived = true;
            }
        }

        @Override
        public void tokenCancelled(int requestCode) {
            if (DEBUG) Log.w(TAG, String.format("tokenCancelled requestCode=%d", requestCode));
        }

        private void onResume() {
            if (mIsTokenReceived) {
                mIsTokenReceived = false;
                handleWithToken(editView, inputValue);
            }
        }

    }

    /**
     * Without permission to edit this station, shows a dialog and reports the send as handled
     * without uploading. Value states need input, and a null input returns without notifying the
     * parent. In the no-fuel state, a null input records the fuel as absent. A value is kept
     * pending and sent only after confirmation.
     */
    private void handleWithToken(PriceEditView editView, Float inputValue) {
        Price price = editView.getPrice();
        byte fuelId = price.getFuelId();

        PermissionManager permissionManager = new PermissionManager(mContext);
        if (!permissionManager.canEditPrice(mStation)) {
            showCanNotEditPriceDialog();
            mParent.onSendClickHandled(fuelId);
            return;
        }

        int state = price.getState();
        long dateMillis = System.currentTimeMillis();
        if (DEBUG) Log.v(TAG, String.format("onSendClick state=%d fuelId=%d inputValue=%s", state, fuelId, inputValue));
        String stationId = mStation.getId();
        String stationName = mStation.getTitle();
        byte groupId = Fuel.groupId(fuelId);
        FuelGroup group = mFuelViewController.group(groupId);
        String flavorName = mFuelViewController.flavorName(fuelId == Fuel.regular(groupId));
        String groupAndFlavor = group.getName() + " " + flavorName;
        Price newPrice = null;
        switch (state) {
            case Price.STATE_WITH_VALUE:
            case Price.STATE_WITHOUT_VALUE:
                if (inputValue == null) {
                    if (DEBUG) Log.w(TAG, String.format("onSendClick inputValue == null"));
                    return;
                }
                newPrice = Price.createWithValue(fuelId, inputValue, Price.COLOR_UNKNOWN, dateMillis);
                break;
            case Price.STATE_NO_FUEL:
                if (inputValue == null) {
                    newPrice = Price.createNoFuel(fuelId);
                } else {
                    mPendingPriceWithAddFuel = Price.createWithValue(fuelId, inputValue, Price.COLOR_UNKNOWN, dateMillis);
                    addFuel(editView, fuelId);
                    // не будем отсылать сразу
                    return;
                }
                break;
        }
        // Steps run in a fixed order: queue the upload, update the station in the store, tell the
        // parent, notify the activity, then start the sync.
        UploadsStorage uploadsStorage = new UploadsStorage(mContext);
        uploadsStorage.postPrice(stationId, stationName, groupAndFlavor, newPrice);
        mStation.setPrice(newPrice);
        mStationsStore.updateStation(mStation);
        mParent.onSendClickHandled(fuelId);
        mNotificationListener.notifyPriceSent();
        SyncService.UploadData(mContext);
    }

    private void addFuel(PriceEditView view, byte fuelId) {
        showConfirm(view, fuelId + MASK_ADD, mContext.getString(R.string.price_edit_add));
    }

    private void removeFuel(PriceEditView view, byte fuelId) {
        showConfirm(view, fuelId + MASK_REMOVE, mContext.getString(R.string.price_edit_remove));
    }

    /**
     * The view is kept for confirm(), which this fragment receives as the dialog's listener.
     */
    private void showConfirm(PriceEditView view, int requestCode, String message) {
        mViewWaitingForConfirm = view;
        DialogFragment dialogConfirm = DialogConfirm.newInstance(requestCode, message);
        dialogConfirm.show(getChildFragmentManager(), FRAGMENT_CONFIRM);
    }

    /**
     * Example: 1005 is below 2000, so the pending price is marked WITH_VALUE and resent with its
     * value. 2005 builds a no-fuel price for fuel 2005 % 2000 = 5 with null input. The view is
     * shown as just sent, and sendClick requests a fresh token.
     */
    @Override
    public void confirm(int requestCode) {
        Price price;
        Float inputValue;
        if (mViewWaitingForConfirm == null) {
            FuelAnalytics.logException(new NullPointerException("mViewWaitingForConfirm == null, view lost on orientation changed"));
            return;
        }
        if (requestCode < MASK_REMOVE) {
            if (mPendingPriceWithAddFuel == null) {
                FuelAnalytics.logException(new NullPointerException("mPendingPriceWithAddFuel == null, save price on orientation changed"));
                return;
            }
            byte fuelId = (byte) (requestCode % MASK_ADD);
            price = mPendingPriceWithAddFuel;
            price.setState(Price.STATE_WITH_VALUE);
            inputValue = price.getValue();
        } else {
            byte fuelId = (byte) (requestCode % MASK_REMOVE);
            price = Price.createNoFuel(fuelId);
            inputValue = null;
        }
        setupViewWithPrice(mViewWaitingForConfirm, price, true);
        sendClick(mViewWaitingForConfirm, inputValue);
    }

    /**
     * Decline and cancel do nothing, so the pending price and view stay set until the next
     * confirmation request replaces them.
     */
    @Override
    public void decline(int requestCode) {
        cancel(requestCode);
    }

    @Override
    public void cancel(int requestCode) {

    }

    private void showHistory(byte fuelId) {
        PriceHistoryDialog dialog = PriceHistoryDialog.newInstance(mStation.getId(), fuelId);
        dialog.show(getChildFragmentManager(), FRAGMENT_PRICE_HISTORY);
    }

    /**
     * The OK handler adds no action of its own.
     */
    private void showCanNotEditPriceDialog() {
        BaseAlertDialog.newInstance(mContext)
                .setMessage(R.string.msg_distance_price_edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * onSendClickHandled is called after an upload and also after a refused send.
     */
    public interface Listener {
        public void close();
        public void onSendClickHandled(byte fuelId);
    }

    public interface NotificationListener {
        public void notifyPriceSent();
    }

}
