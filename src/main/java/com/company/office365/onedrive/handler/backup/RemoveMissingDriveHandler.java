/*
 * On non-full points, in a transaction, saves a DELETE copy under this point for each
 * previous-savepoint drive that is not in the given list. The given drives' active savepoint rows
 * are first removed from the temp set. getDeleted is then drained batch by batch: each batch's ids
 * are removed from the temp set before saving, and the loop stops only when getDeleted returns an
 * empty list.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RemoveMissingDriveHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

  private final PointRow pointRow;
  private final List<DriveRow> driveRows;

  public RemoveMissingDriveHandler(PointRow pointRow, List<DriveRow> driveRows) {
    this.pointRow = pointRow;
    this.driveRows = driveRows;
  }

  @Override
  protected void voidHandle() {
    // Full points have nothing to compare against, so nothing is marked deleted.
    if (pointRow.getType() == BackupType.FULL) {
      return;
    }

    TransactionalProvider.wrap(this::process, getSessionFactory());
  }

  private void process() {
    getSessionFactory().isAborted();

    DriveDao driveDao = getSessionFactory()
        .getDaoFactory()
        .getDriveDao();

    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, driveDao);

    List<DriveRow> existsDrives = driveDao.getTempLastSavepoint(
        driveRows
            .stream()
            .map(DriveRow::getExternalId)
            .collect(Collectors.toList())
    );
    // Rows already in DELETE status are kept out of the removal below, so only active savepoint
    // rows are cleared.
    existsDrives.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
    driveDao.deleteTempLastSavepoint(
        existsDrives
            .stream()
            .map(DriveRow::getId)
            .collect(Collectors.toList())
    );

    // drives left in the previous savepoint are missing now and get saved as deleted
    for (List<DriveRow> driveRows = driveDao.getDeleted(); !driveRows.isEmpty(); driveRows = driveDao.getDeleted()) {
      driveDao.deleteTempLastSavepoint(
          driveRows
              .stream()
              .map(DriveRow::getId)
              .collect(Collectors.toList())
      );
      for (DriveRow driveRow : driveRows) {
        // Each copy gets a new id and this point's id, so it is saved as a new row for this point
        // instead of replacing the previous one.
        driveRow.generateId(getSessionFactory());
        driveRow.setPointId(pointRow.getId());
        driveRow.setStatus(Status.DELETE);
      }
      driveDao.saveTotal(driveRows);
    }
  }
}
