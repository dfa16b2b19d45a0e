/*
 * Static helpers that page through drive item rows of a backup point and poll the session's abort
 * state once per row. One method reads every row of the point in ascending id order, turns each
 * into a CopyHolder and offers it to a caller-supplied queue. It attaches the stored file only for
 * rows that are neither deleted nor containers. The other method walks rows found under the
 * point's parent points and reports the content of each file row that belongs to another point as
 * unchanged. Both methods return on the first empty page.
 */
package com.company.office365.onedrive.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.CopyHolder;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

public final class OneDriveBackupCopyUtil {

    /**
     * Page size for processDriveItemRowRows; each query reads at most this many rows.
     */
    private static final int rowLimit = 500;

    public static <S extends OneDriveSessionFactory<?, ?>> void processDriveItemRowRows(PointRow pointRow, S source,
                                                                                        BlockingQueue<CopyHolder> targetQueue) {
        // column indexes of DriveItemRow
        var criteria = DaoCriteria.newBuilder()
                                  .setOrderColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.ID_INDEX))
                                  .setOrder(Ordering.ASC).setOffset(0).setLimit(rowLimit);
        // Filter row whose point id restricts the query to rows of the given point.
        var filter = new DriveItemRow();
        filter.setPointId(pointRow.getId());
        do {
            var rows = source.getDaoFactory().getDriveItemDao().getRows(filter, criteria);
            // The offset moves by the limit before the page is handled. For example, 1200 rows
            // give pages at 0, 500 and 1000 holding 500, 500 and 200 rows, and then an empty page
            // at 1500 ends the loop.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (DriveItemRow row : rows) {
                source.isAborted();
                List<Pair<File, BlobPrefix>> fileToBlobPrefixes = new ArrayList<>();
                // Deleted rows and containers still produce a CopyHolder, but with an empty file
                // list, so only the row itself is passed on.
                if(!Objects.equals(row.getStatus(), Status.DELETE) && !row.isContainer()) {
                    var pipeFiles =
                            source.getDaoFactory().getFileDao()
                                  .getFile(row, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                    fileToBlobPrefixes.add(Pair.of(pipeFiles, BlobPrefix.OFFICE365_DRIVE_ITEM));
                }
                QueueUtils.offer(new CopyHolder(row, fileToBlobPrefixes), targetQueue);
            }
            // A short page does not end the loop; only an empty page does, which costs one extra
            // query.
            if (rows.isEmpty()) {
                return;
            }
        } while (true);
    }

    public static <S extends OneDriveSessionFactory<?, ?>> void processIncrementalDriveItemRowBlobs(PointRow pointRow,
                                                                                                    S sessionFactory) {
        // column indexes of DriveItemRow
        DriveItemRow filter = new DriveItemRow();
        // Rows are filtered on the DELETE condition of the status.
        filter.setColumnValue(DriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        // The point id is matched against all parent point ids of this point, so rows from earlier
        // points are found.
        filter.setColumnValue(DriveItemRow.POINT_ID_INDEX,
                              sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Reads only the id, container, point id and external id columns, 1000 rows per page, with
        // no ordering set.
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                                                    .setOutColumns(RowUtils.buildColumns(DriveItemRow.class,
                                                                    DriveItemRow.ID_INDEX, DriveItemRow.CONTAINER_INDEX,
                                                                    DriveItemRow.POINT_ID_INDEX, DriveItemRow.EXTERNAL_ID_INDEX))
                                                    .setOffset(0).setLimit(1000);
        do {
            var rows = sessionFactory.getDaoFactory().getDriveItemDao().getRecursive(filter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (DriveItemRow row : rows) {
                sessionFactory.isAborted();
                // Skips rows marked deleted, rows that belong to this point and containers, so
                // only files found under other points are reported.
                if(Objects.equals(row.getStatus(), Status.DELETE)
                        || Objects.equals(row.getPointId(), pointRow.getId())
                        || row.isContainer()) {
                    continue;
                }
                // Reports the row's stored file under the drive item blob prefix as unchanged for
                // this point.
                sessionFactory.getPipeProvider().fileNotChanged(row, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
            }
            if (rows.isEmpty()) {
                return;
            }
        } while (true);
    }
}
