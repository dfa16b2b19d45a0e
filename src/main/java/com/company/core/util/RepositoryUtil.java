package com.company.core.util;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.SessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;

import java.util.List;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /**
     * The repository named in the request, not the target repository.
     */
    public static String getRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        return ProtobufUtil.getRepository(sessionFactory);
    }

    /**
     * The point of the request's source recovery point; one the repository does not hold is an
     * error.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        // The point is looked up only by the id the request carries.
        String id = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
        PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(id);
        if (pointRow == null) {
            throw CommonException.build("Recovery point \"%s\" not found", id);
        }
        return pointRow;
    }

    /**
     * A new attribute row of the point; the caller saves it.
     */
    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             AttributeCode code, long value) {
        PointAttributeRow row = new PointAttributeRow();
        // Only the id, point, code and value are set; the other columns keep their defaults.
        row.generateId(sessionFactory);
        row.setPointId(pointRow.getId());
        row.setCode(code);
        row.setValue(value);
        return row;
    }

    /**
     * Fills the DAO's temporary last-savepoint set with the newest rows of the chain before the
     * point.
     */
    public static void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Dao<?> dao) {
        dao.prepareTempLastSavepoint(pointRow);
    }

    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows, PointRow pointRow,
                                           BlobPrefix prefix) {
        // The file DAO derives one blob file name per row, and all of them are prepared for one
        // point and prefix in a single call.
        sessionFactory.getDaoFactory().getFileDao().prepareFiles(
                rows.stream().map(sessionFactory.getDaoFactory().getFileDao()::getBlobFileName).toList(), pointRow, prefix);
    }

    /**
     * Deletes the prepared copies of the rows' blobs; the stored blobs stay.
     */
    public static void deletedPreparedBlobs(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows, BlobPrefix prefix) {
        // Use the same prefix as prepareBlobsForRows, or the prepared copies remain.
        rows.forEach(row -> sessionFactory.getDaoFactory().getFileDao()
                .deletePrepared(sessionFactory.getDaoFactory().getFileDao().getBlobFileName(row), prefix));
    }
}
