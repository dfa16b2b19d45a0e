package com.company.office365.outlook.dao;

import com.company.core.dao.DaoFactory;

/**
 * The DAO factory of the Office 365 plug-ins.
 */
public class OutlookDaoFactory extends DaoFactory {
}
