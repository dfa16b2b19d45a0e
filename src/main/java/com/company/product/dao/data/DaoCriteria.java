package com.company.product.dao.data;

import com.company.product.data.Ordering;

/**
 * What a generated select returns and how: aggregate, filter, group, order and out columns (column
 * names), the direction, and the page. Order columns left unset sort by the first column; an empty
 * set means no ORDER BY. A limit of null or 0 means no limit.
 */
public class DaoCriteria {

    protected String[] maxColumns = new String[0];
    protected String[] countColumns = new String[0];
    protected String[] filterColumns = new String[0];
    protected String[] groupColumns = new String[0];
    protected String[] outColumns = new String[0];
    /**
     * Left null on purpose: null sorts by the first column, while an empty array drops ORDER BY.
     * The other arrays default to empty.
     */
    protected String[] orderColumns;
    protected Ordering order = Ordering.ASC;
    protected Long offset;
    /**
     * Null until set. The builder takes a primitive, so once set a value can only go back to 0,
     * never to null.
     */
    protected Long limit;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String[] getMaxColumns() {
        return maxColumns;
    }

    public String[] getCountColumns() {
        return countColumns;
    }

    public String[] getFilterColumns() {
        return filterColumns;
    }

    public String[] getGroupColumns() {
        return groupColumns;
    }

    public String[] getOutColumns() {
        return outColumns;
    }

    public String[] getOrderColumns() {
        return orderColumns;
    }

    public Ordering getOrder() {
        return order;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getLimit() {
        return limit;
    }

    /**
     * Changes the criteria in place; every setter returns the same builder.
     */
    public static class Builder extends DaoCriteria {

        /**
         * Stores the array itself, not a copy, so later changes to it show in the criteria.
         */
        public Builder setMaxColumns(String[] columns) {
            maxColumns = columns;
            return this;
        }

        public Builder setCountColumns(String[] columns) {
            countColumns = columns;
            return this;
        }

        public Builder setFilterColumns(String[] columns) {
            filterColumns = columns;
            return this;
        }

        public Builder setGroupColumns(String[] columns) {
            groupColumns = columns;
            return this;
        }

        public Builder setOutColumns(String[] columns) {
            outColumns = columns;
            return this;
        }

        public Builder setOrderColumns(String[] columns) {
            orderColumns = columns;
            return this;
        }

        public Builder setOrder(Ordering ordering) {
            order = ordering;
            return this;
        }

        /**
         * A zero or negative offset adds no OFFSET clause when the select is built.
         */
        public Builder setOffset(long value) {
            offset = value;
            return this;
        }

        public Builder setLimit(long value) {
            limit = value;
            return this;
        }
    }
}
