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
        // Column 11 is filtered by every parent id of the point, so drives stored at ancestor
        // points are included.
        driveFilter.setColumnValue(11, getSessionFactory().getDaoFactory().
                getPointDao().getAllParentIds(pointRow.getId()));

        // latest id (max of column 0) per group of column 2, limited to the parent points
        List<String> driveIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(driveFilter,
                    DaoCriteria.newBuilder()
                            .setMaxColumns(RowUtils.buildColumns(DriveRow.class, 0))
                            .setFilterColumns(RowUtils.buildColumns(DriveRow.class, 11))
                            .setGroupColumns(RowUtils.buildColumns(DriveRow.class, 2))
                            .setOrderColumns(RowUtils.buildColumns(DriveRow.class))),
                RowUtils.mapSqlParameters(driveFilter),
                String.class);

        // Stops here because an empty id list cannot be used as the filter for the second query.
        if (driveIds.isEmpty()) {
            return Collections.emptyList();
        }
        DriveRow driveRow = new DriveRow();
        // Column 0 set to a list of ids, used as the filter for the final select.
        driveRow.setColumnValue(0, driveIds);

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
