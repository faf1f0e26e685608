/*
 * Shows an alert dialog with a message and a text field, then reports the typed text together with
 * a fault code to the host callback. newInstance packs the code, title, message and required flag
 * into the fragment arguments, and createDialog reads them back whenever the dialog is built, so
 * they survive recreation. Once the dialog is shown, the send button gets its own click handler.
 * When text is required and the field is empty, that handler keeps the dialog open. Otherwise it
 * reports through FaultWithInfoListener and dismisses. Cancel only hides the soft keyboard before
 * the dialog closes.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;

public class FaultWithInfoDialog extends BaseDialogFragment {
  /**
   * Argument keys written by newInstance and read back by createDialog; both sides must use the
   * same constants.
   */
  private static final String EXTRA_CODE          = "extra_code";
  private static final String EXTRA_TITLE         = "extra_title";
  private static final String EXTRA_MESSAGE       = "extra_message";
  private static final String EXTRA_REQUIRED_INFO = "extra_required_info";



  public interface FaultWithInfoListener {
    void onFinishFaultWithInfo(int faultCode, String info);
  }

  /**
   * Copied from the arguments in createDialog and read later by the send click handler.
   */
  private int faultCode;
  private EditText mInfoView;
  private boolean isRequiredInfo;

  /**
   * Shorthand with the required flag set to false, so an empty field is sent as an empty comment.
   */
  public static BaseDialogFragment newInstance(int faultCode, String title, String msg) {
    return newInstance(faultCode, title, msg, false);
  }

  public static BaseDialogFragment newInstance(int faultCode, String title, String msg, boolean requiredInfo) {
    BaseDialogFragment fragment = new FaultWithInfoDialog();
    Bundle args = new Bundle();
    args.putInt(EXTRA_CODE, faultCode);
    args.putString(EXTRA_TITLE, title);
    args.putString(EXTRA_MESSAGE, msg);
    args.putBoolean(EXTRA_REQUIRED_INFO, requiredInfo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected Dialog createDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    faultCode = args.getInt(EXTRA_CODE);
    String title = args.getString(EXTRA_TITLE);
    String msg = args.getString(EXTRA_MESSAGE);
    isRequiredInfo = args.getBoolean(EXTRA_REQUIRED_INFO);

    View view = createDialogView(savedInstanceState);
    final TextView msgView = (TextView) view.findViewById(R.id.fault_station_info);
    mInfoView = (EditText) view.findViewById(R.id.fault_info);
    msgView.setText(msg);
    // The positive listener is null here and is attached in onShow instead. AlertDialog's own
    // button handler dismisses after every click, and that would close the dialog even when the
    // required text is empty; the attached one dismisses only after sending.
    final AlertDialog alertDialog = BaseAlertDialog.newInstance(getActivity())
                                                   .setTitle(title)
                                                   .setView(view)
                                                   .setPositiveButton(R.string.fault_send, null)
                                                   .setNegativeButton(R.string.fault_cancel, new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                       hideKeyboard();
                                                     }
                                                   })
                                                   .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns null when the dialog has no button of that kind, and then no send
        // handler is attached.
        if (positiveButton != null) {
          positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String info = mInfoView.getText().toString();
              // Only length zero counts as empty, so a single space passes. With the flag set and
              // an empty field, the dialog shows a toast and a red hint and stays open; with the
              // flag clear, the empty string is sent.
              if (info.length() == 0 && isRequiredInfo) {
                showToast(R.string.msg_info_empty);
                mInfoView.setHint(R.string.msg_info_empty);
                mInfoView.setHintTextColor(getResources().getColor(R.color.error));
              } else {
                // The cast throws ClassCastException if the stored callback does not implement
                // FaultWithInfoListener.
                FaultWithInfoListener callback = (FaultWithInfoListener) mBaseCallback;
                callback.onFinishFaultWithInfo(faultCode, info);
                // The automatic dismissal is bypassed, so the dialog must be closed here, and only
                // after the fault has been reported.
                dismiss();
              }
            }
          });
        }
      }
    });
    return alertDialog;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated layout must contain fault_station_info and fault_info, because createDialog
    // looks both up by id.
    return inflater.inflate(R.layout.dialog_fault_with_msg, container, false);
  }

  private void hideKeyboard() {
    hideSoftKeyboard(mInfoView);
  }
}
