/*
 * Runs SQL for one session on the H2 repository that RepositoryProvider keeps per folder, through
 * a template built on first use. Tables are created lazily from a row's names, JDBC types, primary
 * indexes and common indexes. A static set of "path|table" keys, shared by all instances, keeps
 * that DDL from repeating in the same repository. save writes rows with H2's MERGE … KEY, and
 * nextId draws from a sequence created in the same lazy way.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.sql.JDBCType;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.util.ClassUtils;

/**
 * Plain SQL with named parameters on the session's repository, the tables made from the rows'
 * metadata, saving rows, and the repository-wide id counter.
 */
public class SystemDao {

    /**
     * Static, so each table is created once per process and repository path, across all sessions.
     */
    private static final Set<String> CREATED_TABLES = ConcurrentHashMap.newKeySet();

    private final SessionFactory<?, ?> sessionFactory;
    /**
     * Made under the lock in template(), so the data source is looked up only when the first
     * statement runs.
     */
    private NamedParameterJdbcTemplate template;

    public SystemDao(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public DataSource getDataSource() {
        // Goes through the static Spring context, so the context must already be set.
        return ApplicationContextProvider.getBean(RepositoryProvider.class)
                .getDataSource(RepositoryUtil.getRepositoryPath(sessionFactory));
    }

    private synchronized NamedParameterJdbcTemplate template() {
        if (template == null) {
            template = new NamedParameterJdbcTemplate(getDataSource());
        }
        return template;
    }

    public <E> List<E> query(String sql, MapSqlParameterSource params, RowMapper<E> mapper) {
        return template().query(sql, params, mapper);
    }

    public <E> List<E> queryList(String sql, MapSqlParameterSource params, Class<E> type) {
        return template().queryForList(sql, params, type);
    }

    @SuppressWarnings("unchecked")
    public <E> E singleQuery(String sql, MapSqlParameterSource params, Class<E> type) {
        // Lets callers pass long.class. Spring's queryForObject expects exactly one result row.
        return (E) template().queryForObject(sql, params, ClassUtils.resolvePrimitiveIfNecessary(type));
    }

    public int update(String sql, MapSqlParameterSource params) {
        return template().update(sql, params);
    }

    /**
     * Inserts the rows, or replaces those whose primary key is stored already.
     */
    public void save(List<? extends Row> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // The first row decides the table, columns and key for the whole batch, so every row in
        // the list must be of the same type.
        Row first = rows.getFirst();
        ensureTable(first);
        String[] names = first.getColumnNames();
        // For ObjectRow this gives "MERGE INTO Objects (ObjectId, Name) KEY (ObjectId) VALUES
        // (:ObjectId, :Name)": a row whose key exists is updated, and any other row is inserted.
        String sql = "MERGE INTO " + first.getTableName() + " (" + String.join(", ", names) + ") KEY ("
                + Arrays.stream(first.getPrimaryIndexes()).mapToObj(i -> names[i]).collect(Collectors.joining(", "))
                + ") VALUES (" + Arrays.stream(names).map(n -> ":" + n).collect(Collectors.joining(", ")) + ")";
        template().batchUpdate(sql, rows.stream().map(RowUtils::mapSqlParameters).toArray(SqlParameterSource[]::new));
    }

    /**
     * Creates the row's table with its primary key and an index per common index, once per
     * repository. Only the primary key is enforced.
     */
    public void ensureTable(Row row) {
        // Pairs the repository path with the table name, as "<path>|Objects", so the same table in
        // another folder is still created there.
        String key = RepositoryUtil.getRepositoryPath(sessionFactory) + "|" + row.getTableName();
        if (CREATED_TABLES.contains(key)) {
            return;
        }
        String[] names = row.getColumnNames();
        JDBCType[] types = row.getColumnTypes();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(row.getTableName()).append(" (");
        for (int i = 0; i < names.length; i++) {
            // VARCHAR has no length and CHAR becomes CHAR(1). Other types use the JDBC type name,
            // such as BIGINT.
            sql.append(names[i]).append(' ').append(types[i] == JDBCType.VARCHAR ? "VARCHAR" : types[i] == JDBCType.CHAR ? "CHAR(1)" : types[i].getName()).append(", ");
        }
        // For PointAttributeRow the statement becomes "CREATE TABLE IF NOT EXISTS PointAttributes
        // (PointAttributeId VARCHAR, PointId VARCHAR, Code VARCHAR, AttributeValue BIGINT, PRIMARY
        // KEY (PointAttributeId))".
        sql.append("PRIMARY KEY (").append(Arrays.stream(row.getPrimaryIndexes()).mapToObj(i -> names[i])
                .collect(Collectors.joining(", "))).append("))");
        template().getJdbcTemplate().execute(sql.toString());
        IndexDefinition[] indexes = row.getCommonIndexes();
        for (int i = 0; i < indexes.length; i++) {
            // Null marks a column with no role. In the rows shown, the INTERNAL_ID column is also
            // the primary key, which is indexed already.
            if (indexes[i] != null && indexes[i] != IndexDefinition.INTERNAL_ID) {
                template().getJdbcTemplate().execute("CREATE INDEX IF NOT EXISTS " + row.getTableName() + "_" + names[i]
                        + " ON " + row.getTableName() + " (" + names[i] + ")");
            }
        }
        // Recorded only after every statement has succeeded, so a failed creation is tried again
        // on the next call.
        CREATED_TABLES.add(key);
    }

    /**
     * A new id from the repository's counter, zero-padded so that a newer id sorts after an
     * older one as a string.
     */
    public String nextId() {
        // "RowIds" stands in the table part of the key. The one sequence serves every table of the
        // repository.
        String key = RepositoryUtil.getRepositoryPath(sessionFactory) + "|RowIds";
        if (!CREATED_TABLES.contains(key)) {
            template().getJdbcTemplate().execute("CREATE SEQUENCE IF NOT EXISTS RowIds");
            CREATED_TABLES.add(key);
        }
        Long next = template().getJdbcTemplate().queryForObject("SELECT NEXT VALUE FOR RowIds", Long.class);
        // Pads to 19 digits, the width of Long.MAX_VALUE. For example, 42 becomes
        // "0000000000000000042", so string order matches numeric order for non-negative values.
        return String.format("%019d", next);
    }

    /**
     * The tables of the repository that have the column.
     */
    public List<String> getTablesWithColumn(String column) {
        // The column name is compared upper-cased on both sides, because H2 stores unquoted
        // identifiers in upper case. Only the PUBLIC schema is searched.
        return queryList("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(COLUMN_NAME) = UPPER(:Column)",
                new MapSqlParameterSource("Column", column), String.class);
    }
}
