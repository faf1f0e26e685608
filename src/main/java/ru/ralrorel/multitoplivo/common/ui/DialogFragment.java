/*
 * Base dialog fragment that sends the support library's dialog and view lifecycle hooks into
 * overridable methods (setCustomStyle, createDialog, createView, viewCreated), while the hook
 * entry points themselves stay final. A subclass that builds its own dialog can call
 * createDialogView. That method inflates the content once, marks it as created and runs
 * viewCreated itself. A later onCreateView call, while the fragment shows as a dialog, then
 * returns null, so the content is not built twice. The root view is kept so getView(id) can find
 * children, and mBaseCallback holds the parent fragment or activity for subclasses to cast to
 * their listener type.
 */
package ru.ralrorel.multitoplivo.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public abstract class DialogFragment extends android.support.v4.app.DialogFragment {

    private final String TAG = "DialogFragment";

    /**
     * Static, so enableDebugLogging switches verbose logging, and the rethrowing of reflection
     * failures in onDetach, for every instance at once.
     */
    private static boolean DEBUG = false;

    /**
     * Set only by createDialogView; once it is true, onCreateView returns no view while the
     * fragment shows as a dialog.
     */
    private boolean mIsViewCreated = false;

    private View mRootView;

    protected Object mBaseCallback;

    public static void enableDebugLogging(boolean enabled) {
        DEBUG = enabled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (DEBUG) Log.v(TAG, "onAttach");

        // A parent fragment takes precedence, so a dialog shown from a child fragment reports to
        // that fragment rather than to its activity.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mBaseCallback = parentFragment;
        } else {
            mBaseCallback = activity;
        }

    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        if (DEBUG) Log.v(TAG, "onCreateDialog");

        // The style is set before the dialog is built so that createDialog sees it; the default is
        // STYLE_NORMAL with theme 0, which picks no explicit theme.
        setCustomStyle();

        return createDialog(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final boolean showsDialog = getShowsDialog();

        if (DEBUG) Log.v(TAG, String.format("onCreateView showsDialog=%b mIsViewCreated=%b", showsDialog, mIsViewCreated));

        // With showsDialog true and the content already built by createDialogView, returning null
        // stops a second copy of the view being placed into the dialog.
        if (showsDialog && mIsViewCreated) {
            return null;
        } else {
            mRootView = createView(inflater, container, savedInstanceState);
            return mRootView;
        }
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated(view, savedInstanceState);
    }

    protected void setCustomStyle() {
        if (DEBUG) Log.v(TAG, "setCustomStyle");
        setStyle(STYLE_NORMAL, 0);
    }

    protected Dialog createDialog(Bundle savedInstanceState) {
        if (DEBUG) Log.v(TAG, "createDialog");
        return super.onCreateDialog(savedInstanceState);
    }

    protected final View createDialogView(Bundle savedInstanceState) {

        if (DEBUG) Log.v(TAG, "createDialogView");

        mIsViewCreated = true;
        // There is no container here, so the view is inflated with a null parent from the
        // activity's inflater; the fragment must be attached so that getActivity is non-null.
        mRootView = createView(LayoutInflater.from(getActivity()), null, savedInstanceState);
        viewCreated(mRootView, savedInstanceState);
        return mRootView;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's private child fragment manager via reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Outside debug mode, a missing field or refused access is ignored and detach
            // completes normally.
            if (DEBUG) throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            if (DEBUG) throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public final <E extends View> E getView(int id) {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException at the
        // call site; mRootView is null until a view has been created.
        return (E) mRootView.findViewById(id);
    }

}
