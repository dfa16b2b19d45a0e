/*
 * Runs one backup as a fixed sequence of subclass hooks inside doHandle. createPoint saves the
 * object and the new point before any item is written, so both item passes write into the same
 * point. A second failure hands over to the delete handler through handleChild and then rethrows,
 * and the entry turns that into the status error. Attributes, detail logging and the status fill
 * run only after a pass succeeds.
 */
package com.company.core.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;

import java.sql.Timestamp;

/**
 * The backup flow: permission check, the item, its name and size, the object and a new point
 * (incremental on the object's newest point when the request asks for it and there is one),
 * the items, the point attributes, then the details into the status. A failed item pass is run
 * once more on the same point with the retrying count raised; when it fails again the delete
 * handler removes the unfinished point.
 */
public abstract class AbstractBackupHandler<R, S extends SessionFactory<?, ?>, T> extends AbstractHandler<R, S> {

    private final Handler<?, S> deleteHandler;

    protected AbstractBackupHandler(Handler<?, S> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);

    protected abstract T getBackupItem(S sessionFactory);

    protected abstract String getBackupName(S sessionFactory, T item);

    protected abstract String getPointName(S sessionFactory, T item);

    protected abstract Long getBackupSize(S sessionFactory, T item);

    protected abstract void backupItems(S sessionFactory, PointRow pointRow, T item);

    protected abstract void logBackupDetails(S sessionFactory, T item);

    /**
     * No-op by default; subclasses that keep point attributes override it.
     */
    protected void createPointAttributes(PointRow pointRow) {
    }

    /**
     * Reads each counter separately, so numbers still moving on other threads may not line up.
     */
    protected void logDetails(String label, DetailedInfo info) {
        getSessionFactory().info("{}: discovered {}, processed {}, saved {}", label, info.getDiscoveredCount().get(),
                info.getProcessedCount().get(), info.getSavedCount().get());
    }

    @Override
    protected R doHandle() {
        S sessionFactory = getSessionFactory();
        hasPermissions(sessionFactory);
        T item = getBackupItem(sessionFactory);
        String backupName = getBackupName(sessionFactory, item);
        Long backupSize = getBackupSize(sessionFactory, item);
        sessionFactory.info("Backup of \"{}\", {} bytes", backupName, backupSize);
        PointRow pointRow = createPoint(sessionFactory, backupName, getPointName(sessionFactory, item));
        try {
            backupItems(sessionFactory, pointRow, item);
        } catch (RuntimeException first) {
            sessionFactory.warn("Backup failed, retrying: {}", first.getMessage());
            // Counts the retry on the session before the second pass.
            sessionFactory.getRetryingCount().incrementAndGet();
            try {
                backupItems(sessionFactory, pointRow, item);
            } catch (RuntimeException second) {
                handleChild(deleteHandler);
                // The second failure is rethrown; the first one survives only in the warning
                // logged above.
                throw second;
            }
        }
        createPointAttributes(pointRow);
        logBackupDetails(sessionFactory, item);
        sessionFactory.fillBackupStatus();
        return null;
    }

    private PointRow createPoint(S sessionFactory, String backupName, String pointName) {
        ObjectRow object = new ObjectRow();
        // The object id is the director backup id, so repeated backups of one object reuse the
        // same object id and their points share it.
        object.setId(ProtobufUtil.getDirectorBackupId(sessionFactory));
        object.setName(backupName);
        sessionFactory.getDaoFactory().getObjectDao().save(object);
        // The newest point is looked up before the new one is saved, so a point never becomes its
        // own parent. If incremental is asked but the object has no point yet, parent is null and
        // the point is FULL.
        PointRow parent = ProtobufUtil.isIncremental(sessionFactory)
                ? sessionFactory.getDaoFactory().getPointDao().getNewest(object.getId()) : null;
        PointRow pointRow = new PointRow();
        pointRow.setId(ProtobufUtil.getDirectorSavepointId(sessionFactory));
        pointRow.setObjectId(object.getId());
        pointRow.setParentId(parent == null ? null : parent.getId());
        pointRow.setType(parent == null ? BackupType.FULL : BackupType.INCREMENTAL);
        pointRow.setName(pointName);
        pointRow.setCreated(new Timestamp(System.currentTimeMillis()));
        sessionFactory.getDaoFactory().getPointDao().save(pointRow);
        return pointRow;
    }
}
