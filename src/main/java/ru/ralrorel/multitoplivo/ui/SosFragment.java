/*
 * Inflates the SOS layout and sends its three buttons to the hosting activity. onAttach casts the
 * activity to SosListener, and onClick calls sendSos, showSettings or showAccident according to
 * the button's id. The listener is set in onAttach, before the view exists, so no button can call
 * it while it is still null.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.multitoplivo.R;

/**
 * The SOS screen: the current place, a button that texts every friend (through the host's
 * sendSos) and links to the SOS settings and the accident instructions. Declared in
 * activity_sos; the host implements SosListener.
 */
public class SosFragment extends BaseFragment implements View.OnClickListener {

    public interface SosListener {
        void showSettings();
        void showAccident();
        /** Implemented by BaseActivity. */
        void sendSos();
    }

    private SosListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws a ClassCastException when the host does not implement SosListener.
        mListener = (SosListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment is the click listener for all three buttons; onClick tells them apart by
        // view id.
        view.findViewById(R.id.sos_send).setOnClickListener(this);
        view.findViewById(R.id.sos_settings).setOnClickListener(this);
        view.findViewById(R.id.sos_accident).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three buttons are ignored.
        switch (v.getId()) {
            case R.id.sos_send:
                mListener.sendSos();
                break;
            case R.id.sos_settings:
                mListener.showSettings();
                break;
            case R.id.sos_accident:
                mListener.showAccident();
                break;
        }
    }
}
