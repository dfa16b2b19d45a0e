/*
 * Reads Objects rows; get(String) filters on the id alone and returns the first match or null.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;

public class ObjectDao extends AbstractDao<ObjectRow> {

    public ObjectDao() {
        super(null);
    }

    public ObjectRow get(String objectId) {
        ObjectRow filter = new ObjectRow();
        filter.setId(objectId);
        return get(filter);
    }
}
