package com.company.product.row;

import com.company.product.util.RowUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * A row whose values sit in a fixed array addressed by the subclass's column indexes.
 */
public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    protected AbstractRow(Object[] values) {
        // The array is kept, not copied. Its length fixes the columns, and an index past it
        // throws.
        this.values = values;
    }

    /**
     * A value is a plain value, a List (filtered with IN) or a Condition.
     */
    @Override
    public void setColumnValue(int index, Object value) {
        values[index] = value;
    }

    @Override
    public Object getColumnValue(int index) {
        return values[index];
    }

    protected Object getGenericColumnValue(int index) {
        return values[index];
    }

    /**
     * Gives column 0 a new id.
     */
    public void generateId(IdGenerator idGenerator) {
        // Column 0 is the id column; toVid and the default select order read it too.
        setColumnValue(0, idGenerator.nextId());
    }

    @Override
    public String toVid() {
        return RowUtils.toVid(this);
    }

    @Override
    public abstract AbstractRow newInstance();

    @Override
    public boolean equals(Object o) {
        // Equal only for the same concrete class with equal values element by element. Arrays held
        // as values compare by identity.
        return o != null && o.getClass() == getClass() && Arrays.equals(values, ((AbstractRow) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), Arrays.hashCode(values));
    }

    @Override
    public String toString() {
        return getTableName() + Arrays.toString(values);
    }
}
