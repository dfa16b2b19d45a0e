package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.DigestUtils;

/**
 * SQL and values for rows: selects with named parameters ":ColumnName" built from a row and a
 * criteria, the parameters from the row's values, a mapper back to rows, checksums and vids.
 * Enums are stored as their @JsonValue, or their name when they have none.
 */
public final class RowUtils {

    private static final char VID_SEPARATOR = '.';

    private RowUtils() {
    }

    public static String[] buildColumns(Class<? extends Row> rowClass, int... indexes) {
        return buildColumns(newRow(rowClass), indexes);
    }

    public static String[] buildColumns(Row row, int... indexes) {
        return Arrays.stream(indexes).mapToObj(i -> row.getColumnNames()[i]).toArray(String[]::new);
    }

    /**
     * A filter column holding a list gives "IN", a Condition its operator, null "IS NULL", any
     * other value "=". The statement ends with ";".
     */
    public static String createSelect(Row filterRow, DaoCriteria criteria) {
        List<String> out = new ArrayList<>();
        Arrays.stream(criteria.getMaxColumns()).forEach(c -> out.add("MAX(" + c + ") AS " + c));
        Arrays.stream(criteria.getCountColumns()).forEach(c -> out.add("COUNT(" + c + ")"));
        if (out.isEmpty()) {
            out.addAll(Arrays.asList(criteria.getOutColumns().length > 0 ? criteria.getOutColumns() : filterRow.getColumnNames()));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", out))
                .append(" FROM ").append(filterRow.getTableName());
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (String column : criteria.getFilterColumns()) {
            Object value = filterRow.getColumnValue(indexOf(filterRow, column));
            if (value instanceof Collection) {
                where.add(column + " IN (:" + column + ")");
            } else if (value instanceof Condition condition) {
                where.add(column + " " + condition.getOperator() + " :" + column);
            } else if (value == null) {
                where.add(column + " IS NULL");
            } else {
                where.add(column + " = :" + column);
            }
        }
        sql.append(where);
        if (criteria.getGroupColumns().length > 0) {
            sql.append(" GROUP BY ").append(String.join(", ", criteria.getGroupColumns()));
        }
        String[] order = criteria.getOrderColumns() != null ? criteria.getOrderColumns() : buildColumns(filterRow, 0);
        if (order.length > 0) {
            String direction = criteria.getOrder() == Ordering.DESC ? " DESC" : " ASC";
            sql.append(" ORDER BY ").append(Arrays.stream(order).map(c -> c + direction).collect(Collectors.joining(", ")));
        }
        return sql.append(paging(criteria)).append(';').toString();
    }

    /**
     * The OFFSET and FETCH clauses of the criteria's page, empty when it has none.
     */
    public static String paging(DaoCriteria criteria) {
        StringBuilder sql = new StringBuilder();
        if (criteria.getOffset() != null && criteria.getOffset() > 0) {
            sql.append(" OFFSET ").append(criteria.getOffset()).append(" ROWS");
        }
        if (criteria.getLimit() != null && criteria.getLimit() > 0) {
            sql.append(" FETCH NEXT ").append(criteria.getLimit()).append(" ROWS ONLY");
        }
        return sql.toString();
    }

    /**
     * Every column under its name: lists element by element, a Condition as its value, enums as
     * their stored form.
     */
    public static MapSqlParameterSource mapSqlParameters(Row row) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        String[] names = row.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            Object value = row.getColumnValue(i);
            if (value instanceof Collection<?> values) {
                params.addValue(names[i], values.stream().map(RowUtils::toDbValue).collect(Collectors.toList()));
            } else if (value instanceof Condition condition) {
                params.addValue(names[i], toDbValue(condition.getValue()));
            } else {
                params.addValue(names[i], toDbValue(value));
            }
        }
        return params;
    }

    /**
     * Maps each result column that the row knows by name (in any case) to a new row of that type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Row> RowMapper<T> createMapper(T emptyRow) {
        return (rs, rowNum) -> {
            T row = (T) emptyRow.newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                int index = indexOf(row, meta.getColumnLabel(c));
                if (index >= 0) {
                    row.setColumnValue(index, fromDbValue(rs.getObject(c), row.getClasses()[index]));
                }
            }
            return row;
        };
    }

    /**
     * An MD5 of the listed columns' values in the given order.
     */
    public static String checksum(Row row, int[] indexes) {
        String joined = Arrays.stream(indexes).mapToObj(i -> String.valueOf(toDbValue(row.getColumnValue(i))))
                .collect(Collectors.joining("\u0001"));
        return DigestUtils.md5DigestAsHex(joined.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether some row of the list equals the row on every listed column.
     */
    public static boolean contains(List<? extends Row> rows, Row row, int[] indexes) {
        return rows.stream().anyMatch(r -> Arrays.stream(indexes)
                .allMatch(i -> Objects.equals(r.getColumnValue(i), row.getColumnValue(i))));
    }

    public static String toVid(Row row) {
        return row.getColumnValue(0) + String.valueOf(VID_SEPARATOR) + row.getIdSuffix();
    }

    public static boolean isVid(String value) {
        int at = value == null ? -1 : value.lastIndexOf(VID_SEPARATOR);
        return at > 0 && at < value.length() - 1 && value.substring(at + 1).chars().allMatch(Character::isLetter);
    }

    /**
     * Throws unless the vid is one of the given row type.
     */
    public static void validVid(Class<? extends Row> rowClass, String vid) {
        if (!isVid(vid) || !vid.substring(vid.lastIndexOf(VID_SEPARATOR) + 1).equals(newRow(rowClass).getIdSuffix())) {
            throw CommonException.build("Invalid id \"%s\"", vid);
        }
    }

    /**
     * The plain id of a vid; anything else is returned as it is.
     */
    public static String getVidId(String vid) {
        return isVid(vid) ? vid.substring(0, vid.lastIndexOf(VID_SEPARATOR)) : vid;
    }

    public static Object toDbValue(Object value) {
        if (value instanceof Enum<?> constant) {
            AccessibleObject member = jsonValueMember(constant.getDeclaringClass());
            try {
                Object stored = member instanceof Field field ? field.get(constant)
                        : member instanceof Method method ? method.invoke(constant) : constant.name();
                return String.valueOf(stored);
            } catch (ReflectiveOperationException ex) {
                throw CommonException.build(ex);
            }
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromDbValue(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isEnum()) {
            String stored = value.toString().trim();
            return Arrays.stream(((Class<Enum>) type).getEnumConstants())
                    .filter(e -> toDbValue(e).equals(stored)).findFirst().orElse(null);
        }
        if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == Timestamp.class && value instanceof LocalDateTime local) {
            return Timestamp.valueOf(local);
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    public static <T extends Row> T newRow(Class<T> rowClass) {
        try {
            return rowClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }

    private static int indexOf(Row row, String column) {
        String[] names = row.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    private static AccessibleObject jsonValueMember(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(JsonValue.class) && field.trySetAccessible()) {
                return field;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(JsonValue.class) && method.trySetAccessible()) {
                return method;
            }
        }
        return null;
    }
}
