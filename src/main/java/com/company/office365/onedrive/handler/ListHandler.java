/*
 * Serves one page of a drive's folder listing from a restore point. voidHandle checks the drive id
 * and the optional folder id from the exchange list. getResult then reads root or child drive
 * items for that page, drops skipped ids, orders folders before files, recalculates sizes and
 * converts each row. The status receives the listing and a recursive item count.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ListHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {
	
	public static JavaProtocol.Office365Info.OneDriveInfo.Builder getResult(OneDriveSessionFactory<?, ?> sessionFactory, String driveId, PointRow pointRow, OlrProtocol.ExchangeList exchangeList, String driveItemId) {
		return getResult(sessionFactory, driveId, pointRow, exchangeList, driveItemId, Collections.emptyList());
	}
	
	public static JavaProtocol.Office365Info.OneDriveInfo.Builder getResult(OneDriveSessionFactory<?, ?> sessionFactory, String driveId, PointRow pointRow, OlrProtocol.ExchangeList exchangeList, String driveItemId, List<String> skipDriveItemIds) {
		// The exchange list's start and limit become the DAO offset and limit, so paging happens
		// in the query; start 40 with limit 20 reads the 41st to 60th rows.
		DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder()
				.setOffset(Long.valueOf(exchangeList.getStart()))
				.setLimit(Long.valueOf(exchangeList.getLimit()));
		
		// A null driveItemId lists the drive's top level; otherwise the children of that item are
		// read.
		List<DriveItemRow> driveItemRows = Objects.isNull(driveItemId) ?
				sessionFactory
						.getDaoFactory()
						.getDriveItemDao()
						.getRootDriveItemRows(pointRow, driveId, daoCriteria) :
				sessionFactory
						.getDaoFactory()
						.getDriveItemDao()
						.getChildrenDriveItemRows(pointRow, driveItemId, daoCriteria);
		
		// Skipped ids are dropped after the page was read, so a page can hold fewer rows than the
		// limit.
		if (Objects.nonNull(skipDriveItemIds) && skipDriveItemIds.size() > 0) {
			driveItemRows = driveItemRows.stream()
					.filter(i -> !skipDriveItemIds.contains(i.getId()))
					.collect(Collectors.toList());
		}
		
		// Folders come first in reverse case-insensitive name order, so "b" comes before "a";
		// files follow with the newest created first.
		driveItemRows.sort((o1, o2) -> {
			if (o1.isContainer() && !o2.isContainer()) {
				return -1;
			}
			
			if (!o1.isContainer() && o2.isContainer()) {
				return 1;
			}
			
			if (o1.isContainer() && o2.isContainer()) {
				return o2.getName().compareToIgnoreCase(o1.getName());
			}
			
			return o2.getCreated().compareTo(o1.getCreated());
		});
		
		JavaProtocol.Office365Info.OneDriveInfo.Builder builder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
		
		for (DriveItemRow driveItemRow : driveItemRows) {
			// Size is recalculated against the source point before the row is converted.
			OneDriveUtil.recalculateSize(sessionFactory, driveItemRow, pointRow.getId());
			builder.addDrive(OneDriveUtil.driveItemToProtobuf(driveItemRow));
		}
		
		return builder;
	}
	
	@Override
	protected void voidHandle() {
		OlrProtocol.ExchangeList exchangeList = ProtobufUtil.getExchangeList(getSessionFactory());
		String driveId = exchangeList.getMailbox();
		// The mailbox field carries the drive vid; it must be a valid drive vid and is reduced to
		// the plain id before the lookup.
		RowUtils.validVid(DriveRow.class, driveId);
		driveId = RowUtils.getVidId(driveId);
		
		DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(driveId);
		
		if (Objects.isNull(driveRow)) {
			throw CommonException.build("Invalid drive id \"%s\"", driveId);
		}
		
		PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
		
		// A null folder becomes empty and one leading slash is dropped, so "/a/b" and "a/b" are
		// handled alike.
		String path = CommonUtils.valueOrEmpty(exchangeList.getFolder());
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		String driveItemId = null;
		
		// An empty path, or one equal to the mailbox value, means the drive root and leaves
		// driveItemId null. Otherwise the last segment is taken, so "a/b/c" gives "c", which must
		// be a valid drive item vid of an existing row.
		if (StringUtils.notEmpty(path) && !Objects.equals(path, exchangeList.getMailbox())) {
			driveItemId = path.substring(path.lastIndexOf("/") + 1);
			RowUtils.validVid(DriveItemRow.class, driveItemId);
			driveItemId = RowUtils.getVidId(driveItemId);
			
			DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(driveItemId);
			
			if (Objects.isNull(driveItemRow)) {
				throw CommonException.build("Invalid drive item id \"%s\"", driveItemId);
			}
			
		}
		
		JavaProtocol.Office365Info.OneDriveInfo.Builder resultBuilder = getResult(getSessionFactory(), driveId, pointRow,
				exchangeList, driveItemId);
		
		// The total is the recursive count under driveItemId over the points returned by
		// getAllParent, independent of the page offset and limit.
		getSessionFactory().getStatus()
				.setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setTotal(getSessionFactory().getDaoFactory().getDriveItemDao()
						.getRecursiveCount(getSessionFactory().getDaoFactory().getPointDao().getAllParent(pointRow.getId()), driveItemId)))
				.setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
						.setOffice365(JavaProtocol.Office365Info.newBuilder().setOnedriveInfo(resultBuilder)));
	}
	
}
