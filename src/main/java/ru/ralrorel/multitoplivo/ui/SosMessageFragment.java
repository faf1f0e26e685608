/*
 * Lets the user edit the SOS text and choose which details go into it, saving each checkbox change
 * to AppPrefs immediately. The preview button saves the current text, shows a progress dialog and
 * asks SosBuilder to assemble the message. SosBuilder answers through onMessageCreated, which
 * switches to the UI thread, closes the progress dialog and shows the built message in a dialog.
 * The progress dialog is created once and reused, and onDestroy dismisses it so it does not
 * outlive the fragment.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;
import ru.ralrorel.multitoplivo.controllers.SosBuilder;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;

public class SosMessageFragment extends BaseFragment implements View.OnClickListener, SosBuilder.Callback {

	public static SosMessageFragment newInstance() {
		return new SosMessageFragment();
	}

	private AppPrefs prefs;
	private TextView msgView;
	private ProgressDialog mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sos_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		msgView = (TextView) view.findViewById(R.id.sos_msg);
		prefs = new AppPrefs(getActivity());
		// A null value means no saved text, so the default string resource is shown instead.
		String message = prefs.getSosMessage();
		if (message == null) {
			message = getString(R.string.sos_msg);
		}
		msgView.setText(message);

		view.findViewById(R.id.sos_msg_show_preview).setOnClickListener(this);

		final CheckedTextView usernameView = (CheckedTextView) view.findViewById(R.id.sos_username);
		final CheckedTextView addressView = (CheckedTextView) view.findViewById(R.id.sos_address);
		final CheckedTextView coordinatesView = (CheckedTextView) view.findViewById(R.id.sos_coordinates);
		final CheckedTextView maplinkView = (CheckedTextView) view.findViewById(R.id.sos_maplink);

		// The checkboxes start from the stored flags, so the screen shows what the next message
		// will contain.
		usernameView.setChecked(prefs.getIncludeName());
		addressView.setChecked(prefs.getIncludeAddress());
		coordinatesView.setChecked(prefs.getIncludeCoordinates());
		maplinkView.setChecked(prefs.getIncludeMaplink());

		usernameView.setOnClickListener(this);
		addressView.setOnClickListener(this);
		coordinatesView.setOnClickListener(this);
		maplinkView.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		((BaseActivity) getActivity()).setTitle(R.string.sos_message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sos_username:
			final CheckedTextView usernameView = (CheckedTextView) v;
			// Toggle first and then store isChecked, so the preference always equals the state
			// shown on screen.
			usernameView.toggle();
			prefs.setIncludeName(usernameView.isChecked());
			break;

		case R.id.sos_address:
			final CheckedTextView addressView = (CheckedTextView) v;
			addressView.toggle();
			prefs.setIncludeAddress(addressView.isChecked());
			break;

		case R.id.sos_coordinates:
			final CheckedTextView coordinatesView = (CheckedTextView) v;
			coordinatesView.toggle();
			prefs.setIncludeCoordinates(coordinatesView.isChecked());
			break;

		case R.id.sos_maplink:
			final CheckedTextView maplinkView = (CheckedTextView) v;
			maplinkView.toggle();
			prefs.setIncludeMaplink(maplinkView.isChecked());
			break;

		case R.id.sos_msg_show_preview:
			// The edited text is saved before building, so it is kept even if the preview never
			// arrives.
			prefs.setSosMessage(msgView.getText().toString());
			// Created lazily on the first preview and reused for later previews.
			if (mProgress == null) {
				mProgress = new ProgressDialog(getActivity());
				mProgress.setMessage(getString(R.string.progress_sos_build));
			}
			mProgress.show();
			new SosBuilder(getActivity()).buildSosMessage(this, true);
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onMessageCreated(final String message) {
		// The callback may arrive on another thread; if the fragment is detached, nothing is
		// shown, and onDestroy still dismisses the progress dialog.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgress != null) {
						mProgress.cancel();
					}
					if (DEBUG) {
						Log.v(TAG, String.format("onMessageCreated message=%s size=%d", message, message.length()));
					}
					BaseAlertDialog.newInstance(getActivity()).setMessage(message).setNeutralButton(R.string.close, null).show();
				}
			});
		}
	}

}
