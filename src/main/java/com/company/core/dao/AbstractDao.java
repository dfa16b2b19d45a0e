/*
 * Shared DAO logic for one Row type. The row class comes from the type argument the subclass
 * binds, filters are built from the set columns of a sample row, and SQL runs through the
 * session's SystemDao. DaoFactory must call setSessionFactory before any query, because every
 * query reaches the repository through that session. A per-instance map of the newest rows before
 * a point backs the temporary last-savepoint methods: prepare fills it, lookups read it, deletes
 * shrink it, and getDeleted hands out what is left in batches.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.core.GenericTypeResolver;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The DAO of one row type on the session's repository; scripts are read from the folder format
 * given to the constructor.
 */
public abstract class AbstractDao<T extends Row> implements Dao<T> {

    /**
     * getDeleted returns at most this many rows per call. It removes none of them, so the set
     * shrinks only through deleteTempLastSavepoint.
     */
    private static final int DELETED_BATCH = 1000;

    private final String scriptPath;
    /**
     * Keyed by the value of column 0. The insertion order is kept, so getDeleted returns rows in
     * the order getRecursiveFull produced them.
     */
    private final Map<String, T> tempLastSavepoint = new LinkedHashMap<>();
    /**
     * Null until DaoFactory sets it through the package-private setter.
     */
    private SessionFactory<?, ?> sessionFactory;

