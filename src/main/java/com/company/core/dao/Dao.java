package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.List;

/**
 * Reads and saves the rows of one table in the session's repository.
 */
public interface Dao<T extends Row> {

    /**
     * One shared default, passed where the caller gives no criteria.
     */
    DaoCriteria EMPTY_CRITERIA = new DaoCriteria();

    /**
     * The first row that matches every set column of the filter, or null.
     */
    T get(T filterRow);

    /**
     * The rows that match the filter's set columns, or the criteria's filter columns when it
     * names some.
     */
    List<T> getRows(T filterRow, DaoCriteria criteria);

    /**
     * The rows of a script of this DAO, with the parameter and the point's chain bound as
     * ":PointId", paged by the criteria.
     */
    List<T> getRowList(String scriptName, PointRow pointRow, String paramName, Object value, DaoCriteria criteria);

    /**
     * The same as the five-argument form with EMPTY_CRITERIA.
     */
    List<T> getRowList(String scriptName, PointRow pointRow, String paramName, Object value);

    /**
     * The first row of that list, or null when it is empty.
     */
    T getFirstRow(String scriptName, PointRow pointRow, String paramName, Object value);

    /**
     * The newest row per external id across the point and its parents.
     */
    List<T> getRecursiveFull(PointRow pointRow, DaoCriteria criteria);

    void save(T row);

    void save(List<T> rows);

    void saveTotal(List<T> rows);

    /**
     * Fills the temporary last-savepoint set with the newest rows of the chain before the point.
     */
    void prepareTempLastSavepoint(PointRow pointRow);

    /**
     * The rows of the temporary set with these external ids.
     */
    List<T> getTempLastSavepoint(List<String> externalIds);

    /**
     * The ids are the rows' column 0 values; unknown ids are ignored.
     */
    void deleteTempLastSavepoint(List<String> ids);

    /**
     * A batch of the rows left in the temporary set, empty when none is left.
     */
    List<T> getDeleted();
}
