/*
 * Tracks whether a screen is in the foreground and calls the listener's onPauseBeforeSaveState at
 * most once per foreground period. onResumeFragments sets the flag, and whichever of onPause or
 * onSaveInstanceState comes first calls the listener and clears the flag, so the second call does
 * nothing.
 */
package ru.ralrorel.multitoplivo.common.ui;

public class UiStateHandler {

    private Listener mListener;

    private boolean mViewInForeground;

    public interface Listener {
        void onPauseBeforeSaveState();
    }

    public UiStateHandler (Listener listener) {
        mListener = listener;
        mViewInForeground = false;
    }

    public void onResumeFragments() {
        mViewInForeground = true;
    }

    public void onPause() {
        if (mViewInForeground) {
            onPauseBeforeSaveState();
            mViewInForeground = false;
        }
    }
    
    public void onSaveInstanceState() {
        if (mViewInForeground) {
            onPauseBeforeSaveState();
            mViewInForeground = false;
        }
    }

    /**
     * Drops the listener reference so the handler no longer holds the screen; the foreground flag
     * is left unchanged.
     */
    public void onDetachOrDestroy() {
        mListener = null;
    }

    private void onPauseBeforeSaveState() {
        mListener.onPauseBeforeSaveState();
    }

    public boolean isViewInForeground() {
        return mViewInForeground;
    }
}
