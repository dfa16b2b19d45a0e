package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The counters of one logical step of a job: discovered, processed and saved items, and whether
 * the step has started and finished.
 */
public class DetailedInfo {

    private final JobConstants.EXECUTION_LOGICAL_STEP step;
    /**
     * Atomic counters and volatile flags let worker threads update a step while another thread
     * reads it for the status.
     */
    private final AtomicLong discoveredCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong savedCount = new AtomicLong();
    private volatile boolean started;
    private volatile boolean finished;

    public DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP step) {
        this.step = step;
    }

    public JobConstants.EXECUTION_LOGICAL_STEP getStep() {
        return step;
    }

    /**
     * The flags only go from false to true; nothing here resets them.
     */
    public void started() {
        started = true;
    }

    public void finished() {
        finished = true;
    }

    /**
     * Returns the live counter, so callers increment it in place.
     */
    public AtomicLong getDiscoveredCount() {
        return discoveredCount;
    }

    public AtomicLong getProcessedCount() {
        return processedCount;
    }

    public AtomicLong getSavedCount() {
        return savedCount;
    }
}
