/*
 * Shows a DatePickerDialog preset from its arguments and forwards the result to the Callback.
 * newInstance stores the year, month and day in the arguments Bundle, which Android keeps when it
 * recreates the fragment, and createDialog reads them back. Both onDateSet and onCancel cast
 * mBaseCallback to Callback, so a host that does not implement it fails with a ClassCastException
 * when the user picks a date or cancels.
 */
package ru.ralrorel.multitoplivo.common.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Date picker dialog. The chosen date, or the cancel, goes to the parent fragment (or else the
 * activity), which must implement Callback. The month is zero-based, as in Calendar.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Argument keys; newInstance and createDialog must use the same keys.
     */
    private static final String ARG_YEAR = "arg_year";
    private static final String ARG_MONTH = "arg_month";
    private static final String ARG_DAY = "arg_day";

    public interface Callback {
        void onDateSet(int year, int month, int day);
        void onDateCanceled();
    }

    public static DatePickerFragment newInstance(int year, int month, int day) {
        final Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        final DatePickerFragment f = new DatePickerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A missing key would read as 0, so the fragment has to be created through newInstance.
        return new DatePickerDialog(getActivity(), this,
                args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((Callback) mBaseCallback).onDateSet(year, month, day);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass handles the cancel first, and only then is the host told.
        super.onCancel(dialog);
        ((Callback) mBaseCallback).onDateCanceled();
    }
}
