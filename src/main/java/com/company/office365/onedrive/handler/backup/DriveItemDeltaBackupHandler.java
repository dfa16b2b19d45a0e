package com.company.office365.onedrive.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.onedrive.worker.DownloadManager;
import com.company.office365.onedrive.worker.UrlDownloadManager;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The item pass of a backup: reads the drive's root delta, converts each folder and file to a row
 * linked to its parent (null under the root), compares it with the last savepoint (unchanged rows
 * are not saved again, changed ones are saved as MODIFY, new ones as ACTIVE, and items that are
 * gone get DELETE rows), saves the folders and queues the files' content to the download workers,
 * which save the file rows, and waits for them.
 */
public class DriveItemDeltaBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * Name, modified time, hash, size, parent and container: a change in any of them is a new
     * version of the item.
     */
    private static final int[] ITEM_CHECKSUM_INDEXES = {DriveItemRow.NAME_INDEX, DriveItemRow.MODIFIED_INDEX,
            DriveItemRow.HASH_INDEX, DriveItemRow.SIZE_INDEX, DriveItemRow.PARENT_ID_INDEX, DriveItemRow.CONTAINER_INDEX};
    /**
     * Items asked for per delta page; each page is one request, with an abort check between pages.
     */
    private static final int DELTA_PAGE_SIZE = 1000;

    private final PointRow pointRow;
    private final String driveName;
    /**
     * Set by readDelta before any wrap call: an item whose parent has this id is a child of the
     * root.
     */
    private String rootId;

    public DriveItemDeltaBackupHandler(PointRow pointRow, String driveName) {
        this.pointRow = pointRow;
        this.driveName = driveName;
    }

    /**
     * A delta item with its row, and whether the row is to be saved in this point.
     */
    @Getter
    @AllArgsConstructor
    public static class DriveItemWrapper {
        private final DriveItem driveItem;
        private final DriveItemRow driveItemRow;
        private final boolean changed;
    }

    @Override
    protected void voidHandle() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        sessionFactory.getDetailedFolders().started();
        sessionFactory.getDetailedFiles().started();
        String externalDriveId = sessionFactory.<Drive>peekCachedValue(Drive.class).getId();
        DriveRow driveRow = getDriveRow(externalDriveId);
        Map<String, DriveItem> items = readDelta(externalDriveId);
        sessionFactory.info("Drive \"{}\": {} items in the delta", driveName, items.size());

        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        RepositoryUtil.preparePreviousBackups(sessionFactory, pointRow, driveItemDao);
        // Collectors.toMap throws if two stored rows share an external id.
        Map<String, DriveItemRow> previous = driveItemDao.getTempLastSavepoint(new ArrayList<>(items.keySet())).stream()
                .collect(Collectors.toMap(DriveItemRow::getExternalId, Function.identity()));
        // Matched rows leave the temporary savepoint here; saveDeleted then treats whatever
        // getDeleted still returns as gone from the drive.
        driveItemDao.deleteTempLastSavepoint(previous.values().stream().map(DriveItemRow::getId).toList());

        Map<String, DriveItemWrapper> wrappers = new LinkedHashMap<>();
        // wrap puts a parent before its children, so this map is walked parents first; a null
        // return, an item left out, is dropped.
        for (DriveItem driveItem : items.values()) {
            wrap(driveItem, items, previous, driveRow, wrappers);
        }

        UrlDownloadManager urlDownloads = new UrlDownloadManager(sessionFactory, pointRow);
        DownloadManager downloads = new DownloadManager(sessionFactory, pointRow);
        try {
            List<DriveItemRow> folders = new ArrayList<>();
            for (DriveItemWrapper wrapper : wrappers.values()) {
                sessionFactory.isAborted();
                DriveItemRow row = wrapper.getDriveItemRow();
                if (row.isContainer()) {
                    sessionFactory.getDetailedFolders().getProcessedCount().incrementAndGet();
                    if (wrapper.isChanged()) {
                        folders.add(row);
                    }
                } else if (!wrapper.isChanged()) {
                    sessionFactory.getDetailedFiles().getProcessedCount().incrementAndGet();
                } else if (Objects.equals(row.getSize(), 0L)) {
                    OneDriveUtil.downloadEmptyFile(sessionFactory, row, pointRow);
                } else if (wrapper.getDriveItem().getDownloadUrl() != null) {
                    urlDownloads.handle(wrapper.getDriveItem().getDownloadUrl(), String.join("/", "drives", externalDriveId), row);
                } else {
                    downloads.handle(Office365Util.createCriteriaV1(String.join("/", "drives", externalDriveId,
                            "items", row.getExternalId(), "content")), row);
                }
            }
            // Folders are saved in one batch after all files are queued; a failure here also
            // clears the download queues.
            driveItemDao.save(folders);
            sessionFactory.getDetailedFolders().getSavedCount().addAndGet(folders.size());
            saveDeleted(driveItemDao);
        } catch (RuntimeException ex) {
            urlDownloads.clearQueues();
            downloads.clearQueues();
            throw ex;
        } finally {
            // Runs on success and on failure alike, so the method returns or throws only after
            // both waits.
            urlDownloads.waitComplete();
            downloads.waitComplete();
        }
        // Reached only when nothing was thrown; a failed run leaves both counters started but not
        // finished.
        sessionFactory.getDetailedFolders().finished();
        sessionFactory.getDetailedFiles().finished();
    }

    /**
     * The newest drive row of the chain for the drive, which DriveBackupHandler saved or kept.
     */
    private DriveRow getDriveRow(String externalDriveId) {
        DriveDao driveDao = getSessionFactory().getDaoFactory().getDriveDao();
        return driveDao.getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA).stream()
                .filter(row -> Objects.equals(row.getExternalId(), externalDriveId)).findFirst()
                .orElseThrow(() -> CommonException.build("Drive \"%s\" is not stored", externalDriveId));
    }

    /**
     * The items of the drive's root delta by id, the last occurrence of an id winning; the root,
     * OneNote packages and malware are left out.
     */
    private Map<String, DriveItem> readDelta(String externalDriveId) {
        Map<String, DriveItem> items = new LinkedHashMap<>();
        IteratorGate<DriveItem> pages = getSessionFactory().getGateFactory().getDriveItemGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "drives", externalDriveId, "root", "delta"), DELTA_PAGE_SIZE));
        while (pages.hasNext()) {
            getSessionFactory().isAborted();
            List<DriveItem> page = pages.next();
            // Filtered before the root check, so a removed item neither enters the map nor sets
            // rootId.
            page.removeIf(DriveItem::isOneNotePackage);
            page.removeIf(DriveItem::isMalware);
            page.forEach(item -> {
                if (Objects.nonNull(item.getRoot())) {
                    rootId = item.getId();
                    return;
                }
                // Removing first moves a repeated id to the end of the order; put alone would keep
                // its first position.
                items.remove(item.getId());
                items.put(item.getId(), item);
            });
        }
        return items;
    }

    /**
     * Wraps the item after its parent, so the parent's row id is known. An unchanged item keeps
     * the id of its stored version; a new or changed one gets a new id and this point (on a retry,
     * the id of the row already stored with that checksum). An item whose parent was left out is
     * left out too.
     */
    private DriveItemWrapper wrap(DriveItem driveItem, Map<String, DriveItem> items, Map<String, DriveItemRow> previous,
                                  DriveRow driveRow, Map<String, DriveItemWrapper> wrappers) {
        DriveItemWrapper wrapper = wrappers.get(driveItem.getId());
        if (wrapper != null) {
            return wrapper;
        }
        String parentExternalId = driveItem.getParentReference() == null ? null : driveItem.getParentReference().getId();
        String parentId = null;
        // Children of the root get no parent id. A parent missing from the delta counts as left
        // out. The recursion is as deep as the item's folder depth.
        if (parentExternalId != null && !parentExternalId.equals(rootId)) {
            DriveItemWrapper parent = items.containsKey(parentExternalId)
                    ? wrap(items.get(parentExternalId), items, previous, driveRow, wrappers) : null;
            if (parent == null) {
                return null;
            }
            parentId = parent.getDriveItemRow().getId();
        }
        DriveItemRow row = ApplicationContextProvider.getConversionService().convert(driveItem, DriveItemRow.class);
        row.setDriveId(driveRow.getId());
        // The checksum takes the parent's external id, which all versions of the parent share, so
        // a new version of a folder does not make its unchanged children look changed.
        row.setParentId(parentId == null ? null : parentExternalId);
        row.setChecksum(RowUtils.checksum(row, ITEM_CHECKSUM_INDEXES));
        // Set back after the checksum: the row itself links to the parent's row id.
        row.setParentId(parentId);
        DriveItemRow stored = previous.get(driveItem.getId());
        boolean changed = true;
        // A stored DELETE row never matches, so an item that came back is saved as ACTIVE with a
        // new id.
        if (stored != null && stored.getStatus() != Status.DELETE && Objects.equals(stored.getChecksum(), row.getChecksum())) {
            row.setId(stored.getId());
            row.setPointId(stored.getPointId());
            row.setStatus(stored.getStatus());
            changed = false;
        } else {
            row.setPointId(pointRow.getId());
            row.setStatus(stored != null && stored.getStatus() != Status.DELETE ? Status.MODIFY : Status.ACTIVE);
            row.generateId(getSessionFactory());
            // The database is asked only on a retry, once for each new or changed item.
            if (getSessionFactory().getRetryingCount().get() > 0) {
                DriveItemRow filter = new DriveItemRow();
                filter.setPointId(pointRow.getId());
                filter.setExternalId(row.getExternalId());
                filter.setChecksum(row.getChecksum());
                DriveItemRow saved = getSessionFactory().getDaoFactory().getDriveItemDao().get(filter);
                if (saved != null) {
                    // Stored by the failed run: not saved again.
                    row.setId(saved.getId());
                    changed = false;
                }
            }
        }
        wrapper = new DriveItemWrapper(driveItem, row, changed);
        wrappers.put(driveItem.getId(), wrapper);
        return wrapper;
    }

    /**
     * Items of the last savepoint that are gone get DELETE rows; those deleted already are left
     * as they are.
     */
    private void saveDeleted(DriveItemDao driveItemDao) {
        // Each batch leaves the temporary savepoint before the next getDeleted, which ends the
        // loop once nothing is left. DELETE rows are dropped from the list only after that
        // removal, or they would be returned again.
        for (List<DriveItemRow> rows = driveItemDao.getDeleted(); !rows.isEmpty(); rows = driveItemDao.getDeleted()) {
            driveItemDao.deleteTempLastSavepoint(rows.stream().map(DriveItemRow::getId).toList());
            rows.removeIf(row -> row.getStatus() == Status.DELETE);
            for (DriveItemRow row : rows) {
                // A new id and this point, so the DELETE is stored as a row of this point and the
                // stored row stays as it is.
                row.generateId(getSessionFactory());
                row.setPointId(pointRow.getId());
                row.setStatus(Status.DELETE);
            }
            driveItemDao.saveTotal(rows);
        }
    }
}
