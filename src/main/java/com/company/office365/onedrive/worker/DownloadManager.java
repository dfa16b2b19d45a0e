/*
 * Queues drive items for download and hands them to a single background BulkProcess worker started
 * at construction. Callers add items with handle and then call waitComplete. That call raises the
 * shared finished flag, waits for the queue to drain and joins the worker, while clearQueues
 * discards items not yet taken. Each item is downloaded through OneDriveUtil.downloadFile with the
 * caller's GateCriteria, and each failure is either skipped or registered with the session.
 */
package com.company.office365.onedrive.worker;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.BulkProcess;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

public class DownloadManager {

    private final OneDriveSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Holds at most 1000 pending criteria and row pairs, shared between handle and the worker.
     */
    private final BlockingQueue<Pair<GateCriteria, DriveItemRow>> loaderQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Chunk sizes in bytes, from 10 MiB down to 1 KiB, passed unchanged to each download.
     */
    private static final long[] DOWNLOAD_CHUNK_SIZES =
            new long[]{10485760L, 8388608L, 6291456L, 4194304L, 2097152L, 1048576L, 1024L};
    private final Future<?> future;

    public DownloadManager(OneDriveSessionFactory<?, ?> source, PointRow pointRow) {
        this.sessionFactory = source;
        this.pointRow = pointRow;
        future = createHandler();
    }

    private Future<?> createHandler() {
        BulkProcess<Pair<GateCriteria, DriveItemRow>> bulkProcess =
                new BulkProcess<>(sessionFactory, loaderQueue, finished, 1,
                        Constants.MILLIS_IN_SECOND * 5L) {
                    @Override
                    protected void process(List<Pair<GateCriteria, DriveItemRow>> driveItems) {
                        for (Pair<GateCriteria, DriveItemRow> driveItem : driveItems) {
                            DriveItemRow driveItemRow = driveItem.getRight();
                            // A missing size is set to 0 on the row itself before the download
                            // uses it.
                            if(Objects.isNull(driveItemRow.getSize())) {
                                driveItemRow.setSize(0L);
                            }
                            GateCriteria gateCriteria = driveItem.getLeft();
                            try {
                                OneDriveUtil.downloadFile(DownloadManager.this.sessionFactory, driveItemRow, gateCriteria,
                                        DownloadManager.this.pointRow, DOWNLOAD_CHUNK_SIZES, null);
                            } catch (Throwable e) {
                                // Throwable is caught per item, so one failed download does not
                                // stop the rest of the batch. skipContent decides whether the
                                // failure is ignored or recorded as a session error.
                                if (OneDriveUtil.skipContent(DownloadManager.this.sessionFactory, e, gateCriteria.getUri(),
                                        driveItemRow)) {
                                    CommonException.ignore(e);
                                } else {
                                    DownloadManager.this.sessionFactory.registerError(e);
                                }
                            }
                        }
                    }
                };
        return SessionUtil.async(bulkProcess, "DILdr");
    }

    public void waitComplete() {
        finished.set(true);
        // The queue can be empty while the worker is still downloading its last batch, so the
        // future is awaited afterwards. Meanwhile the abort state is checked once a second.
        while (!loaderQueue.isEmpty()) {
            sessionFactory.isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
        ThreadUtils.waitCompleteFuture(future);
    }

    public void clearQueues() {
        loaderQueue.clear();
    }

    public void handle(GateCriteria gateCriteria, DriveItemRow driveItemRow) {
        QueueUtils.offer(Pair.of(gateCriteria, driveItemRow), loaderQueue);
    }
}
