/*
 * Saves the drive row for a backup point inside a transaction, between the drive counter's started
 * and finished calls. On incremental points it compares the drive with the last savepoint by
 * checksum and saves it only if changed. A changed drive that already existed there is marked
 * MODIFY, and USER or GROUP drives then go through RemoveMissingDriveHandler. On a retry, a row
 * already stored with the same point, checksum, external id and relationship is reused by id
 * instead of being saved again.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {
  /**
   * Columns hashed into the drive checksum. Changing this list changes every new checksum, so no
   * drive would match the checksums stored by earlier runs.
   */
  private static final int[] DRIVE_CHECKSUM_INDEXES = {DriveRow.NAME_INDEX, DriveRow.TYPE_INDEX,
      DriveRow.CREATED_INDEX, DriveRow.RELATIONSHIP_INDEX, DriveRow.EXTERNAL_ID_INDEX};

  private final PointRow pointRow;
  private final DriveRow driveRow;

  public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
    this.pointRow = pointRow;
    this.driveRow = driveRow;
  }

  @Override
  protected void voidHandle() {
    getSessionFactory().getDetailedDrives().started();

    TransactionalProvider.wrap(this::doBackup, getSessionFactory());

    getSessionFactory().getDetailedDrives().finished();
  }

  private void doBackup() {
    getSessionFactory().isAborted();

    driveRow.setStatus(Status.ACTIVE);
    driveRow.setPointId(pointRow.getId());
    // Status and point id are set first but are not among the checksum columns, so they do not
    // change the checksum.
    driveRow.setChecksum(RowUtils.checksum(driveRow, DRIVE_CHECKSUM_INDEXES));
    driveRow.generateId(getSessionFactory());

    List<DriveRow> driveRows = new ArrayList<>();
    // driveRows holds at most this one drive; it stays empty when a retry finds the row already
    // stored.
    if (!isStoredDrive(driveRow)) {
      driveRows.add(driveRow);
    }

    getSessionFactory().getDetailedDrives().getProcessedCount().addAndGet(driveRows.size());

    DriveDao driveDao = getSessionFactory()
        .getDaoFactory()
        .getDriveDao();

    // Called before the temp last-savepoint lookups, as RemoveMissingDriveHandler also does.
    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, driveDao);

    if (pointRow.getType() == BackupType.INCREMENTAL) {
      List<DriveRow> existsDrives = driveDao.getTempLastSavepoint(
          driveRows
              .stream()
              .map(DriveRow::getExternalId)
              .collect(Collectors.toList())
      );
      getSessionFactory().info("Found \"{}\" drives!", existsDrives.size());

      // A drive marked DELETE in the last savepoint is ignored, so a returning drive is saved as
      // new rather than MODIFY.
      existsDrives.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
      // A checksum match drops drives that are unchanged since the last savepoint.
      driveRows.removeIf(n -> RowUtils.contains(existsDrives, n, new int[]{DriveRow.CHECKSUM_INDEX}));
      if (driveRows.isEmpty()) {
        // When nothing changed, the drive takes the id of its savepoint row, so the row passed to
        // RemoveMissingDriveHandler below carries that id.
        DriveRow existingDriveRow = existsDrives
            .stream()
            .findFirst()
            .orElse(null);
        if (Objects.nonNull(existingDriveRow)) {
          driveRow.setId(existingDriveRow.getId());
        }
      }

      getSessionFactory().info("Different checksum \"{}\" drives!", driveRows.size());

      OutlookUtil.showDifferenceRows(
          getSessionFactory(),
          getSessionFactory().getDaoFactory().getDriveDao(),
          existsDrives,
          driveRows,
          DRIVE_CHECKSUM_INDEXES,
          DriveRow.EXTERNAL_ID_INDEX
      );

      driveRows.forEach(n -> {
        // A drive still present in the last savepoint under its external id is saved as MODIFY
        // instead of new.
        if (RowUtils.contains(existsDrives, n, new int[]{DriveRow.EXTERNAL_ID_INDEX})) {
          n.setStatus(Status.MODIFY);
        }
      });

      // Every active savepoint row found for these external ids is removed from the temp set,
      // whether or not its drive changed.
      driveDao.deleteTempLastSavepoint(
          existsDrives
              .stream()
              .map(DriveRow::getId)
              .collect(Collectors.toList())
      );
    }

    getSessionFactory().info("Save \"{}\" drives!", driveRows.size());
    getSessionFactory().getDetailedDrives().getSavedCount().addAndGet(driveRows.size());
    // Saves even when the list is empty, for example when nothing changed or the drive was already
    // stored.
    driveDao.save(driveRows);

    if (pointRow.getType() == BackupType.INCREMENTAL) {
      // Drives with any other relationship skip the missing-drive pass.
      switch (driveRow.getRelationship()) {
        case USER:
        case GROUP:
          handleChild(new RemoveMissingDriveHandler(pointRow, Collections.singletonList(driveRow)));
          break;
      }
    }
  }

  // a drive can only be stored already when the backup is being retried
  private boolean isStoredDrive(DriveRow driveRow) {
    // A zero retry count means a first attempt, so no lookup is made and the drive is always
    // treated as new.
    if (getSessionFactory().getRetryingCount().get() == 0) {
      return false;
    }
    DriveRow driveFilter = new DriveRow();
    driveFilter.setPointId(driveRow.getPointId());
    driveFilter.setChecksum(driveRow.getChecksum());
    driveFilter.setExternalId(driveRow.getExternalId());
    driveFilter.setRelationship(driveRow.getRelationship());

    DriveRow storedDriveRow = getSessionFactory()
        .getDaoFactory()
        .getDriveDao()
        .get(driveFilter);
    if (Objects.nonNull(storedDriveRow)) {
      driveRow.setId(storedDriveRow.getId());
      return true;
    }

    return false;
  }
}
