package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class DriveDaoImpl extends AbstractDao<DriveRow> implements DriveDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/onedrive/script/drive/%s";

    public DriveDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<DriveRow> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        DriveRow driveFilter = new DriveRow();
        // The point id is filtered by every parent id of the point, so drives stored at ancestor
        // points are included.
        driveFilter.setColumnValue(DriveRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().
                getPointDao().getAllParentIds(pointRow.getId()));

        // latest id (max of the id) per external id, limited to the parent points
        List<String> driveIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(driveFilter,
                    DaoCriteria.newBuilder()
                            .setMaxColumns(RowUtils.buildColumns(DriveRow.class, DriveRow.ID_INDEX))
                            .setFilterColumns(RowUtils.buildColumns(DriveRow.class, DriveRow.POINT_ID_INDEX))
                            .setGroupColumns(RowUtils.buildColumns(DriveRow.class, DriveRow.EXTERNAL_ID_INDEX))
                            .setOrderColumns(RowUtils.buildColumns(DriveRow.class))),
                RowUtils.mapSqlParameters(driveFilter),
                String.class);

        // Stops here because an empty id list cannot be used as the filter for the second query.
        if (driveIds.isEmpty()) {
            return Collections.emptyList();
        }
        DriveRow driveRow = new DriveRow();
        // The id set to a list of ids, used as the filter for the final select.
        driveRow.setColumnValue(DriveRow.ID_INDEX, driveIds);

        return getRows(driveRow,daoCriteria);
    }

    @Override
    public Long size(String id, List<String> pointIds) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The size script receives the point ids under "points" and the drive id under "drive".
        params.addValue("points", pointIds);
        params.addValue("drive", id);

        return getSessionFactory().getDaoFactory().getSystemDao()
                .singleQuery(SqlUtils.loadScript(getScriptPath(), "size.sql"), params, long.class);
    }
}
