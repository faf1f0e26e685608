/*
 * Asks the location manager for venues matching a query and keeps them as a list for getResults.
 * Any failure leaves an empty list, and the result code is RESULT_OK either way.
 */
package ru.ralrorel.multitoplivo.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;

public class SearchTask implements PipelineRunnable<Venue> {

    private static final String TAG = SearchTask.class.getSimpleName();
    private String searchQuery;
    private List<Venue> results;

    public SearchTask(String searchQuery) {
        this.searchQuery = searchQuery;
    }
    
    @Override
    public void run() {
        try {
            if (DEBUG) Log.d(TAG, "SearchTask run");
            
            MtLocationManager lm = MtLocationManager.getInstance();
            results = lm.find(searchQuery); 
        } catch (Throwable t) {
            if (DEBUG) t.printStackTrace();
            results = new ArrayList<Venue>();
        }
    }

    @Override
    public Venue getResult() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public List<Venue> getResults() {
        // Null until run has finished.
        return results;
    }
    
    @Override
    public int getResultCode() {
        return PipelineRunnable.RESULT_OK;
    }

    @Override
    public int getContentId() {
        // Every search shares id 0, so clearQueue(0) drops all pending searches at once.
        return 0;
    }

}
