/*
 * Direction of ORDER BY in generated selects; anything but DESC sorts ascending.
 */
package com.company.product.data;

public enum Ordering {
    ASC,
    DESC
}
