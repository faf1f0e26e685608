/*
 * Runs queued tasks one after another on its own Looper thread. enqueueDownload wraps each task so
 * that, once it has run or thrown, the completion counter rises and the current listener is called
 * on this thread. Each message's what is the task's content id, which clearQueue(what) and
 * hasPendingMsg match against. The handler exists only after run has prepared the looper, so the
 * queue methods need the thread started first.
 */
package ru.ralrorel.multitoplivo.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public abstract class PipelineThread<T> extends Thread {

    public interface PipelineListener<T> {
        void handleTaskComplete(PipelineRunnable<T> task);
    }
    
    protected final String TAG = getClass().getSimpleName();
    protected boolean IS_LOGGABLE = false;
    
    private PipelineListener<T> mListener;
    private Handler handler;
    private int totalQueued;
    private int totalCompleted;

    public PipelineThread() {}
    /**
     * Delay in ms counted from when each task is enqueued, not from the end of the previous task.
     */
    protected int DELAY_BETWEEN_TASKS() { return 0; }

    public void setListener(PipelineListener<T> listener) {
        if (IS_LOGGABLE) Log.v(TAG, "setListener");
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();

            handler = new Handler();

            // Process queued tasks until the looper is quit.
            Looper.loop();
        } catch (Throwable t) {
            // A task that throws ends Looper.loop and lands here, so the thread finishes and the
            // remaining queued tasks are not run.
            if (IS_LOGGABLE) Log.e(TAG, "PipelineThread", t);
        }
    }

    public synchronized void requestStop() {
        mListener = null;
        // Posted without delay, so it runs ahead of tasks whose delay has not elapsed, and
        // quitting the looper discards those.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    public synchronized void clearQueue() {
        if (IS_LOGGABLE) Log.v(TAG, "clearQueue");
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized void clearQueue(int what) {
        if (IS_LOGGABLE) Log.v(TAG, String.format("clearQueue what={%d}", what));
        handler.removeMessages(what);
    }
    public synchronized void enqueueDownload(final PipelineRunnable<T> task) {

        // Counted at enqueue, so a task removed by clearQueue stays in totalQueued but never
        // reaches totalCompleted.
        totalQueued++;

        if (IS_LOGGABLE) Log.d(TAG, "thread totalQueued " + totalQueued);

        // Wrap the task so its completion is counted and reported to the listener.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (PipelineThread.this) {
                        totalCompleted++;
                    }

                    // Called on the pipeline thread, and called even if the task threw. Read once,
                    // since requestStop may clear it from another thread.
                    PipelineListener<T> listener = mListener;
                    if (listener != null) listener.handleTaskComplete(task);
                }
            }
        };

        Message message = Message.obtain(handler, runnable);
        message.what = task.getContentId();
    	handler.sendMessageDelayed(message, DELAY_BETWEEN_TASKS());
    }

    public synchronized int getTotalQueued(){
        return totalQueued;
    }

    public synchronized int getTotalCompleted(){
        return totalCompleted;
    }
    
    public boolean hasPendingMsg(int contentId) {
        boolean has = handler.hasMessages(contentId);
        if (IS_LOGGABLE) Log.d(TAG, String.format("hasPendingMsg %b", has));
        return has;
    }
    
}
