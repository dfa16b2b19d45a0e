/*
 * Reads and saves PointAttributes rows; it has no script folder.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

public class PointAttributeDao extends AbstractDao<PointAttributeRow> {

    public PointAttributeDao() {
        super(null);
    }
}
