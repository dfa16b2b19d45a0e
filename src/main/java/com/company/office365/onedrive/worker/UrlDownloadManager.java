/*
 * Downloads drive items from direct download URLs with a pool of background workers that all run
 * one shared BulkProcess over one bounded queue. The worker count defaults to 10 and can be
 * overridden by a Java argument read from the session. Callers enqueue items with handle and then
 * call waitComplete, which raises the finished flag, waits for the queue to drain and joins every
 * worker. Each download builds its own pre-authenticated GateCriteria from the item's URL and
 * passes the item's base path to OneDriveUtil.downloadFile.
 */
package com.company.office365.onedrive.worker;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.BulkProcess;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlDownloadManager {

    private final OneDriveSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private static final int DEFAULT_HANDLER_COUNT = 10;
    /**
     * Holds at most 50 pending items, shared by all workers.
     */
    private final BlockingQueue<DriveItemData> loaderQueue = new LinkedBlockingQueue<>(50);
    private static final String HANDLER_COUNT_ARG_NAME = "threadCountForBackupOneDrive";
    /**
     * Chunk sizes in bytes, largest first, from 64 MiB down to 1 KiB. The first two are larger
     * than any used by DownloadManager.
     */
    private static final long[] DOWNLOAD_CHUNK_SIZES =
            new long[]{67108864L, 33554432L, 10485760L, 8388608L, 6291456L,
                    4194304L, 2097152L, 1048576L, 1024L};
    /**
     * One future per worker, in creation order; waitComplete waits on all of them.
     */
    private final List<Future<?>> handlers;

    public UrlDownloadManager(OneDriveSessionFactory<?, ?> source, PointRow pointRow) {
        this.sessionFactory = source;
        this.pointRow = pointRow;
        handlers = createHandlers();
    }

    private List<Future<?>> createHandlers() {
        BulkProcess<DriveItemData> bulkProcess =
                new BulkProcess<>(sessionFactory, loaderQueue, finished, 1){
                    @Override
                    protected void process(List<DriveItemData> driveItems) {
                        for (DriveItemData driveItem : driveItems) {
                            DriveItemRow driveItemRow = driveItem.getDriveItemRow();
                            // A missing size is set to 0 on the row before downloading.
                            if(Objects.isNull(driveItemRow.getSize())) {
                                driveItemRow.setSize(0L);
                            }
                            String downloadUrl = driveItem.getDownloadUrl();
                            try {
                                // The criteria are built inside the try, so a failure while
                                // building them takes the same skip-or-register path as a failed
                                // download.
                                GateCriteria gateCriteria = GateCriteria.create(downloadUrl)
                                        .setHeader("Content-Type", "application/octet-stream")
                                        .setSessionFactory(UrlDownloadManager.this.sessionFactory).setPreAuthenticated(true);
                                OneDriveUtil.downloadFile(UrlDownloadManager.this.sessionFactory, driveItemRow, gateCriteria,
                                        UrlDownloadManager.this.pointRow, DOWNLOAD_CHUNK_SIZES, driveItem.getBasePath());
                            } catch (Throwable e) {
                                if (OneDriveUtil.skipContent(UrlDownloadManager.this.sessionFactory, e, downloadUrl,
                                        driveItemRow)) {
                                    CommonException.ignore(e);
                                } else {
                                    UrlDownloadManager.this.sessionFactory.registerError(e);
                                }
                            }
                        }
                    }
                };

        int handlerCount = DEFAULT_HANDLER_COUNT;
        // If the argument is present, its value replaces the default as is. A value of 0 or less
        // starts no workers, which leaves queued items undrained.
        if (ProtobufUtil.hasJavaArg(sessionFactory, HANDLER_COUNT_ARG_NAME)) {
            handlerCount = ProtobufUtil.getJavaIntArg(sessionFactory, HANDLER_COUNT_ARG_NAME);
        }
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < handlerCount; i++) {
            // The same BulkProcess instance is submitted each time. With the default count the
            // threads are named WebDILdr_0 through WebDILdr_9.
            futures.add(SessionUtil.async(bulkProcess, "WebDILdr" + '_' + i));
        }
        sessionFactory.info("UrlDownloadManager created with {} parallel download handlers", handlerCount);
        return futures;
    }

    /**
     * Shuts down in the same order as DownloadManager: the flag is raised first, then the queue is
     * polled each second while abort is checked, then every worker is awaited.
     */
    public void waitComplete() {
        finished.set(true);
        while (!loaderQueue.isEmpty()) {
            sessionFactory.isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
        ThreadUtils.waitCompleteFutures(handlers);
    }

    public void clearQueues() {
        loaderQueue.clear();
    }

    public void handle(String downloadUrl, String basePath, DriveItemRow driveItemRow) {
        QueueUtils.offer(new DriveItemData(downloadUrl, basePath, driveItemRow), loaderQueue);
    }

    /**
     * Immutable holder that pairs a row with the URL and base path it is downloaded with.
     */
    private static class DriveItemData {

        private final String downloadUrl;
        private final String basePath;
        private final DriveItemRow driveItemRow;

        public DriveItemData(String downloadUrl, String basePath, DriveItemRow driveItemRow) {
            this.downloadUrl = downloadUrl;
            this.basePath = basePath;
            this.driveItemRow = driveItemRow;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getBasePath() {
            return basePath;
        }

        public DriveItemRow getDriveItemRow() {
            return driveItemRow;
        }
    }
}
