/*
 * Shows the list of uploads loaded from UploadsStorage, plus a send button that retries failed
 * uploads. A click disables the button, calls recoverFailedUploads on the storage and starts
 * SyncService. A local broadcast with the sync-finished action enables the button again. The
 * receiver is registered in onActivityCreated and unregistered in onDestroyView, so these two must
 * stay paired. The adapter and storage are created before initLoader because the loader callbacks
 * use both.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.UploadAdapter;
import ru.ralrorel.multitoplivo.loaders.ObjectCursor;
import ru.ralrorel.multitoplivo.model.Upload;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class UploadsFragment extends BaseListFragment {
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = UploadsFragment.class.getSimpleName();
    /**
     * Identifies the upload loader in this fragment's LoaderManager, so any other loader added
     * here needs a different id.
     */
    private static final int LOADER_ID = 0;

    private LocalReceiver mReceiver;
    private UploadsStorage mUploadsStorage;
    private UploadAdapter mUploadAdapter;

    public static UploadsFragment newInstance() {
        return new UploadsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uploads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View send = view.findViewById(R.id.uploads_send);
        // After a click, the only code that enables this button again is LocalReceiver.
        send.setOnClickListener(new onSendClickListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();

        mReceiver = new LocalReceiver();
        // Registered while the view exists, so a finish broadcast sent while paused still
        // re-enables the button.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mReceiver,
                        new IntentFilter("ru.ralrorel.action.sync_service_finished"));
        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one in.
        mUploadAdapter = UploadAdapter.newInstance(context, null);
        setListAdapter(mUploadAdapter);

        mUploadsStorage = new UploadsStorage(context);
        // loader() runs on every call, but LoaderManager asks for that loader through
        // onCreateLoader only when no loader with LOADER_ID exists yet. After a configuration
        // change the existing loader is kept.
        getLoaderManager().initLoader(LOADER_ID, null, new LoaderCallbacks(mUploadsStorage.loader()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the receiver would outlive the view, and getView() in onReceive could
        // return null.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action must match the string in the filter registered in onActivityCreated.
            if (action.equals("ru.ralrorel.action.sync_service_finished")) {
                // The button is found again through the current view rather than cached, so a
                // recreated view is still reached.
                View headerView = getView();
                View send = headerView.findViewById(R.id.uploads_send);
                send.setEnabled(true);
            }
        }
    }

    private class onSendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.isEnabled()) {
                // manual upload failed data
                v.setEnabled(false);
                mUploadsStorage.recoverFailedUploads();
                SyncService.UploadData(getActivity());
            }
        }
    }

    /**
     * Wraps a loader built outside and returns that same instance from onCreateLoader, whatever id
     * is passed.
     */
    private class LoaderCallbacks implements LoaderManager.LoaderCallbacks<ObjectCursor<Upload>> {
        private Loader<ObjectCursor<Upload>> mLoader;

        private LoaderCallbacks (Loader<ObjectCursor<Upload>> loader) {
            mLoader = loader;
        }

        @Override
        public Loader<ObjectCursor<Upload>> onCreateLoader(int id, Bundle bundle) {
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<ObjectCursor<Upload>> objectCursorLoader,
                                   ObjectCursor<Upload> cursor) {
            mUploadAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Upload>> objectCursorLoader) {
            // Swapping in null lets the adapter drop a cursor the loader is about to release.
            mUploadAdapter.swapCursor(null);
        }
    }
}
