/*
 * Runs a search in a restore point and returns matching drives or drive items. The mailbox field
 * selects the drive, and the last segment of the folder path selects the folder. With no drive the
 * search covers drives; otherwise it covers drive items within that drive and the optional folder.
 * Matching items are converted with their full vid and path, and the result goes into the session
 * status.
 */
package com.company.office365.onedrive.handler;

import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SearchHandler extends AbstractVoidHandler<OneDriveSessionFactory<? extends OneDriveDaoFactory, ? extends OneDriveGateFactory>> {
	
	@Override
	protected void voidHandle() {
		OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
		OlrProtocol.ExchangeSearch exchangeSearch = ProtobufUtil.getSearch(sessionFactory);
		JavaProtocol.Office365Info.OneDriveInfo.Builder oneDriveInfoBuilder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
		
		// An empty mailbox gives a null driveId, which switches the search to drives.
		String driveId = getItemRowId(exchangeSearch.getMailbox(), DriveRow.class);
		
		String path = CommonUtils.valueOrEmpty(exchangeSearch.getFolder());
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		String driveItemId = null;
		
		// the last path segment is the folder to search in
		if (StringUtils.notEmpty(path)
				&& !Objects.equals(path, exchangeSearch.getMailbox())) {
			// With path "/a/b" the slash is stripped and "b" is taken; a path without a slash is
			// used whole.
			driveItemId = path.substring(path.lastIndexOf("/") + 1);
		}
		
		// A null or empty driveItemId gives a null folderId.
		String folderId = getItemRowId(driveItemId, DriveItemRow.class);
		
		if (StringUtils.isEmpty(driveId)) {
			
			// The request's messages list serves as the search terms, capped by its limit.
			oneDriveInfoBuilder.addAllDrive(OneDriveUtil.getDriveRows(
					sessionFactory,
					exchangeSearch.getMessagesList(),
					exchangeSearch.getLimit()));
			
		} else {
			
			Set<DriveItemRow> driveItemRows = OneDriveUtil.getDriveItemRows(
					sessionFactory,
					exchangeSearch.getMessagesList(),
					driveId,
					folderId,
					exchangeSearch.getLimit());
			
			List<JavaProtocol.Office365Info.DriveItem.Builder> items = fillOneDriveInfoBuilder(sessionFactory, driveItemRows);
			oneDriveInfoBuilder.addAllDrive(items.stream().map(JavaProtocol.Office365Info.DriveItem.Builder::build).collect(Collectors.toList()));
			
		}
		
		sessionFactory.getStatus()
				.setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
						.setOffice365(JavaProtocol.Office365Info.newBuilder()
								.setOnedriveInfo(oneDriveInfoBuilder)));
	}
	
	public static List<JavaProtocol.Office365Info.DriveItem.Builder> fillOneDriveInfoBuilder(OneDriveSessionFactory<?, ?> sessionFactory, Set<DriveItemRow> driveItemRows) {
		List<JavaProtocol.Office365Info.DriveItem.Builder> results = new ArrayList<>();
		
		for (DriveItemRow driveItemRow : driveItemRows) {
			JavaProtocol.Office365Info.DriveItem.Builder item = OneDriveUtil.driveItemToProtobuf(driveItemRow);
			
			// A bare DriveRow carrying just the item's drive id is passed when building the full
			// vid.
			DriveRow driveRow = new DriveRow();
			driveRow.setId(driveItemRow.getDriveId());
			
			item.setId(OneDriveUtil.getFullDriveItemPathVid(
					sessionFactory,
					driveItemRow,
					driveRow));
			// The full path replaces any path the converted builder already had.
			item.setPath(OneDriveUtil.getFullDriveItemPath(sessionFactory, driveItemRow));
			results.add(item);
		}
		
		return results;
	}
	
	/**
	 * Turns a vid into a plain id after checking that it is a valid vid of the given row type;
	 * null or empty input gives null instead of an error.
	 */
	private String getItemRowId(String itemId, Class<? extends Row> clazz) {
		if (StringUtils.notEmpty(itemId)) {
			RowUtils.validVid(clazz, itemId);
			return RowUtils.getVidId(itemId);
		} else {
			return null;
		}
	}
	
}
