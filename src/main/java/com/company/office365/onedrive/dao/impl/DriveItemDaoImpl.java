/*
 * Runs the drive-item queries that need custom SQL: counts and listings over an item tree, a name
 * search, a size total, and selects of the latest version per external id. The SQL comes either
 * from script files under the drive-item folder or is built by RowUtils, and it runs through the
 * system DAO reached from the session factory. The recursive listing and the count share one
 * private helper, which inlines into the main select a subquery that picks the maximum id per
 * external id.
 */
package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class DriveItemDaoImpl extends AbstractDao<DriveItemRow> implements DriveItemDao {

    private static final String PATH_SCRIPT_FOLDER =
            "com/company/office365/onedrive/script/drive-item/%s";

    public DriveItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(List<PointRow> pointRows, String driveItemId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ParentDriveItemId", driveItemId);
        params.addValue("PointId",
                pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));

        // The count-null script is loaded first and kept unless StringUtils.notEmpty holds for
        // driveItemId, in which case the parent-scoped count script replaces it. ParentDriveItemId
        // is bound in both cases.
        String query =
                SqlUtils.loadScript(getScriptPath(), "select-recursive-count-null.sql");

        if (StringUtils.notEmpty(driveItemId)) {
            query = SqlUtils.loadScript(getScriptPath(), "select-recursive-count.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(query, params, long.class);
    }

    @Override
    public List<DriveItemRow> search(DriveItemRow filterRow) {

        // The search spans the points returned by getAllParent for the filter row's point.
        List<PointRow> pointRows = getSessionFactory().getDaoFactory().getPointDao()
                .getAllParent(filterRow.getPointId());
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId",
                pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));
        params.addValue("DriveId", filterRow.getDriveId());
        params.addValue("ParentDriveItemId", filterRow.getParentId());
        // The name must be non-null, since it is lowercased here; the lowercase value is what the
        // scripts receive.
        params.addValue("Name", filterRow.getName().toLowerCase());
        // Limit is bound as 1000. Deleted rows are filtered out after the query, so if 1000 rows
        // come back and 3 of them are deleted, 997 are returned.
        params.addValue("Limit", 1000);

        String query = SqlUtils.loadScript(getScriptPath(), "search.sql");

        // When the parent id is empty, the search-full script is used instead of search.
        if (StringUtils.isEmpty(filterRow.getParentId())) {
            query = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(query, params, RowUtils.createMapper(getEmptyRow()))
                .stream().filter(row -> !Status.DELETE.equals(row.getStatus())).collect(Collectors.toList());
    }

    @Override
    public Long size(String id, List<String> pointIds) {
        // The size script receives the point ids as points and the item id as id, and yields one
        // long.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("points", pointIds);
        params.addValue("id", id);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SqlUtils.loadScript(getScriptPath(), "size.sql"),
                params, long.class);
    }

    /**
     * Modifies both arguments: the caller's row has its id replaced by an empty list, and the
     * caller's builder gets its filter columns, order column and descending order set.
     */
    @Override
    public List<DriveItemRow> getRecursive(DriveItemRow searchItemRow, DaoCriteria.Builder builder) {
        // Parameters are taken before the id is cleared, so they still carry the caller's id
        // value.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(searchItemRow);
        // The id is set to an empty list after capturing parameters, which changes the select
        // that is built from it.
        searchItemRow.setColumnValue(DriveItemRow.ID_INDEX, Collections.emptyList());
        // Filters on the id and the status and sorts newest first by the created time.
        String mainQuery = RowUtils.createSelect(searchItemRow,
                builder.setFilterColumns(
                        RowUtils.buildColumns(searchItemRow, DriveItemRow.ID_INDEX, DriveItemRow.STATUS_INDEX))
                        .setOrderColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.CREATED_INDEX))
                        .setOrder(Ordering.DESC));
        // Runs the main select with the latest-id subquery inlined, binding the parameters taken
        // from the row before it was modified.
        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(getRecursive(searchItemRow, mainQuery), params,
                        RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Works like getRecursive but returns a count. The caller's row also ends up with its id set
     * to an empty list.
     */
    @Override
    public long getRecursiveCount(DriveItemRow searchItemRow) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(searchItemRow);
        searchItemRow.setColumnValue(DriveItemRow.ID_INDEX, Collections.emptyList());
        // Counts the ids and filters on the id, the container flag and the status; parameters come
        // from the row before the id was cleared.
        String mainQuery = RowUtils.createSelect(searchItemRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(DriveItemRow.class))
                .setCountColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(searchItemRow, DriveItemRow.ID_INDEX,
                        DriveItemRow.CONTAINER_INDEX, DriveItemRow.STATUS_INDEX)));
        return getSessionFactory().getDaoFactory().getSystemDao()
                .singleQuery(getRecursive(searchItemRow, mainQuery), params, long.class);
    }

    /**
     * Builds the subquery of the latest id per external id, filtered by the point id, and inlines
     * it into the main query.
     */
    private String getRecursive(DriveItemRow searchItemRow, String mainQuery) {
        String secondQuery = RowUtils.createSelect(searchItemRow, DaoCriteria.newBuilder()
                .setFilterColumns(
                        RowUtils.buildColumns(searchItemRow, DriveItemRow.POINT_ID_INDEX))
                .setGroupColumns(
                        RowUtils.buildColumns(searchItemRow, DriveItemRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(searchItemRow, DriveItemRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(searchItemRow)));
        // drop the trailing character and inline the subquery in place of the :DriveItemId parameter
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // String.replace swaps every occurrence of :DriveItemId. If the main query has none, it is
        // returned unchanged and the subquery is dropped.
        return mainQuery.replace(":DriveItemId", secondQuery);
    }
}
