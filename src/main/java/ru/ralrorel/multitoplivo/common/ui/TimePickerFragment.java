/*
 * Shows a TimePickerDialog preset from its arguments and forwards the result to the Callback.
 * newInstance puts the hour and minute into the arguments Bundle, so they survive recreation of
 * the fragment, and createDialog reads them back. The hour is 0 to 23 in both directions, whatever
 * format the dialog displays. The result and cancel handlers cast mBaseCallback to Callback, so
 * the host must implement it.
 */
package ru.ralrorel.multitoplivo.common.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker dialog in the device's 12/24-hour format. The chosen time, or the cancel, goes to
 * the parent fragment (or else the activity), which must implement Callback.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_HOUR = "arg_hour";
    private static final String ARG_MINUTE = "arg_minute";

    public interface Callback {
        void onTimeSet(int hourOfDay, int minute);
        void onTimeCanceled();
    }

    public static TimePickerFragment newInstance(int hourOfDay, int minute) {
        final Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        final TimePickerFragment f = new TimePickerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The 12/24-hour choice is read from the device each time the dialog is built, not stored
        // in the arguments.
        return new TimePickerDialog(getActivity(), this, args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((Callback) mBaseCallback).onTimeSet(hourOfDay, minute);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass's cancel handling runs before the host hears of it.
        super.onCancel(dialog);
        ((Callback) mBaseCallback).onTimeCanceled();
    }
}
