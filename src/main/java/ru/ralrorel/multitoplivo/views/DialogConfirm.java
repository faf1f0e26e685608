/*
 * Shows a yes/cancel confirmation dialog and reports the outcome to its host through
 * DialogConfirmListener, tagged with the request code given at creation. The factories pack code,
 * title and message into the fragment arguments. onCreateDialog reads them back, picks the host as
 * callback and builds the dialog with this fragment as the handler for both buttons. onClick and
 * onCancel then forward the user's choice to that callback.
 */
package ru.ralrorel.multitoplivo.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.BaseAlertDialog;

public class DialogConfirm extends DialogFragment implements DialogInterface.OnClickListener{

	public static interface DialogConfirmListener{
		public void confirm(int requestCode);	// Нажата кнопка "да"
		public void decline(int requestCode);	// Нажата кнопка отмены
		public void cancel(int requestCode);	// Кнопка назад или touch вне диалогового окна
	}

	// Параметры диалогового окна
	private static final String EXTRA_REQUEST_CODE = "extra_request_code";
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_MESSAGE = "extra_message";

	/**
	 * Default request code for the one-argument factory, and the fallback when the arguments carry
	 * no code.
	 */
	private static final int NO_REQUEST_CODE = 0;

	private DialogConfirmListener mCallback;

	private int mRequestCode;
	
	/**
	 * Set on the first positive click, so a second tap before the dialog closes cannot call
	 * confirm twice.
	 */
	private boolean confirmClick = false;

	public static DialogConfirm newInstance(String message) {
		return newInstance(NO_REQUEST_CODE, "", message);
	}
	public static DialogConfirm newInstance(int requestCode, String message) {
		return newInstance(requestCode, "", message);
	}

	/**
	 * Values go into the arguments rather than fields, so they survive when the system recreates
	 * the fragment. Both public factories pass an empty title, so the title stays unset.
	 */
	private static DialogConfirm newInstance(int requestCode, String title, String message) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_REQUEST_CODE, requestCode);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);

		DialogConfirm fragment = new DialogConfirm();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mRequestCode = args.getInt(EXTRA_REQUEST_CODE, NO_REQUEST_CODE);
		String title = args.getString(EXTRA_TITLE);
		String message = args.getString(EXTRA_MESSAGE);

		// The parent fragment, or else the activity, must implement DialogConfirmListener
		Fragment parentFragment = getParentFragment();
		// The cast throws ClassCastException when the chosen host does not implement the listener.
		if (parentFragment != null) {
			mCallback = (DialogConfirmListener) parentFragment;
		} else {
			mCallback = (DialogConfirmListener) getActivity();
		}

		AlertDialog.Builder builder = BaseAlertDialog.newInstance(getActivity());

		builder.setMessage(message)
		.setPositiveButton(R.string.yes, this)
		.setNegativeButton(android.R.string.cancel, this);
		if (title.length() > 0) {
			builder.setTitle(title);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			if (!confirmClick) {
				confirmClick = true;
				mCallback.confirm(mRequestCode);
				dismiss();
			}
			break;
		case Dialog.BUTTON_NEGATIVE:
			mCallback.decline(mRequestCode);
			dismiss();
			break;
		case Dialog.BUTTON_NEUTRAL:
			break;
		default:
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mCallback.cancel(mRequestCode);
	}
}
