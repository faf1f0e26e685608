/*
 * Lets the user propose a new fuel station at the current map centre, with a brand name picked
 * through autocomplete. A tap on send disables the button and shows a confirm dialog. Confirming
 * checks the map centre and PermissionManager, then asks the host activity, as UserTokenSource,
 * for a user token. tokenReceived reads the map centre again and submits SendStationTask to a
 * thread pool, while a second pooled task waits on its Future and hands the result to the UI
 * thread. A returned station id is fetched through StationFetcher before
 * StationAddListener.stationAddSuccess runs. Failures such as an empty name, an invalid centre, a
 * distant place or a missing id show an alert and re-enable the button.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Brand;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.BrandsAdapter;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.app.RequestCodes;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.PermissionManager;
import ru.ralrorel.multitoplivo.controllers.UserTokenReceiver;
import ru.ralrorel.multitoplivo.controllers.UserTokenSource;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.error.NotValidCenterException;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.views.DialogConfirm;

public class StationAddFragment extends BaseDialogFragment
        implements DialogConfirm.DialogConfirmListener, UserTokenReceiver, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onActivityCreated and used by SendStationTask on pool threads.
     */
    private Api mApi;
    private StationAddListener mCallback;
    /**
     * The button's enabled state doubles as the guard against duplicate submissions;
     * startAddStation and finishAddStation are the only places that change it.
     */
    private Button sendView;
    private AutoCompleteTextView nameView;
    /**
     * Created in onCreate and shut down in onDestroy. Shutdown lets tasks already submitted run to
     * completion but accepts no new ones.
     */
    private ExecutorService service;
    private BrandsAdapter adapter;

    /**
     * The camera position is stored in the arguments bundle so it survives re-creation; only its
     * target coordinates are read later.
     */
    public static StationAddFragment getInstance(CameraPosition pos) {
        Bundle args = new Bundle();
        args.putParcelable("extras_camera_position", pos);
        StationAddFragment fragment = new StationAddFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StationAddListener) {
            mCallback = (StationAddListener) activity;
        } else {
            // Failing at attach time surfaces a host that lacks StationAddListener at once,
            // instead of at the first callback.
            throw new ClassCastException("Activity must implement fragment's callbacks " +
                    StationAddListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached pool starts a new thread when none is idle, so the waiting task in
        // tokenReceived can block on the send task's Future while the send task runs on another
        // thread.
        service = Executors.newCachedThreadPool();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_add, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);
        nameView = (AutoCompleteTextView) view.findViewById(R.id.station_add_brand);
        sendView = (Button) view.findViewById(R.id.station_add_send);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApi = ApiFactory.getInstance();
        sendView.setOnClickListener(this);

        // Adapter
        adapter = new BrandsAdapter(getActivity(), R.layout.item_brand_dropdown);
        // A threshold of 1 shows brand suggestions after the first typed character.
        nameView.setThreshold(1);
        nameView.setAdapter(adapter);
        nameView.setOnItemClickListener(this);

        // Get params
        if (savedInstanceState == null) {
            CameraPosition pos = getArguments().getParcelable("extras_camera_position");
            mCallback.setPlaceSelected(new MapPoint((float) pos.target.latitude, (float) pos.target.longitude), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a pending send and its result handler finish, but no further submissions are
        // accepted.
        service.shutdown();
    }

    @Override
    public void onClick(View view) {
        // The button is disabled by startAddStation, so repeated taps are ignored while a request
        // is pending. finishAddStation re-enables it on an empty name, an invalid map centre, a
        // place too far away, decline, cancel, token cancellation, or failure.
        if (view.equals(sendView) && view.isEnabled()) {
            startAddStation();
            String name = nameView.getText().toString();
            // Only an entirely empty string is rejected; a name made only of spaces passes on to
            // confirmation.
            if (name.length() == 0) {
                showError(getString(R.string.msg_station_name));
                finishAddStation();
            } else {
                DialogFragment dialog = DialogConfirm.newInstance(
                        getString(R.string.confirm_station_add)
                );
                // The dialog is a child fragment. Its answer is expected through confirm, decline
                // or cancel below, each of which must either continue the flow or re-enable the
                // button.
                dialog.show(getChildFragmentManager(), "ConfirmDialog");
            }
        }
    }

    @Override
    public void confirm(int requestCode) {
        LatLng mapCenter;
        try {
            // NotValidCenterException means the host cannot supply a usable map centre, so the
            // attempt ends with a failure alert.
            mapCenter = mCallback.getMapCenter();
        } catch (NotValidCenterException e) {
            showError(getString(R.string.msg_station_add_failed));
            finishAddStation();
            return;
        }
        double lat = mapCenter.latitude;
        double lng = mapCenter.longitude;
        if (DEBUG) {
            Log.d(TAG, String.format("confirm (%f, %f)", lat, lng));
        }
        // The candidate station is just the map centre point, used here only for the permission
        // check.
        Mappable station = new MapPoint(lat, lng);

        PermissionManager permissionManager = new PermissionManager(getActivity());
        // When canAddStation rejects the point, the user sees the distance message and the button
        // is re-enabled.
        if (permissionManager.canAddStation(station)) {
            // Авторизация
            UserTokenSource source = (UserTokenSource) getActivity();
            // TOKEN_STATION_ADD is the request code that tokenReceived matches. Both places must
            // change together.
            source.getUserToken(RequestCodes.TOKEN_STATION_ADD, this, null);
        } else {
            showError(getString(R.string.msg_distance_station_add));
            finishAddStation();
        }
    }

    @Override
    public void decline(int requestCode) {
        // Declining is handled exactly like cancelling: the button is restored and nothing is
        // sent.
        cancel(requestCode);
    }

    @Override
    public void cancel(int requestCode) {
        finishAddStation();
    }


    @Override
    public void tokenReceived(int requestCode, Bundle args) {
        // Only TOKEN_STATION_ADD is handled; any other request code is ignored and leaves the
        // button as it is.
        switch (requestCode) {
            case RequestCodes.TOKEN_STATION_ADD: {
                // The activity is needed for the alerts and for the hop to the UI thread below.
                if (getActivity() == null) {
                    return;
                }

                LatLng mapCenter;
                try {
                    // The centre is read again instead of reusing the point from confirm, so the
                    // station is sent at wherever the map is centred when the token arrives, which
                    // can differ from the point that passed the permission check.
                    mapCenter = mCallback.getMapCenter();
                } catch (NotValidCenterException e) {
                    showError(getString(R.string.msg_station_add_failed));
                    finishAddStation();
                    return;
                }
                final double lat = mapCenter.latitude;
                final double lng = mapCenter.longitude;

                // The name is also read again at this moment, so edits made during authorisation
                // are included.
                String name = nameView.getText().toString();
                // SendStationTask runs mApi.stationAdd on a pool thread and yields the new station
                // id.
                Future<String> future = service.submit(
                        new SendStationTask(name, lat, lng)
                );

                /**
                 * Обработать результат добавления бензоколонки
                 */
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        String stationId = null;
                        try {
                            // Blocks this pool thread until the send finishes. An AppException
                            // thrown by the task arrives as ExecutionException and, like an
                            // interruption, leaves stationId null, which the UI-thread block
                            // reports as a failure.
                            stationId = future.get();
                        } catch (InterruptedException e) {
                            if (DEBUG) {
                                Log.e(TAG, "send station", e);
                            }
                        } catch (ExecutionException e) {
                            if (DEBUG) {
                                Log.e(TAG, "send station", e);
                            }
                        }

                        // The activity may have gone while the send was pending, and runOnUiThread
                        // needs it.
                        if (getActivity() != null) {
                            final String addedStationId = stationId;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (addedStationId != null) {
                                        // получить информацию о бензоколонке
                                        MyAsyncTask<String, Void> fetchTask = new MyAsyncTask<String, Void>() {
                                            @Override
                                            protected Integer doInBackground(String[] params) {
                                                // fetchItem is called on the background thread
                                                // before stationAddSuccess runs in onPostExecute.
                                                String stationId = params[0];
                                                Context context = getActivity();
                                                if (context == null) {
                                                    // TASK_ERROR still reaches onPostExecute, where the
                                                    // same null-activity check keeps the success
                                                    // callback from running.
                                                    return TASK_ERROR;
                                                }

                                                StationFetcher fetcher = StationFetcher.getInstance(context);
                                                fetcher.fetchItem(stationId);
                                                return TASK_OK;
                                            }

                                            @Override
                                            protected void onPostExecute(Integer status) {
                                                super.onPostExecute(status);
                                                Context context = getActivity();
                                                if (context != null) {
                                                    // The button is not re-enabled on success; the host
                                                    // decides what follows through stationAddSuccess.
                                                    mCallback.stationAddSuccess(addedStationId);
                                                }
                                            }
                                        };
                                        fetchTask.execute(addedStationId);
                                    } else {
                                        showError(getString(R.string.msg_station_add_failed));
                                        finishAddStation();
                                    }
                                }
                            });
                        }
                    }
                });

                break;
            }
        }
    }

    @Override
    public void tokenCancelled(int requestCode) {
        finishAddStation();
    }

    /**
     * The OK button has no action beyond closing the alert; callers restore the send button
     * themselves.
     */
    private void showError(String error) {
        BaseAlertDialog.newInstance(getActivity())
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Disables the button and changes its label to the progress text; must be paired with
     * finishAddStation on every path that does not end in success.
     */
    private void startAddStation() {
        sendView.setText(R.string.progress_send);
        sendView.setEnabled(false);
    }

    /**
     * Restores the send label and re-enables the button so the user can try again.
     */
    private void finishAddStation() {
        sendView.setText(R.string.send);
        sendView.setEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // заменить на четкое название
        Brand brand = adapter.getBrand(position);
        nameView.setText(brand.getName());
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        hideSoftKeyboard(nameView);
    }

    /**
     * Host contract: show a selected place, react to a successful add, and give the current map
     * centre or throw NotValidCenterException.
     */
    public interface StationAddListener {
        void setPlaceSelected(Mappable place, boolean animate);
        void stationAddSuccess(String stationId);
        LatLng getMapCenter() throws NotValidCenterException;
    }

    /**
     * An inner class so it can reach mApi. It captures name and coordinates at submit time, so
     * later edits to the field do not change the request.
     */
    private class SendStationTask implements Callable<String> {
        String name;
        double lat;
        double lng;

        public SendStationTask(String name, double lat, double lng) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public String call() throws Exception {
            // Both API error types are wrapped in AppException, so future.get reports them as
            // ExecutionException.
            try {
                return mApi.stationAdd(name, lat, lng);
            } catch (NetworkException e) {
                throw new AppException("stationAdd", e);
            } catch (ResultWithErrorException e) {
                throw new AppException("stationAdd", e);
            }
        }
    }
}
