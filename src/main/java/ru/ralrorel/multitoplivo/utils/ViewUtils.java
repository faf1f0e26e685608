/*
 * Keyboard helper.
 */
package ru.ralrorel.multitoplivo.utils;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    /**
     * Hides the soft keyboard shown for {@code view}; {@code receiver} (may be null) gets the result.
     */
    public static void hideKeyboard(View view, ResultReceiver receiver) {
        // The manager comes from the view's own context, and the view's window token names the
        // window whose keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard without conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0, receiver);
    }
}
