/*
 * Base for support-library fragments that adds lifecycle logging, broadcast receiver management,
 * foreground-state tracking and view helpers. The UiStateHandler is created on attach and is told
 * of resume, pause, state save and detach. The BroadcastHelper is created in onCreate with the
 * activity and takes filters through the registerReceiverOn* methods. It is told of pause and
 * destroy and delivers intents back through onBroadcastReceive. Subclasses override
 * afterViewMeasured to act once the new view has been laid out.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

import ru.ralrorel.multitoplivo.common.app.BroadcastHelper;
import ru.ralrorel.multitoplivo.common.ui.UiStateHandler;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class BaseFragment extends BaseFragmentImpl implements BroadcastHelper.Callback,
        UiStateHandler.Listener {

    /**
     * Resolves to the concrete subclass's name, so log lines identify the actual fragment.
     */
    protected final String TAG = getClass().getSimpleName();
    protected static final boolean DEBUG = LogUtils.DEBUG;
    /**
     * A separate switch for the lifecycle log lines, set equal to DEBUG.
     */
    private final boolean DEBUG_LIFECYCLE = DEBUG;

    private BroadcastHelper mBroadcastHelper;

    private UiStateHandler mUiStateHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUiStateHandler = new UiStateHandler(this);
    }

    @Override
    public void onDetach() {
        // The handler is notified before the superclass detaches the fragment.
        mUiStateHandler.onDetachOrDestroy();
        super.onDetach();
        // clear the support library's child fragment manager via reflection
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            // Debug builds throw if the field is missing or inaccessible; other builds ignore the
            // failure and carry on.
            if (DEBUG) throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            if (DEBUG) throw new RuntimeException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mUiStateHandler.onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG_LIFECYCLE) Log.v(TAG, String.format("onCreate savedInstanceState=%b", savedInstanceState != null));

        // Needs getActivity(), which is available here because onAttach has already run; the
        // registerReceiverOn* methods depend on this helper existing.
        mBroadcastHelper = new BroadcastHelper(getActivity(), this);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onViewCreated");

        if (view != null) {
            // The listener fires just before the new view's first frame is drawn, after
            // measurement and layout.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // It removes itself on the first call, so afterViewMeasured runs once per
                    // created view; returning true lets that frame draw.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    afterViewMeasured();
                    return true;
                }
            });
        }
    }

    /**
     * Empty hook; when it runs, the view's width and height are already known.
     */
    protected void afterViewMeasured() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG_LIFECYCLE) Log.v(TAG, String.format("onActivityCreated savedInstanceState=%b", savedInstanceState != null));

    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onStart");

    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onResume");
        mUiStateHandler.onResumeFragments();

    }

    @Override
    public void onPause() {
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onPause");
        // Pause order is broadcast helper first, then the UI handler, then the superclass.
        mBroadcastHelper.onPause();
        mUiStateHandler.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (DEBUG_LIFECYCLE) Log.v(TAG, "onDestroy");
        // The helper lives from onCreate to onDestroy.
        mBroadcastHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Each register method passes the filter to the matching helper method; call these only after
     * onCreate, because the helper is null before then.
     */
    protected void registerReceiverOnCreate(IntentFilter intentFilter) {
        mBroadcastHelper.addReceiverOnCreate(intentFilter);
    }

    protected void registerReceiverOnStart(IntentFilter intentFilter) {
        mBroadcastHelper.addReceiverOnStart(intentFilter);
    }

    protected void registerReceiverOnResume(IntentFilter intentFilter) {
        mBroadcastHelper.addReceiverOnResume(intentFilter);
    }

    @Override
    public void onPauseBeforeSaveState() {
    };

    /**
     * Does nothing by default; override it to react to intents from receivers registered through
     * the methods above.
     */
    @Override
    public void onBroadcastReceive(String action, Intent intent) {

    }

    protected void showSoftKeyboard(final View v) {
        v.requestFocus();
        // The keyboard is shown 200 ms after focus is requested, and is skipped if the fragment
        // has no activity by then.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager keyboard = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    keyboard.showSoftInput(v, 0);
                    if (v instanceof EditText) {
                        EditText et = (EditText) v;
                        // Moves the cursor to the end of the text; for example, a length of 4
                        // gives selection 4.
                        et.setSelection(et.getText().length());
                    }
                }
            }
        }, 200);
    }

    protected void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard only when the input method is active for this view, using that
            // view's window token.
            if (imm.isActive(v)) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * The type is inferred from the call site, so an assignment to a typed field needs no cast.
     * The root view must already exist, and the result is null for an id that is not in the
     * layout.
     */
    @SuppressWarnings("unchecked")
    public final <E extends View> E getView(int id) {
        try {
            return (E) getView().findViewById(id);
        } catch (ClassCastException ex) {
            Log.e(TAG, "Could not cast View to concrete class.", ex);
            throw ex;
        }
    }

    public boolean isViewInForeground() {
        // Stays false until onAttach has created the handler.
        return mUiStateHandler != null
                && mUiStateHandler.isViewInForeground();
    }

}
