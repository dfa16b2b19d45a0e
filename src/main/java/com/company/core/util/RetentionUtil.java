package com.company.core.util;

import com.company.core.BlobCleanup;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Merging a deleted point's rows into the next point of its chain.
 */
public final class RetentionUtil {

    /**
     * A class-wide registry shared by all sessions. The copy-on-write lists let registration run
     * while a cleanup reads them.
     */
    private static final Map<Class<? extends Row>, List<Reference>> REFERENCES = new ConcurrentHashMap<>();

    /**
     * A column of a row class that holds the id of a row of another (or the same) class.
     */
    private record Reference(Class<? extends Row> rowClass, int index) {
    }

    private RetentionUtil() {
    }

    /**
     * Records that the column of rowClass holds ids of rows of targetClass, so that the rows
     * pointing at a version that cleanupDuplicatedRows drops are made to point at the kept one.
     */
    public static void registerReference(Class<? extends Row> targetClass, Class<? extends Row> rowClass, int index) {
        // Registering a pair twice adds it twice. The repeated update then matches no rows.
        REFERENCES.computeIfAbsent(targetClass, key -> new CopyOnWriteArrayList<>()).add(new Reference(rowClass, index));
    }

    /**
     * Moves every row of the class from one point to the other; pointIndex is the point column.
     */
    public static void moveItems(SessionFactory<?, ?> sessionFactory, PointRow fromPointRow, PointRow toPointRow,
                                 Class<? extends Row> rowClass, int idIndex, int pointIndex) {
        Row row = RowUtils.newRow(rowClass);
        sessionFactory.getDaoFactory().getSystemDao().ensureTable(row);
        // Every row of the table at fromPointRow moves, whatever object it belongs to.
        String point = row.getColumnNames()[pointIndex];
        sessionFactory.getDaoFactory().getSystemDao().update("UPDATE " + row.getTableName() + " SET " + point
                + " = :ToPoint WHERE " + point + " = :FromPoint", new MapSqlParameterSource("ToPoint", toPointRow.getId())
                .addValue("FromPoint", fromPointRow.getId()));
    }

    /**
     * Keeps, per external id, only the newest row (highest id) of the point; when the point
     * becomes the first of its chain, DELETE rows go too, as nothing before them is left. The
     * blobs of removed rows are deleted, and the registered references to a removed older version
     * are moved to the kept one.
     */
    public static <T extends Row> void cleanupDuplicatedRows(SessionFactory<?, ?> sessionFactory, PointRow toPointRow, Dao<T> dao,
                                                             Class<T> rowClass, int idIndex, int pointIndex, int statusIndex) {
        T filter = RowUtils.newRow(rowClass);
        filter.setColumnValue(pointIndex, toPointRow.getId());
        // The class must list IndexDefinition.EXTERNAL_ID among its common indexes; its position
        // in that list is used as the column index.
        int externalIndex = Arrays.asList(filter.getCommonIndexes()).indexOf(IndexDefinition.EXTERNAL_ID);
        Map<Object, List<T>> versions = dao.getRows(filter, DaoCriteria.newBuilder()).stream()
                .collect(Collectors.groupingBy(row -> row.getColumnValue(externalIndex)));
        // Must run before the child's parent is replaced. At that point toPointRow's parent is
        // still the deleted point, and whether that point has a parent decides if the child
        // becomes first.
        PointRow merged = toPointRow.getParentId() == null ? null
                : sessionFactory.getDaoFactory().getPointDao().get(toPointRow.getParentId());
        boolean first = merged == null || merged.getParentId() == null;
        List<T> removed = new ArrayList<>();
        Map<Object, Object> kept = new HashMap<>();
        for (List<T> rows : versions.values()) {
            // Ids compare as strings, so "10" sorts before "9"; the newest is the greatest in
            // string order.
            rows.sort(Comparator.comparing(row -> (String) row.getColumnValue(idIndex)));
            T newest = rows.removeLast();
            removed.addAll(rows);
            // Each dropped version id maps to the kept id, for the reference updates below.
            rows.forEach(row -> kept.put(row.getColumnValue(idIndex), newest.getColumnValue(idIndex)));
            // A DELETE row is dropped only at the head of a chain, where no earlier version is
            // left for it to delete.
            if (first && Objects.equals(newest.getColumnValue(statusIndex), Status.DELETE)) {
                removed.add(newest);
            }
        }
        for (Reference reference : REFERENCES.getOrDefault(rowClass, List.of())) {
            Row row = RowUtils.newRow(reference.rowClass());
            sessionFactory.getDaoFactory().getSystemDao().ensureTable(row);
            String column = row.getColumnNames()[reference.index()];
            // Issues one UPDATE per dropped version and per registered reference.
            kept.forEach((from, to) -> sessionFactory.getDaoFactory().getSystemDao().update("UPDATE " + row.getTableName()
                    + " SET " + column + " = :To WHERE " + column + " = :From", new MapSqlParameterSource("To", to).addValue("From", from)));
        }
        // References are moved before the rows they pointed at are deleted.
        deleteRows(sessionFactory, removed, idIndex);
    }

    /**
     * Deletes the rows and the blobs they own.
     */
    public static void deleteRows(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows, int idIndex) {
        // Returns early because getFirst would throw on an empty list.
        if (rows.isEmpty()) {
            return;
        }
        Row first = rows.getFirst();
        // The handler is chosen by the first row's class, so every row must be of that one class
        // and table.
        BlobCleanup.Handler handler = BlobCleanup.getHandlers().get(first.getClass());
        if (handler != null) {
            rows.forEach(row -> sessionFactory.getDaoFactory().getFileDao()
                    .getBlobFile(String.valueOf(row.getColumnValue(handler.idIndex())), handler.prefix()).delete());
        }
        String id = first.getColumnNames()[idIndex];
        // All ids go into one IN list in a single statement.
        sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + first.getTableName() + " WHERE " + id + " IN (:Ids)",
                new MapSqlParameterSource("Ids", rows.stream().map(row -> row.getColumnValue(idIndex)).toList()));
    }
}
