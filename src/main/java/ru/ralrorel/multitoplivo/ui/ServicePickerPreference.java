/*
 * Lets the user pick service codes in a preference dialog and stores the choice as one string,
 * converted with SettingsPrefs. The full service list is read from ServiceStorage once, in the
 * constructor. A ServiceAdapter holds the working selection: it is built from the stored or
 * default string and attached to the dialog's list each time the dialog view is bound. OK stores
 * the adapter's selection and updates the summary, while Cancel rebuilds the adapter from the
 * stored string. Saved instance state carries the in-dialog selection string, so unconfirmed
 * choices survive recreation.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.Collection;
import java.util.Set;

import ru.ralrorel.model.Service;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.ServiceAdapter;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class ServicePickerPreference extends DialogPreference {
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = ServicePickerPreference.class.getSimpleName();
    /**
     * Used when no value is stored and when the XML gives no default.
     */
    private static final String DEFAULT_VALUE = "";
    private ListView mListView;
    private ServiceAdapter mAdapter;
    /**
     * Read once per preference instance. Its order also sets the order of names in the summary.
     */
    private Collection<Service> mServiceList;

    public ServicePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_service_picker);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogIcon(null);
        ServiceStorage serviceStorage = ServiceStorage.newInstance(context);
        mServiceList = serviceStorage.read();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        Set<Integer> serviceSelected;
        if (restorePersistedValue) {
            // The stored string is turned into the set of selected service codes.
            String value = getPersistedString(DEFAULT_VALUE);
            serviceSelected = SettingsPrefs.servicesFromString(value);
        } else {
            // The default string is persisted, and the adapter starts with what it holds.
            String value = (String) defaultValue;
            persistString(value);
            serviceSelected = SettingsPrefs.servicesFromString(value);
        }
        // The adapter has to exist before setSummary reads its selection and before the dialog
        // list is bound.
        createAdapter(serviceSelected);
        setSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        // A missing XML default becomes the empty string, so the cast in onSetInitialValue gets a
        // String.
        if (value == null) value = DEFAULT_VALUE;
        return value;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The dialog view is new on each show, so the list is looked up and given the adapter
        // again every time.
        mListView = (ListView) view.findViewById(R.id.service_picker_list);
        setAdapter();
    }

    private void createAdapter(Set<Integer> serviceSelected) {
        if (DEBUG) Log.v(TAG, String.format("setAdapter selected=%d", serviceSelected.size()));
        Context context = getContext();
        mAdapter = new ServiceAdapter(context, mServiceList, serviceSelected, true);
    }

    private void setAdapter() {
        mListView.setAdapter(mAdapter);
    }

    private void setSummary() {
        if (DEBUG) Log.v(TAG, "setSummary");
        // Services are walked in storage order, not in set order. For example, with A, B and C
        // stored and B and C selected, the summary is "B, C".
        Set<Integer> selected = mAdapter.getSelected();
        StringBuilder summary = new StringBuilder();
        boolean isFirst = true;
        for (Service s : mServiceList) {
            if (selected.contains(s.getCode())) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    summary.append(", ");
                }
                summary.append(s.getName());
            }
        }
        setSummary(summary.toString());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only OK persists the selection. Cancel leaves the stored value unchanged and puts the
        // stored selection back in the adapter.
        if (positiveResult) {
            String value = SettingsPrefs.servicesToString(mAdapter.getSelected());
            persistString(value);
            setSummary();
        } else {
            createAdapter(SettingsPrefs.servicesFromString(getPersistedString(DEFAULT_VALUE)));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        // Saves the adapter's current selection, including choices made in an open dialog but not
        // yet confirmed.
        myState.value = SettingsPrefs.servicesToString(mAdapter.getSelected());
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null state, or state of another class, has nothing of ours in it and goes straight to
        // the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The superclass state is restored first, and the selection string afterwards.
        super.onRestoreInstanceState(myState.getSuperState());
        Set<Integer> serviceSelected = SettingsPrefs.servicesFromString(myState.value);
        createAdapter(serviceSelected);
        // The dialog that super shows again has the list; it gets the restored selection.
        if (mListView != null) setAdapter();
    }

    private static class SavedState extends Preference.BaseSavedState {
        /**
         * Selection string in the same format SettingsPrefs uses for the stored value.
         */
        String value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Must read the fields in the same order writeToParcel writes them.
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        /**
         * Parcelable needs CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
