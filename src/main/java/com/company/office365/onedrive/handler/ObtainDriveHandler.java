/*
 * Fetches one drive by id from the remote gate and turns it into a DriveRow. The request asks for
 * "drives/<id>" with its list expanded, and a missing drive raises a not-found error. On success
 * the drive and its list id are stored in the session cache. The drive is then converted, and its
 * total and used sizes are logged.
 */
package com.company.office365.onedrive.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ConverterUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

public class ObtainDriveHandler extends AbstractHandler<DriveRow, OneDriveSessionFactory<?, ?>> {
	
	private final String driveId;
	/**
	 * When false, the drive object is not cached under its class, but the drive id to list id
	 * entry is still cached.
	 */
	private final boolean putToSessionCache;
	
	public ObtainDriveHandler(String driveId) {
		this(driveId, true);
	}
	
	public ObtainDriveHandler(String driveId, boolean putToSessionCache) {
		this.driveId = driveId;
		this.putToSessionCache = putToSessionCache;
	}
	
	@Override
	protected DriveRow doHandle() {
		GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", driveId))
				.setParam("$expand", "list");
		
		Drive drive = getSessionFactory().getGateFactory().getDriveGate().get(criteria);
		
		if (Objects.isNull(drive)) {
			throw CommonException.newBuilder()
					.setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
					.setMessage("Drive by id \"%s\" not found.", driveId)
					.setCode(ExceptionCode.RESOURCE_NOT_FOUND)
					.build();
		}
		
		if (putToSessionCache) {
			getSessionFactory().putCachedValue(drive.getClass(), drive);
		}
		
		// The list id is cached under the drive id only when the expanded list and its id are both
		// present.
		if (Objects.nonNull(drive.getList())
				&& Objects.nonNull(drive.getList().getId())) {
			getSessionFactory().putCachedValue(drive.getId(), drive.getList().getId());
		}
		
		getSessionFactory().info("Received drive \"{}\" => \"{}\"", drive.getName(), drive.getDriveType());
		
		// Conversion goes through the application's conversion service, and the sizes logged next
		// come from the converted row.
		DriveRow driveRow = ApplicationContextProvider.getConversionService().convert(drive, DriveRow.class);
		
		getSessionFactory().info("Drive size: \"{}\"", ConverterUtils.formatSize(driveRow.getTotalSize()));
		getSessionFactory().info("Drive used size: \"{}\"", ConverterUtils.formatSize(driveRow.getUsedSize()));
		
		return driveRow;
	}
	
}
