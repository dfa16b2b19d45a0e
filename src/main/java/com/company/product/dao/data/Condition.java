package com.company.product.dao.data;

import java.io.Serializable;

/**
 * A column filter that excludes one value: the column matches when it differs from the value.
 */
public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private Condition(Object value) {
        this.value = value;
    }

    public static Condition create(Object value) {
        return new Condition(value);
    }

    public Object getValue() {
        return value;
    }

    public String getOperator() {
        // Always "<>", so in SQL a null column never matches, because NULL <> value is not true.
        return "<>";
    }
}
