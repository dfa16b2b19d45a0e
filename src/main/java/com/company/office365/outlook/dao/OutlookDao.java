package com.company.office365.outlook.dao;

import com.company.core.dao.Dao;
import com.company.product.row.Row;

/**
 * The DAO of an Office 365 row type.
 */
public interface OutlookDao<T extends Row> extends Dao<T> {
}
