/*
 * Copies one recovery point from the source repository to the target named in the request, with
 * the calling thread as producer and one consumer thread. doHandle saves the object and point into
 * the target and starts consume. It then runs prepareCopyData and queues the point attributes; the
 * finished flag and the wait in the finally block close the hand-off. processRow and the file
 * writes run only on the consumer, with the target session. For an incremental point, the work
 * after the hand-off runs on the source session with a pipe provider from the source file DAO to
 * the target one.
 */
package com.company.core.handler;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.pipe.PipeProvider;
import com.company.core.util.CopyHolder;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Backup copy of the request's source recovery point into the request's target repository: the
 * object and point, then every row with its blobs through the holders queue, which a consumer
 * drains into the target, and the point attributes. For an incremental point processIncremental
 * runs with the source session, whose pipe provider leads to the target.
 */
public abstract class AbstractCopyHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    /**
     * Bounded to 1000 holders, which caps how many rows and file lists wait in memory between
     * producer and consumer.
     */
    protected final BlockingQueue<CopyHolder> holders = new LinkedBlockingQueue<>(1000);
    protected final Handler<?, S> backupHandler;

    protected AbstractCopyHandler(Handler<?, S> backupHandler) {
        this.backupHandler = backupHandler;
    }

    protected abstract S createTargetSessionFactory(PrimaryProtocol.Request request);

    protected abstract void prepareCopyData(S sessionFactory, PointRow pointRow);

    protected abstract void processRow(S sessionFactory, Row row);

    protected abstract void processIncremental(S sessionFactory, PointRow pointRow);

    /**
     * Queues every row of the point, without files.
     */
    protected <T extends Row> void processRowForBackCopyDiscrete(Dao<T> dao, PointRow pointRow, Class<T> rowClass, S sessionFactory) {
        T filter = RowUtils.newRow(rowClass);
        // The filter's point-id column is found through its POINT_ID index definition; rowClass
        // must declare one, as indexOf gives -1 otherwise.
        filter.setColumnValue(Arrays.asList(filter.getCommonIndexes()).indexOf(IndexDefinition.POINT_ID), pointRow.getId());
        for (T row : dao.getRows(filter, DaoCriteria.newBuilder())) {
            // Throws when the thread is interrupted, stopping the queueing mid-point.
            sessionFactory.isAborted();
            QueueUtils.offer(new CopyHolder(row, List.of()), holders);
        }
    }

    @Override
    protected Void doHandle() {
        S source = getSessionFactory();
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(source);
        // The target request is the source request with only the repository replaced by the
        // target.
        S target = createTargetSessionFactory(source.getRequest().toBuilder()
                .setRepository(ProtobufUtil.getTargetRepository(source)).build());
        // The object row goes in before the point that refers to it.
        target.getDaoFactory().getObjectDao().save(source.getDaoFactory().getObjectDao().get(pointRow.getObjectId()));
        target.getDaoFactory().getPointDao().save(pointRow);

        AtomicBoolean finished = new AtomicBoolean(false);
        // The consumer starts before any row is queued, so the bounded queue is drained while it
        // fills.
        Future<?> consumer = SessionUtil.async(() -> consume(target, pointRow, finished), "CopyConsumer");
        try {
            prepareCopyData(source, pointRow);
            PointAttributeRow attributeFilter = new PointAttributeRow();
            attributeFilter.setPointId(pointRow.getId());
            for (PointAttributeRow attribute : source.getDaoFactory().getPointAttributeDao().getRows(attributeFilter, DaoCriteria.newBuilder())) {
                QueueUtils.offer(new CopyHolder(attribute, List.of()), holders);
            }
        } finally {
            // Set even when queueing fails, so the consumer can stop once the queue is empty and
            // the wait ends.
            finished.set(true);
            ThreadUtils.waitCompleteFuture(consumer);
        }
        // Runs only after the wait on the consumer, so the rows of this point are in the target
        // first.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            source.setPipeProvider(new PipeProvider(source.getDaoFactory().getFileDao(), target.getDaoFactory().getFileDao()));
            processIncremental(source, pointRow);
        }
        source.info("Recovery point \"{}\" copied", pointRow.getId());
        return null;
    }

    /**
     * Stores each holder's row and files in the target; after a failure it goes on draining, so
     * the producer never blocks, and throws the failure at the end.
     */
    private void consume(S target, PointRow pointRow, AtomicBoolean finished) {
        RuntimeException failure = null;
        while (true) {
            CopyHolder holder;
            try {
                // The 100 ms timeout lets the loop recheck the finished flag when the queue is
                // idle.
                holder = holders.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw CommonException.build(ex);
            }
            if (holder == null) {
                // Both checks are needed: finished can be set while holders are still queued, and
                // those are drained first.
                if (finished.get() && holders.isEmpty()) {
                    break;
                }
                continue;
            }
            // After a failure, holders are still taken but dropped.
            if (failure != null) {
                continue;
            }
            try {
                processRow(target, holder.row());
                for (Pair<File, BlobPrefix> file : holder.files()) {
                    // A missing file is skipped without error.
                    if (file.getLeft().exists()) {
                        try (InputStream is = Files.newInputStream(file.getLeft().toPath())) {
                            target.getDaoFactory().getFileDao().save(is, pointRow, holder.row(), file.getRight());
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // IOException is wrapped the same way as runtime failures; only the first failure
                // is kept.
                failure = CommonException.cast(ex);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
