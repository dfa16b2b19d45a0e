/*
 * Backs up one OneDrive drive by filling in the steps of the shared backup template. Those steps
 * are the permission check, loading the drive row from the session's first source id, naming the
 * backup after the drive owner, sizing the drive, and then running the drive and item-delta
 * backups. The session factory is the shared state: CalculateItemsHandler fills its discovered
 * counters and total size, and the backup children fill its saved counters. The static
 * createPointAttributes then turns those counters and repository counts into point attributes.
 * getBackupName reads a Drive from the session cache, so one must already be cached when it runs.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.User;
import com.company.product.dao.data.Condition;
import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;

public class BackupHandler extends AbstractBackupHandler<Void, OneDriveSessionFactory<?, ?>, DriveRow> {

  public BackupHandler() {
    super(new DeleteBackupHandler<>());
  }

  @Override
  protected boolean hasPermissions(OneDriveSessionFactory<?, ?> sessionFactory) {
    if (
        !getSessionFactory()
            .getGateFactory()
            .getOAuth2Gate()
            .hasPermission("Files.ReadWrite.All")
    ) {
      throw CommonException
          .newBuilder()
          .setMessage(
              "The client doesn't have permission \"%s\" to get OneDrive info.",
              "Files.ReadWrite.All"
          )
          .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
          .build();
    }
    return true;
  }

  @Override
  protected DriveRow getBackupItem(OneDriveSessionFactory<?, ?> sessionFactory) {
    // Only the first source entry of the session, at index 0, is used, and it is taken as the
    // drive id.
    final String driveId = ProtobufUtil.getSourceOffice365Mailbox(getSessionFactory(), 0);
    DriveRow driveRow = handleChild(new ObtainDriveHandler(driveId));
    // The relationship is forced to USER, and DriveBackupHandler only runs
    // RemoveMissingDriveHandler on incremental points for USER or GROUP drives.
    driveRow.setRelationship(DriveRelationship.USER);
    return driveRow;
  }

  @Override
  protected String getBackupName(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow) {
    // The owner user's display name wins. The group's name is used only when no user is set, and
    // an owner with neither makes the backup fail as unsupported.
    Drive drive = getSessionFactory().peekCachedValue(Drive.class);
    Identity owner = drive.getOwner();

    User user = owner.getUser();
    if (Objects.nonNull(user)) {
      return user.getDisplayName();
    }

    User group = owner.getGroup();
    if (Objects.nonNull(group)) {
      return group.getDisplayName();
    }

    throw CommonException.unsupported();
  }

  @Override
  protected String getPointName(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow) {
    // The point is named after the drive's external id, not its display name.
    return driveRow.getExternalId();
  }

  @Override
  protected Long getBackupSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow) {
    // The one-argument constructor adds file sizes to the session total. The value returned below
    // is that running total, so it also holds anything added to it earlier in the session.
    handleChild(new CalculateItemsHandler(driveRow));
    getSessionFactory().info(
        "Discovered {} folders in drive \"{}\".",
        getSessionFactory().getDetailedFolders().getDiscoveredCount().get(),
        driveRow.getExternalId()
    );
    getSessionFactory().info(
        "Discovered {} files in drive \"{}\".",
        getSessionFactory().getDetailedFiles().getDiscoveredCount().get(),
        driveRow.getExternalId()
    );
    return sessionFactory.getTotalSize().get();
  }

  @Override
  protected void backupItems(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow, DriveRow driveRow) {
    // The drive row is saved before the item deltas run; the delta handler gets the point and the
    // drive name.
    handleChild(
        new DriveBackupHandler(pointRow, driveRow)
    );
    handleChild(
        new DriveItemDeltaBackupHandler(pointRow, driveRow.getName())
    );
  }

  @Override
  protected void logBackupDetails(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow) {
    // Only folder and file counters are logged here, not the drive counter.
    logDetails("Folders", sessionFactory.getDetailedFolders());
    logDetails("Files", sessionFactory.getDetailedFiles());
  }

  /**
   * Delegates to the static overload with this handler's own session factory.
   */
  protected void createPointAttributes(PointRow pointRow) {
    createPointAttributes(pointRow, getSessionFactory());
  }

  /**
   * Stores four long attributes on the point. DRIVE_FOLDER_COUNT and DRIVE_FILE_COUNT hold this
   * run's saved counters. The two _FULL attributes hold repository counts across the point and all
   * its parent points.
   */
  public static void createPointAttributes(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
    List<String> allPointIds = sessionFactory
        .getDaoFactory()
        .getPointDao()
        .getAllParentIds(pointRow.getId());

    // For synthetic backups the drive, folder and file counters go through acquireItemsCount
    // before any saved count below is read.
    if (BackupUtil.isSyntheticType(sessionFactory)) {
      SessionUtil.acquireItemsCount(sessionFactory.getDetailedDrives());
      SessionUtil.acquireItemsCount(sessionFactory.getDetailedFolders());
      SessionUtil.acquireItemsCount(sessionFactory.getDetailedFiles());
    }

    PointAttributeRow folderPointAttributeRow = RepositoryUtil.createLongPointAttribute(
        sessionFactory,
        pointRow,
        AttributeCode.DRIVE_FOLDER_COUNT,
        sessionFactory.getDetailedFolders().getSavedCount().get()
    );
    sessionFactory
        .getDaoFactory()
        .getPointAttributeDao()
        .save(folderPointAttributeRow);

    DriveItemRow folderFilter = new DriveItemRow();
    // The status takes a condition on DELETE, so items in that status are not counted.
    folderFilter.setColumnValue(DriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
    // The point id takes every parent point id, so the count spans the whole chain, not only this
    // point.
    folderFilter.setColumnValue(DriveItemRow.POINT_ID_INDEX, allPointIds);
    // true restricts the recursive count to folders; the file filter below uses false with the
    // same status and point-chain columns.
    folderFilter.setContainer(true);
    long folderCount = sessionFactory
        .getDaoFactory()
        .getDriveItemDao()
        .getRecursiveCount(folderFilter);
    PointAttributeRow folderFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(
        sessionFactory,
        pointRow,
        AttributeCode.DRIVE_FOLDER_COUNT_FULL,
        folderCount
    );
    sessionFactory
        .getDaoFactory()
        .getPointAttributeDao()
        .save(folderFullPointAttributeRow);

    PointAttributeRow filePointAttributeRow = RepositoryUtil.createLongPointAttribute(
        sessionFactory,
        pointRow,
        AttributeCode.DRIVE_FILE_COUNT,
        sessionFactory.getDetailedFiles().getSavedCount().get()
    );
    sessionFactory
        .getDaoFactory()
        .getPointAttributeDao()
        .save(filePointAttributeRow);

    // Same filter as for folders, so the full file count also skips DELETE items and spans every
    // parent point.
    DriveItemRow fileFilter = new DriveItemRow();
    fileFilter.setColumnValue(DriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
    fileFilter.setColumnValue(DriveItemRow.POINT_ID_INDEX, allPointIds);
    fileFilter.setContainer(false);
    long fileCount = sessionFactory
        .getDaoFactory()
        .getDriveItemDao()
        .getRecursiveCount(fileFilter);
    PointAttributeRow fileFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(
        sessionFactory,
        pointRow,
        AttributeCode.DRIVE_FILE_COUNT_FULL,
        fileCount
    );
    sessionFactory
        .getDaoFactory()
        .getPointAttributeDao()
        .save(fileFullPointAttributeRow);
  }
}
