/*
 * Parks API requests until the token outcome is known. Callers add() them while no token exists;
 * onTokenReceived stamps each one with the token and passes it to a Volley RequestQueue, and
 * onTokenError fails each one with the error. Every method is synchronized on the instance, so
 * adds cannot interleave with a drain.
 */
package ru.ralrorel.api;

import android.util.Log;

import com.android.volley.RequestQueue;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

public class PendingRequestQueue {
	private static boolean DEBUG = false;
	public static void setDebug(boolean DEBUG) {
		PendingRequestQueue.DEBUG = DEBUG;
	}

	private static final String TAG = "PendingRequestQueue";

	private static Api.CrashListener sCrashListener;
	public static void setCrashListener(Api.CrashListener crashListener) {
		sCrashListener = crashListener;
	}

	private LinkedList<ApiRequest> mPendingRequests = new LinkedList<ApiRequest>();

	public synchronized void add(ApiRequest request) {
		if (DEBUG) {
			Log.v(TAG, String.format("add %s", request.getUrl()));
		}
		mPendingRequests.add(request);
	}

	/*
	 * Add all requests in mPendingRequests to a queue and clear the list.
	 */
	public synchronized void onTokenReceived(String token,
											 RequestQueue requestQueue) {
		Iterator<ApiRequest> it = mPendingRequests.iterator();
		while (it.hasNext()) {
			ApiRequest request = it.next();
			// Removing before dispatch drains the list, so each request goes to the queue once and
			// the list ends empty.
			it.remove();
			if (DEBUG) {
				Log.v(TAG, String.format("onTokenReceived addToQueue %s",
						request.getUrl()));
			}
			request.setToken(token);
			requestQueue.add(request);
		}
	}

	public synchronized void onTokenError(Throwable throwable) {
		Iterator<ApiRequest> it = mPendingRequests.iterator();
		while (it.hasNext()) {
			ApiRequest request = it.next();
			// The request is failed before removal, so it is notified even if the removal below
			// throws.
			request.handleError(throwable);
			String url = request.getUrl();
			if (DEBUG) {
				Log.v(TAG, String.format("onTokenError failed %s", url));
			}
			try {
				it.remove();
			} catch (ConcurrentModificationException e) {
				// On this exception the loop stops, and any later requests stay in the list.
				if (sCrashListener != null) {
					sCrashListener.onLogException(new Exception(String.format("onTokenError ConcurrentModificationException url=%s", url), throwable));
				}
				break;
			}
		}
	}
}
