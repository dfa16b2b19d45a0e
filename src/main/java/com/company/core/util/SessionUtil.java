package com.company.core.util;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.product.api.plugin.features.job.JobConstants;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class SessionUtil {

    private SessionUtil() {
    }

    /**
     * One step whose counters are the sums of the given ones at this moment.
     */
    public static DetailedInfo mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        DetailedInfo merged = new DetailedInfo(step);
        for (DetailedInfo info : infos) {
            // Each counter is read once. The result is a snapshot that later changes to the inputs
            // do not reach, and no infos give zeros.
            merged.getDiscoveredCount().addAndGet(info.getDiscoveredCount().get());
            merged.getProcessedCount().addAndGet(info.getProcessedCount().get());
            merged.getSavedCount().addAndGet(info.getSavedCount().get());
        }
        return merged;
    }

    /**
     * Items of a synthetic backup are not counted one by one: all discovered ones count as saved.
     */
    public static void acquireItemsCount(DetailedInfo info) {
        // Overwrites the saved count; items discovered later are not counted as saved.
        info.getSavedCount().set(info.getDiscoveredCount().get());
    }

    /**
     * Runs the work on a new thread of that name.
     */
    public static Future<?> async(Runnable work, String threadName) {
        FutureTask<?> task = new FutureTask<>(work, null);
        Thread thread = new Thread(task, threadName);
        // A daemon thread does not keep the JVM alive. Exceptions from the work are held in the
        // Future and surface only on get.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * The client certificate of the request, empty when it uses a client secret.
     */
    public static byte[] getClientCertificate(SessionFactory<?, ?> sessionFactory) {
        return ProtobufUtil.getSource(sessionFactory).getClientCertificate().toByteArray();
    }
}
