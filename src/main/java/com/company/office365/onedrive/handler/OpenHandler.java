/*
 * Builds the list of drives shown when a restore point is opened. getDriveRow reads all drive rows
 * of the source point recursively and drops those with delete status. It names each remaining row
 * after the point's object and converts it, and voidHandle places the result in the session
 * status.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;

public class OpenHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {
	
	public static JavaProtocol.Office365Info.OneDriveInfo.Builder getDriveRow(OneDriveSessionFactory<?, ?> sessionFactory) {
		PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
		JavaProtocol.Office365Info.OneDriveInfo.Builder builder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
		
		// A fresh row carrying only the point id is passed as the filter instead of the full
		// savepoint row.
		PointRow pointFilter = new PointRow();
		pointFilter.setId(pointRow.getId());
		
		List<DriveRow> driveRows = sessionFactory.getDaoFactory().getDriveDao()
				.getRecursiveFull(pointFilter, DriveDao.EMPTY_CRITERIA);
		driveRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
		
		ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(pointRow.getObjectId());
		
		for (DriveRow driveRow : driveRows) {
			// Every drive takes the object's name, overwriting the name the row held.
			driveRow.setName(objectRow.getName());
			builder.addDrive(OneDriveUtil.driveToProtobuf(driveRow));
		}
		
		return builder;
	}
	
	@Override
	protected void voidHandle() {
		JavaProtocol.Office365Info.OneDriveInfo.Builder resultBuilder = getDriveRow(getSessionFactory());
		
		getSessionFactory().getStatus()
				.setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
						.setOffice365(JavaProtocol.Office365Info.newBuilder().setOnedriveInfo(resultBuilder)));
	}
	
}
