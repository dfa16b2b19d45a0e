/*
 * Retention handler that, when rows leave a backup point, moves its drive item rows and drive rows
 * onto the target point. It then runs a duplicate cleanup on that target point. Both steps go
 * through the shared retention utility, keyed by each row type's id, point id and status column
 * indexes.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

import java.util.Objects;

public class DeleteBackupHandler<S extends OneDriveSessionFactory<?, ?>> extends AbstractDeleteBackupV2Handler<Void, S> {
	
	public DeleteBackupHandler() {
		this(null, null);
	}
	
	public DeleteBackupHandler(String directorBackupId, String directorSavePointId) {
		super(directorBackupId, directorSavePointId);
	}
	
	@Override
	protected void move(S sessionFactory, ObjectRow object, PointRow fromPointRow, PointRow toPointRow) {
		// With no target point there is nothing to move into, so the method returns without
		// touching any row.
		if (Objects.isNull(toPointRow)) {
			return;
		}
		
		// Drive items are moved and cleaned up before drives.
		processDriveItems(sessionFactory, fromPointRow, toPointRow);
		processDrives(sessionFactory, fromPointRow, toPointRow);
	}
	
	private void processDriveItems(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
		RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveItemRow.class,
				DriveItemRow.ID_INDEX, DriveItemRow.POINT_ID_INDEX);
		// Runs against the target point only, using the drive item DAO and the id, point id and
		// status column indexes to find rows repeated by the move.
		RetentionUtil.cleanupDuplicatedRows(
				sessionFactory,
				toPointRow,
				sessionFactory.getDaoFactory().getDriveItemDao(),
				DriveItemRow.class,
				DriveItemRow.ID_INDEX,
				DriveItemRow.POINT_ID_INDEX,
				DriveItemRow.STATUS_INDEX
		);
	}
	
	private void processDrives(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
		RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveRow.class,
				DriveRow.ID_INDEX, DriveRow.POINT_ID_INDEX);
		RetentionUtil.cleanupDuplicatedRows(
				sessionFactory,
				toPointRow,
				sessionFactory.getDaoFactory().getDriveDao(),
				DriveRow.class,
				DriveRow.ID_INDEX,
				DriveRow.POINT_ID_INDEX,
				DriveRow.STATUS_INDEX
		);
	}
	
}
