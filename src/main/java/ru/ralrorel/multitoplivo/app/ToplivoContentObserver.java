/*
 * ContentObserver that passes content change notifications on to a plain listener until release()
 * detaches that listener.
 */
package ru.ralrorel.multitoplivo.app;

import android.database.ContentObserver;
import android.os.Handler;

public class ToplivoContentObserver extends ContentObserver {

	public interface ToplivoContentListener {
		void onChange();
	}

	private ToplivoContentListener callback;

	public ToplivoContentObserver(ToplivoContentListener callback) {
		// Handler() binds to the Looper of the constructing thread, so the observer must be
		// created on a thread with a Looper, and onChange is delivered there.
		super(new Handler());
		this.callback = callback;
	}

	/**
	 * After this, changes are still received but ignored.
	 */
	public void release() {
		callback = null;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		if (callback != null)
			callback.onChange();
	}
}
