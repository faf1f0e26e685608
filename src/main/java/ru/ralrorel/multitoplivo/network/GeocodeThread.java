package ru.ralrorel.multitoplivo.network;

import ru.ralrorel.model.Venue;

public class GeocodeThread extends PipelineThread<Venue> {

    public GeocodeThread() {
    }
    
    @Override
    protected int DELAY_BETWEEN_TASKS() {
        // Each task waits 500 ms after it is queued, so a burst of requests collapses to the last
        // one.
        return 500;
    }
    
    // drop pending tasks so only the latest one is run
    @Override
    public synchronized void enqueueDownload(PipelineRunnable<Venue> task) {
        clearQueue();
        super.enqueueDownload(task);
    }
    
}