    protected AbstractDao(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    protected String getScriptPath() {
        return scriptPath;
    }

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @SuppressWarnings("unchecked")
    protected T getEmptyRow() {
        // Resolves the T that the concrete subclass binds (for example ObjectRow for ObjectDao),
        // and RowUtils makes an empty instance of it.
        return RowUtils.newRow((Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractDao.class));
    }

    protected SystemDao getSystemDao() {
        return sessionFactory.getDaoFactory().getSystemDao();
    }

    @Override
    public T get(T filterRow) {
        // The limit of 1 goes into the SQL, so only one row is read. With no order columns, which
        // row that is depends on the database.
        List<T> rows = getRows(filterRow, DaoCriteria.newBuilder().setLimit(1));
        return rows.isEmpty() ? null : rows.getFirst();
    }

    @Override
    public List<T> getRows(T filterRow, DaoCriteria criteria) {
        // When the criteria names no filter columns, each non-null column of the sample row
        // becomes a filter column. For example, an ObjectRow with only ObjectId set filters on
        // ObjectId alone.
        String[] filter = criteria.getFilterColumns().length > 0 ? criteria.getFilterColumns()
                : RowUtils.buildColumns(filterRow, IntStream.range(0, filterRow.getColumnNames().length)
                        .filter(i -> filterRow.getColumnValue(i) != null).toArray());
        // A fresh builder copies the caller's criteria but uses the filter columns chosen above.
        // Offset and limit are copied only when they are set.
        DaoCriteria.Builder builder = DaoCriteria.newBuilder().setFilterColumns(filter)
                .setOutColumns(criteria.getOutColumns()).setOrderColumns(criteria.getOrderColumns())
                .setOrder(criteria.getOrder());
        if (criteria.getOffset() != null) {
            builder.setOffset(criteria.getOffset());
        }
        if (criteria.getLimit() != null) {
            builder.setLimit(criteria.getLimit());
        }
        // Parameter values always come from filterRow, so columns named by the criteria must also
        // hold their values on filterRow.
        return new ArrayList<>(getSystemDao().query(RowUtils.createSelect(filterRow, builder),
                RowUtils.mapSqlParameters(filterRow), RowUtils.createMapper(getEmptyRow())));
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, String paramName, Object value, DaoCriteria criteria) {
        MapSqlParameterSource params = new MapSqlParameterSource(paramName, value);
        // ":PointId" is bound to the point and all its ancestors, so a script can match rows of
        // any point in the chain. Building that list costs one query per ancestor in
        // PointDao.getAllParent.
        params.addValue("PointId", sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // The criteria's paging clause is appended directly after the loaded script text.
        String sql = SqlUtils.loadScript(getScriptPath(), scriptName) + RowUtils.paging(criteria);
        return new ArrayList<>(getSystemDao().query(sql, params, RowUtils.createMapper(getEmptyRow())));
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, String paramName, Object value) {
        return getRowList(scriptName, pointRow, paramName, value, EMPTY_CRITERIA);
    }

    @Override
    public T getFirstRow(String scriptName, PointRow pointRow, String paramName, Object value) {
        List<T> rows = getRowList(scriptName, pointRow, paramName, value);
        return rows.isEmpty() ? null : rows.getFirst();
    }

    /**
     * The newest id (max of column 0) per external id among the point's chain, then those rows.
     */
    @Override
    public List<T> getRecursiveFull(PointRow pointRow, DaoCriteria criteria) {
        T filter = getEmptyRow();
        // indexOf throws when the row type has no POINT_ID column, so only rows that carry one can
        // use this method.
        int pointIndex = indexOf(filter, IndexDefinition.POINT_ID);
        // The column holds a list of ids, so the filter matches any point in the chain.
        filter.setColumnValue(pointIndex, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Selects the maximum of column 0 per external id across the chain. When column 0 holds
        // zero-padded ids from SystemDao.nextId, the string maximum is the newest: two versions
        // "…0005" and "…0009" of one external id yield only "…0009".
        List<String> ids = getSystemDao().queryList(RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(filter, 0))
                        .setFilterColumns(RowUtils.buildColumns(filter, pointIndex))
                        .setGroupColumns(RowUtils.buildColumns(filter, indexOf(filter, IndexDefinition.EXTERNAL_ID)))
                        .setOrderColumns(RowUtils.buildColumns(filter))),
                RowUtils.mapSqlParameters(filter), String.class);
        // When the chain has no rows, a new mutable list is returned and the second query is
        // skipped.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        T row = getEmptyRow();
        // Column 0 set to the id list makes getRows fetch exactly those rows, with the caller's
        // criteria applied to them.
        row.setColumnValue(0, ids);
        return getRows(row, criteria);
    }

    @Override
    public void save(T row) {
        getSystemDao().save(Collections.singletonList(row));
    }

    @Override
    public void save(List<T> rows) {
        getSystemDao().save(rows);
    }

    @Override
    public void saveTotal(List<T> rows) {
        getSystemDao().save(rows);
    }

    @Override
    public void prepareTempLastSavepoint(PointRow pointRow) {
        // Cleared first so that rows from an earlier point never carry over. A point with no
        // parent leaves the set empty.
        tempLastSavepoint.clear();
        if (pointRow.getParentId() == null) {
            return;
        }
        // Starting from the parent gives the newest rows as of the previous point, leaving out
        // rows saved at this point.
        PointRow parent = new PointRow();
        parent.setId(pointRow.getParentId());
        // The key is column 0, the row id, so deleteTempLastSavepoint must be given row ids, not
        // external ids.
        getRecursiveFull(parent, EMPTY_CRITERIA).forEach(row -> tempLastSavepoint.put((String) row.getColumnValue(0), row));
    }

    @Override
    public List<T> getTempLastSavepoint(List<String> externalIds) {
        // Scans every held row and checks membership in a HashSet. Requested ids that are not held
        // are skipped without error.
        int externalIndex = indexOf(getEmptyRow(), IndexDefinition.EXTERNAL_ID);
        Set<String> wanted = new HashSet<>(externalIds);
        return tempLastSavepoint.values().stream()
                .filter(row -> wanted.contains((String) row.getColumnValue(externalIndex)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public void deleteTempLastSavepoint(List<String> ids) {
        ids.forEach(tempLastSavepoint::remove);
    }

    @Override
    public List<T> getDeleted() {
        // The returned rows are not removed; calling again without deleteTempLastSavepoint returns
        // the same batch.
        return tempLastSavepoint.values().stream().limit(DELETED_BATCH).collect(Collectors.toCollection(ArrayList::new));
    }

    static int indexOf(Row row, IndexDefinition definition) {
        // Finds the first column tagged with the definition. A missing tag gives -1, which
        // checkIndex turns into an IndexOutOfBoundsException.
        int index = Arrays.asList(row.getCommonIndexes()).indexOf(definition);
        return Objects.checkIndex(index, row.getColumnNames().length);
    }
}
