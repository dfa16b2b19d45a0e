/*
 * Pages through the drive root's delta feed and tallies the items into the session's discovered
 * counters. Each file adds to the file count and, unless disabled, its size to the session total
 * size. Folders are collected by id and counted once per distinct id, minus one for the root.
 * OneNote packages, zero-size files and malware items are dropped before counting.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;
import com.company.product.util.ConverterUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CalculateItemsHandler extends
    AbstractVoidHandler<OneDriveSessionFactory<? extends OneDriveDaoFactory, ? extends OneDriveGateFactory>> {

  /**
   * Page size passed to createCriteriaV1 for each delta request.
   */
  private final int driveItemLimit = 1000;
  private DriveRow driveRow;
  /**
   * When false the session total size is left untouched; the one-argument constructor sets it to
   * true.
   */
  private boolean appendTotalSize;

  public CalculateItemsHandler(DriveRow driveRow) {
    this(driveRow, true);
  }

  public CalculateItemsHandler(DriveRow driveRow, boolean appendTotalSize) {
    this.driveRow = driveRow;
    this.appendTotalSize = appendTotalSize;
  }

  @Override
  protected void voidHandle() {
    getSessionFactory().info("Run calculate OneDrive size!");

    String path = String.join("/", "drives", driveRow.getExternalId(), "root", "delta");
    // $select asks only for the fields the filters and counters below read.
    GateCriteria criteria = Office365Util
        .createCriteriaV1(path, driveItemLimit)
        .setParam("$select", "id,size,file,package,folder,malware");
    Set<String> ids = new HashSet<>();

    IteratorGate<DriveItem> iteratorGate = getSessionFactory()
        .getGateFactory()
        .getDriveItemGate()
        .bind(criteria);

    while (iteratorGate.hasNext()) {
      getSessionFactory().isAborted();
      List<DriveItem> driveItems = iteratorGate.next();
      driveItems.removeIf(DriveItem::isOneNotePackage);
      // Only files are dropped for size zero; folders stay whatever size they report.
      driveItems.removeIf(n -> !n.isContainer() && Objects.equals(n.getSize(), 0L));
      driveItems.removeIf(DriveItem::isMalware);

      for (DriveItem driveItem : driveItems) {
        if (driveItem.isContainer()) {
          ids.add(driveItem.getId());
        } else {
          if (appendTotalSize) {
            getSessionFactory().getTotalSize().addAndGet(driveItem.getSize());
          }
          getSessionFactory().getDetailedFiles().getDiscoveredCount().incrementAndGet();
        }
      }
    }

    // the delta also returns the root folder, which is not counted
    if (!ids.isEmpty()) {
      // Example: a delta holding the root and folders A and B gives ids of size 3, so 2 folders
      // are added. With an empty set nothing is added, so the count cannot go down by one.
      getSessionFactory().getDetailedFolders().getDiscoveredCount().addAndGet(ids.size() - 1);
    }

    // Logs the session-wide total, which is not limited to this drive when the total already held
    // a value.
    getSessionFactory().info(
        "Total OneDrive \"{}\" size: {}",
        driveRow.getExternalId(),
        ConverterUtils.formatSize(getSessionFactory().getTotalSize().get())
    );
  }
}
