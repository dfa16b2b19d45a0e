/*
 * Plugs drive storage into the shared copy workflow of its base class, which is given a
 * BackupHandler. For each request a target session factory is built with the application's drive
 * DAO factory. prepareCopyData collects drive rows and then drive item rows from a point. Each
 * collected row comes back through processRow, which saves it with the DAO for its type, and
 * processIncremental handles drive item blobs for incremental points.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.entry.AbstractEntry;
import com.company.core.handler.AbstractCopyHandler;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.handler.backup.BackupHandler;
import com.company.office365.onedrive.util.OneDriveBackupCopyUtil;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

public class CopyHandler extends AbstractCopyHandler<OneDriveSessionFactory<?, ?>> {
	
	public CopyHandler() {
		super(new BackupHandler());
	}
	
	@Override
	protected OneDriveSessionFactory<?, ?> createTargetSessionFactory(PrimaryProtocol.Request request) {
		// The second argument is passed as null, and the DAO factory is set right after from the
		// application bean so the DAO lookups in this class have a source.
		OneDriveSessionFactory<OneDriveDaoFactory, ?> sessionFactory = new OneDriveSessionFactory<>(request, null);
		sessionFactory.setDaoFactory(AbstractEntry.getBean(OneDriveDaoFactory.class));
		return sessionFactory;
	}
	
	@Override
	protected void prepareCopyData(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
		processRowForBackCopyDiscrete(sessionFactory.getDaoFactory().getDriveDao(), pointRow, DriveRow.class, sessionFactory);
		
		OneDriveBackupCopyUtil.processDriveItemRowRows(pointRow, sessionFactory, holders);
	}
	
	@Override
	protected void processRow(OneDriveSessionFactory<?, ?> sessionFactory, Row row) {
		if (row instanceof DriveRow) {
			sessionFactory.getDaoFactory().getDriveDao().save((DriveRow) row);
		} else if (row instanceof DriveItemRow) {
			sessionFactory.getDaoFactory().getDriveItemDao().save((DriveItemRow) row);
		} else if (row instanceof PointAttributeRow) {
			sessionFactory.getDaoFactory().getPointAttributeDao().save((PointAttributeRow) row);
		} else {
			// Only drive, drive item and point attribute rows can be copied; any other row type
			// fails the copy with its class name in the error.
			throw CommonException.unsupported(row.getClass().getName());
		}
	}
	
	@Override
	protected void processIncremental(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
		OneDriveBackupCopyUtil.processIncrementalDriveItemRowBlobs(pointRow, sessionFactory);
	}
	
}
