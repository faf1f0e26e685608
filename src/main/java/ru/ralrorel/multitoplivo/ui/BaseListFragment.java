/*
 * Gives list fragments the same foreground-state tracking as the other base fragments. A
 * UiStateHandler is created on attach and is told of resume, pause, state save and detach.
 * isViewInForeground asks it for the current state and returns false before attach.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.common.ui.UiStateHandler;

public class BaseListFragment extends ListFragment implements
        UiStateHandler.Listener {

    protected String TAG = getClass().getSimpleName();

    protected boolean DEBUG = MultiToplivo.SHOW_LOGS;

    private UiStateHandler mUiStateHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUiStateHandler = new UiStateHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mUiStateHandler.onResumeFragments();
    }

    @Override
    public void onPauseBeforeSaveState() {};

    @Override
    public void onPause() {
        // The handler hears of the pause before the superclass pauses.
        mUiStateHandler.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mUiStateHandler.onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        mUiStateHandler.onDetachOrDestroy();
        super.onDetach();
    }

    protected boolean isViewInForeground() {
        return mUiStateHandler != null
                && mUiStateHandler.isViewInForeground();
    }


}
