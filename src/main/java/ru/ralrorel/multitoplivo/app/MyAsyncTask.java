/*
 * AsyncTask base whose result is always an Integer status, matched against the TASK_ codes. It
 * also lets a subclass be run synchronously, outside the AsyncTask executor.
 */
package ru.ralrorel.multitoplivo.app;

import android.os.AsyncTask;

public abstract class MyAsyncTask <Params, Progress> extends AsyncTask<Params, Progress, Integer> {

	/**
	 * Status codes that doInBackground is expected to return as its Integer result.
	 */
	protected final int TASK_CANCELLED = -1;
	protected final int TASK_OK = 1;
	protected final int TASK_ERROR = 2;
	protected final int TASK_ERROR_NETWORK = 3;

	/**
	 * onPreExecute, doInBackground and onPostExecute all run on the calling thread, so
	 * onPostExecute does not reach the UI thread unless it is called from there. Progress
	 * publishing and cancellation still depend on the AsyncTask machinery.
	 */
	public void executeOnCurrentThread(Params... params) {
		// runs the whole task synchronously on the calling thread
		onPreExecute();
		onPostExecute(doInBackground(params));
	}
}
