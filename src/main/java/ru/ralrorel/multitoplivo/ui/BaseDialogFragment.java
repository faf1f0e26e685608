/*
 * Wraps the shared DialogFragment base so app dialogs get one theme, foreground-state tracking and
 * keyboard helpers. A UiStateHandler is created on attach and is then told of resume, pause, state
 * save and detach. isViewInForeground asks it for the current state. After the activity is
 * created, a broadcast receiver is built that hands each intent to onLocalBroadcastReceive, which
 * subclasses override.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.common.ui.DialogFragment;
import ru.ralrorel.multitoplivo.common.ui.UiStateHandler;

public class BaseDialogFragment extends DialogFragment implements
        UiStateHandler.Listener {

    /**
     * Not final, so the static block below passes whatever value this holds when the class loads.
     */
    protected static boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected BroadcastReceiver mReceiver;

    private UiStateHandler mUiStateHandler;

    static {
        DialogFragment.enableDebugLogging(DEBUG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DEBUG) Log.v(TAG, "onAttach");
        // Every later lifecycle callback dereferences this handler, so they all rely on onAttach
        // having run first.
        mUiStateHandler = new UiStateHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) Log.v(TAG, "onActivityCreated");
        // This class builds the receiver but does not register it; intents reach
        // onLocalBroadcastReceive only once mReceiver is registered somewhere.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocalBroadcastReceive(context, intent);
            }
        };
    }

    /**
     * Does nothing by default; override it to handle intents delivered to mReceiver.
     */
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) Log.v(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) Log.v(TAG, "onResume");
        mUiStateHandler.onResumeFragments();
    }

    @Override
    public void onPauseBeforeSaveState() {};

    @Override
    public void onPause() {
        // The handler hears of the pause before the superclass runs its own pause work.
        mUiStateHandler.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The handler is notified before the superclass writes outState.
        mUiStateHandler.onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        mUiStateHandler.onDetachOrDestroy();
        super.onDetach();
    }

    boolean isViewInForeground() {
        // Returns false before onAttach, when no handler exists yet.
        return mUiStateHandler != null
                && mUiStateHandler.isViewInForeground();
    }

    @Override
    protected void setCustomStyle() {
        setStyle(STYLE_NORMAL, R.style.Theme_AppDialog);
    }

    public void showSoftKeyboard(final View v) {
        v.requestFocus();
        // Focus is requested at once, but the keyboard is shown 200 ms later from the view's
        // message queue. If the dialog has lost its activity by then, nothing is shown.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager keyboard = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    keyboard.showSoftInput(v, 0);
                    if (v instanceof EditText) {
                        EditText et = (EditText) v;
                        // Puts the cursor after the last character; for example, text "12.5" gets
                        // selection 4.
                        et.setSelection(et.getText().length());
                    }
                }
            }
        }, 200);
    }

    void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard only when the input method is currently serving this view.
            if (imm.isActive(v)) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    void showToast(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

}
