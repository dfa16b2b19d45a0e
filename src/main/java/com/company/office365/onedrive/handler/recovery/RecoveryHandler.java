/*
 * Restores OneDrive drives and drive items listed in the session's exports, with this thread
 * producing work and a pool of worker tasks. voidHandle checks the OAuth2 permission and rejects
 * the export recovery type, then starts ConcurrentHandleProcessor tasks that share recoveryQueue,
 * the finished flag and a list of ignorable exceptions. Each export path is split into a drive
 * segment and item segments. The drive resolves to a target path through RecoveryDriveHandler, and
 * each item goes to a RecoveryDriveItemHandler that also gets recoveryQueue. When production ends,
 * the flag is set, the workers are joined and the collected ignorable exceptions become one
 * failure.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecoveryHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private static final int RECOVERY_QUEUE_CAPACITY_DEFAULT_VALUE = 1000;

    /**
     * Number of worker tasks started; 30 unless odRecoveryConcurrentCount is set, and a value of
     * zero or less starts none.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty(
            "odRecoveryConcurrentCount", 30
    );
    /**
     * Must stay declared before recoveryQueue: field initializers run in source order, so below it
     * the queue would be built with capacity 0, which LinkedBlockingQueue rejects with
     * IllegalArgumentException.
     */
    private final int recoveryQueueCapacity = ApplicationContextProvider.getProperty(
            "onedrive.recovery.queue.capacity", int.class, RECOVERY_QUEUE_CAPACITY_DEFAULT_VALUE
    );

    /**
     * Bounded queue given to every RecoveryDriveItemHandler created in processDriveItem and every
     * ConcurrentHandleProcessor started in createRecoveryHandlers.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue =
            new LinkedBlockingQueue<>(recoveryQueueCapacity);

    @Override
    protected void voidHandle() {
        // Runs before any worker starts, so a missing permission or an unsupported type fails
        // without starting threads.
        checkRecoveryAccessibility();

        AtomicBoolean finished = new AtomicBoolean(false);
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();

        List<Future<?>> futures = createRecoveryHandlers(finished, ignorableExceptions);

        // The finally block sets the flag and joins the workers even if an export path fails; an
        // exception thrown there replaces the one from recoverDriveItems.
        try {
            recoverDriveItems(ProtobufUtil.getExports(getSessionFactory()));
        } finally {
            waitForRecoveryCompletenessCheckingIgnorableExceptions(futures, finished, ignorableExceptions);
        }
    }

    public void checkRecoveryAccessibility() {
        checkRecoveryPermissions();
        checkRecoverySupportability();
    }

    protected void checkRecoveryPermissions() {
        // Needs Files.ReadWrite.All; without it the failure carries NOT_ENOUGH_PERMISSION as its
        // id.
        if(!getSessionFactory().getGateFactory()
                .getOAuth2Gate()
                .hasPermission("Files.ReadWrite.All")) {
            throw CommonException.newBuilder().setMessage("The client doesn't have permission \"%s\" to modify OneDrive info.",
                            "Files.ReadWrite.All")
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode()).build();
        }
    }

    private void checkRecoverySupportability() {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        if(Objects.equals(RecoveryType.EXPORT, recoveryType)) {
            throw CommonException.build("Unsupported recovery type \"%s\"!", recoveryType);
        }
    }

    public List<Future<?>> createRecoveryHandlers(AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(getSessionFactory(), recoveryQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }

    private void recoverDriveItems(List<OlrProtocol.ExchangeExport> exchangeExports) {
        exchangeExports.forEach(this::recoverDriveItem);
    }

    private void recoverDriveItem(OlrProtocol.ExchangeExport exchangeExport) {
        recoverDriveItem(exchangeExport, null);
    }

    public void recoverDriveItem(OlrProtocol.ExchangeExport exchangeExport, String ignoredPathPrefix) {
        exchangeExport.getObjectsList().forEach(pathToItem -> recoverDriveItem(pathToItem, ignoredPathPrefix));
    }

    public void recoverDriveItem(String pathToItem, String ignoredPathPrefix) {
        int ignoredPathPrefixLength;
        if (Objects.nonNull(ignoredPathPrefix)) {
            ignoredPathPrefix = StringUtils.removeSlashPrefix(ignoredPathPrefix);
            ignoredPathPrefixLength = ignoredPathPrefix.length();
        } else {
            ignoredPathPrefixLength = 0;
        }
        pathToItem = StringUtils.removeSlashPrefix(pathToItem);
        // The prefix is cut only when the path starts with it; any other path is split as it
        // stands.
        if (ignoredPathPrefixLength > 0 && pathToItem.startsWith(ignoredPathPrefix)) {
            pathToItem = pathToItem.substring(ignoredPathPrefixLength);
        }
        // Applied again because cutting the prefix can leave a separator in front: prefix "exp"
        // and path "exp/d1/i1" leave "/d1/i1" before this call.
        pathToItem = StringUtils.removeSlashPrefix(pathToItem);
        if (StringUtils.isEmpty(pathToItem)) {
            throw CommonException.build("Incorrect path!");
        }
        // For "d1/i1/i2" the list is [d1, i1, i2]: the first segment names the drive and the rest
        // is a chain of items, parent first.
        LinkedList<String> ids = new LinkedList<>(Arrays.asList(pathToItem.split("/")));

        // A single segment restores the whole drive; two or more restore one item path.
        if(ids.size() < 2) {
            recoverDrive(ids.get(0));
        } else {
            recoverDriveItem(ids);
        }
    }

    private void recoverDrive(String driveVid) {
        String driveEid = getDriveEid(driveVid);
        RepositoryUtil.getSourceSavepoint(getSessionFactory());
        PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        // Lists the drive's active root items at the source savepoint; each is restored under
        // "root" and marked last, since each ends its own path.
        List<DriveItemRow> driveItemRows = getSessionFactory()
                .getDaoFactory()
                .getDriveItemDao()
                .getActiveRootItemRows(currentSP, RowUtils.getVidId(driveVid));

        for(DriveItemRow driveItemRow : driveItemRows) {
            processDriveItem(driveItemRow.getId(), driveEid, "root", true);
        }
    }

    private void recoverDriveItem(LinkedList<String> ids) {
        // remove(0) takes the drive segment off the list, so the loop below sees only item
        // segments.
        String driveEid = getDriveEid(ids.remove(0));
        // Parent for the first item; each pass replaces it with what processDriveItem returns, so
        // every item is placed under the one before it.
        String driveItemEid = "root";
        String lastItemVid = ids.get(ids.size() - 1);

        for(String itemVid : ids) {
            String itemId = itemVid;
            // Segments may be vids or raw ids; a vid is validated as a DriveItemRow vid before its
            // id is taken.
            if(RowUtils.isVid(itemVid)) {
                RowUtils.validVid(DriveItemRow.class, itemVid);
                itemId = RowUtils.getVidId(itemVid);
            }
            driveItemEid = processDriveItem(itemId, driveEid, driveItemEid, itemVid.equals(lastItemVid));
        }
    }

    protected String getDriveEid(String driveVid) {
        String driveId = driveVid;
        if(RowUtils.isVid(driveVid)) {
            RowUtils.validVid(DriveRow.class, driveVid);
            driveId = RowUtils.getVidId(driveVid);
        }
        // A null or empty id fails with the "not exists" error, as does a drive that is not found.
        if(Objects.nonNull(driveId) && !driveId.equals("")) {
            RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
            // ORIGINAL looks up the stored drive by id; any other type uses the recovery target,
            // so driveId then only serves the check above and the error message.
            DriveRow driveRow = recoveryType == RecoveryType.ORIGINAL ? getOriginalDrive(driveId) : getCustomDrive();
            if(Objects.nonNull(driveRow)) {
                return handleChild(new RecoveryDriveHandler(driveRow));
            }
        }
        throw CommonException.build("Drive \"%s\" not exists!", driveId);
    }

    private DriveRow getOriginalDrive(String id) {
        DriveDao driveDao = getSessionFactory().getDaoFactory()
                .getDriveDao();
        DriveRow driveRow = driveDao.get(id);
        if (Objects.nonNull(driveRow)) {
            // The ObtainDriveHandler result is not used; the stored row is returned.
            handleChild(new ObtainDriveHandler(driveRow.getExternalId()));
        }
        return driveRow;
    }

    private DriveRow getCustomDrive() {
        String driveGuid = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        return handleChild(new ObtainDriveHandler(driveGuid));
    }

    private String processDriveItem(String itemId, String driveEid, String folderEid, boolean isLast) {
        DriveItemDao driveItemDao = getSessionFactory()
                .getDaoFactory()
                .getDriveItemDao();
        DriveItemRow driveItemRow = driveItemDao.get(itemId);
        if(Objects.nonNull(driveItemRow)) {
            // The returned value becomes the parent passed for the next item in recoverDriveItem.
            return handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEid, folderEid, isLast, recoveryQueue));
        } else {
            // The exception propagates out of the forEach loops, so no further export path is
            // processed.
            throw CommonException.build("Unknown identifier path \"%s\"!", itemId);
        }
    }

    public void waitForRecoveryCompleteness(List<Future<?>> futures, AtomicBoolean finished) {
        // Raised before the join because it is the same AtomicBoolean every
        // ConcurrentHandleProcessor was given.
        finished.set(true);
        getSessionFactory().info("Waiting finished recovery handlers...");
        ThreadUtils.waitCompleteFutures(futures);
    }

    public void waitForRecoveryCompletenessCheckingIgnorableExceptions(List<Future<?>> futures, AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        waitForRecoveryCompleteness(futures, finished);

        checkIgnorableExceptions(ignorableExceptions);
    }

    private void checkIgnorableExceptions(List<CommonException> ignorableExceptions) {
        RecoveryIgnorableExceptions.check(ignorableExceptions);
    }
}
