/*
 * Builds a debug text from an object's fields by reflection, walking from its class up the
 * superclass chain to Object.
 */
package com.company.product.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The object's class and its instance fields, the inherited ones included.
     */
    public static String asString(Object object) {
        // The text looks like "Name{a=1, b=null}"; a null object fails on getClass.
        StringJoiner joiner = new StringJoiner(", ", object.getClass().getSimpleName() + "{", "}");
        // Fields of the subclass come first, then those of each superclass; a name declared on two
        // levels appears twice.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields, and fields that cannot be opened, such as those of a module that
                // does not open its package, are skipped rather than failing.
                if (Modifier.isStatic(field.getModifiers()) || !field.trySetAccessible()) {
                    continue;
                }
                try {
                    joiner.add(field.getName() + "=" + field.get(object));
                } catch (IllegalAccessException ex) {
                    joiner.add(field.getName() + "=?");
                }
            }
        }
        return joiner.toString();
    }
}
