package ru.ralrorel.multitoplivo.network;

import java.util.List;

import ru.ralrorel.multitoplivo.app.MultiToplivo;

/**
 * A unit of work run on a PipelineThread; its result getters are read after run() returns, usually
 * from the listener callback.
 */
public interface PipelineRunnable<T> extends Runnable {

    /**
     * Starting value until a task records an outcome.
     */
    int RESULT_UNKNOWN = -1;
    int RESULT_OK = 1;
    
     // common result codes
    int RESULT_ERROR_CONNECTION = 3;
    int RESULT_ERROR_PARSE = 4;
    
    boolean DEBUG = MultiToplivo.SHOW_LOGS;
    
    T getResult();
    List<T> getResults();
    int getResultCode();
    
    // used as the message "what" so pending tasks can be found or removed
    int getContentId();
    
}
