/*
 * Wraps LocalBroadcastManager so a screen can register broadcast filters at one of three lifecycle
 * stages and drop them at the matching reverse stage. Filters added at create are removed at
 * destroy, at start are removed at stop, and at resume are removed at pause. All three receivers
 * forward any intent that has an action to the one Callback given at construction. Intents without
 * an action are dropped.
 */
package ru.ralrorel.multitoplivo.common.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastHelper {

	private static final String TAG = "BroadcastHelper";

	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * A separate receiver per stage lets each stage be unregistered alone, while the others stay
	 * registered.
	 */
	private BroadcastReceiver mAfterCreateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (null != action) {
				broadcast(action, intent);
			}
		}
	};

	private BroadcastReceiver mAfterStartReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (null != action) {
				broadcast(action, intent);
			}
		};
	};

	private BroadcastReceiver mAfterResumeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (null != action) {
				broadcast(action, intent);
			}
		};
	};

	private Callback mCallback;

	public BroadcastHelper(Context context, Callback callback) {
		// The manager is process-wide, so broadcasts arrive from any sender in the app that uses
		// LocalBroadcastManager.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mCallback = callback;
	}

	/**
	 * Calling this again adds another filter to the same receiver, and onDestroy removes all of
	 * them at once.
	 */
	public void addReceiverOnCreate(IntentFilter filter) {
		mLocalBroadcastManager.registerReceiver(mAfterCreateReceiver, filter);
	}

	public void addReceiverOnStart(IntentFilter filter) {
		mLocalBroadcastManager.registerReceiver(mAfterStartReceiver, filter);
	}

	public void addReceiverOnResume(IntentFilter filter) {
		mLocalBroadcastManager.registerReceiver(mAfterResumeReceiver, filter);
	}

	/**
	 * Removes every filter added through addReceiverOnResume, so each resume must add its filters
	 * again.
	 */
	public void onPause() {
		mLocalBroadcastManager.unregisterReceiver(mAfterResumeReceiver);
	}

	public void onStop() {
		mLocalBroadcastManager.unregisterReceiver(mAfterStartReceiver);
	}

	public void onDestroy() {
		mLocalBroadcastManager.unregisterReceiver(mAfterCreateReceiver);
	}

	/**
	 * Delivery happens on the main thread, so the callback runs there.
	 */
	private void broadcast(String action, Intent intent) {
		mCallback.onBroadcastReceive(action, intent);
	}

	public interface Callback {
		public void onBroadcastReceive(String action, Intent intent);
	}
}
