package com.company.core.handler;

import com.company.core.BlobCleanup;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RetentionUtil;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Deletes a recovery point: its rows are merged into its child point (the point whose parent it
 * is) by move, the child takes over its parent, and the point, its attributes, the rows still at
 * it and their blobs are removed. Ids left null are taken from the request.
 */
public abstract class AbstractDeleteBackupV2Handler<R, S extends SessionFactory<?, ?>> extends AbstractHandler<R, S> {

    private static final String POINT_COLUMN = "PointId";

    private final String directorBackupId;
    private final String directorSavePointId;

    protected AbstractDeleteBackupV2Handler(String directorBackupId, String directorSavePointId) {
        this.directorBackupId = directorBackupId;
        this.directorSavePointId = directorSavePointId;
    }

    protected abstract void move(S sessionFactory, ObjectRow object, PointRow fromPointRow, PointRow toPointRow);

    @Override
    protected R doHandle() {
        S sessionFactory = getSessionFactory();
        // A non-null constructor id wins; otherwise the request's savepoint id is used.
        String pointId = Objects.requireNonNullElse(directorSavePointId, ProtobufUtil.getDirectorSavepointId(sessionFactory));
        PointRow point = sessionFactory.getDaoFactory().getPointDao().get(pointId);
        if (point == null) {
            throw CommonException.build("Recovery point \"%s\" not found", pointId);
        }
        ObjectRow object = sessionFactory.getDaoFactory().getObjectDao().get(
                Objects.requireNonNullElse(directorBackupId, point.getObjectId()));
        // Read before the transaction starts; null when the point is the newest of its chain, and
        // move then gets a null toPointRow.
        PointRow child = sessionFactory.getDaoFactory().getPointDao().getChild(pointId);
        // The move, the re-parenting and the removal share one transaction, so a failure in any
        // step leaves the chain as it was.
        TransactionalProvider.wrap(() -> {
            move(sessionFactory, object, point, child);
            if (child != null) {
                // The child takes over the parent to keep the chain linked. With no parent left,
                // the child heads the chain, so it must become a full backup.
                child.setParentId(point.getParentId());
                if (point.getParentId() == null) {
                    child.setType(BackupType.FULL);
                }
                sessionFactory.getDaoFactory().getPointDao().save(child);
            }
            // Runs after the move, so only the rows still at the point are removed.
            removePoint(sessionFactory, point);
        }, sessionFactory);
        sessionFactory.info("Recovery point \"{}\" deleted", pointId);
        return null;
    }

    /**
     * Removes the blobs of the rows still at the point, then its rows in every table with a
     * point column, the point itself among them.
     */
    private void removePoint(S sessionFactory, PointRow point) {
        // Blob-bearing classes go first because the plain DELETE below removes rows but not their
        // blobs.
        for (Map.Entry<Class<? extends Row>, BlobCleanup.Handler> entry : BlobCleanup.getHandlers().entrySet()) {
            Row empty = RowUtils.newRow(entry.getKey());
            sessionFactory.getDaoFactory().getSystemDao().ensureTable(empty);
            RetentionUtil.deleteRows(sessionFactory, sessionFactory.getDaoFactory().getSystemDao().query(
                    "SELECT * FROM " + empty.getTableName() + " WHERE " + POINT_COLUMN + " = :PointId",
                    new MapSqlParameterSource("PointId", point.getId()), RowUtils.createMapper(empty)), 0);
        }
        // This covers every table with a PointId column, including the point's own row.
        for (String table : sessionFactory.getDaoFactory().getSystemDao().getTablesWithColumn(POINT_COLUMN)) {
            sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + table + " WHERE " + POINT_COLUMN + " = :PointId",
                    new MapSqlParameterSource("PointId", point.getId()));
        }
    }
}
