/*
 * Restores one backed-up OneDrive item, a folder or a file, under a target parent given by
 * driveEid and itemEid ("root" or an item id). doHandle reads the overwrite behaviour, then does
 * one of three things: it makes sure a folder exists and spawns handlers for its stored children,
 * parented to the folder's new id; it offers a file to the shared recovery queue; or it recovers a
 * file at once through recoverFile. File recovery looks the item up by name, applies SKIP,
 * OVERWRITE or RENAME, and locates the backed-up blob. It then uploads the blob with one PUT when
 * it is empty, or through a chunked upload session otherwise. Afterwards the item is fetched
 * again, its SharePoint Editor field may be set, counters are bumped, and an optional cached
 * transferCallBackFunction receives the row and the item. overwriteBehaviour is set only in
 * doHandle, so doHandle must run before recoverFile or executeConcurrentProcess.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.Folder;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.gate.model.item.UploadRequest;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Each instance handles one backed-up row; the row, target drive and parent are fixed at
 * construction, and only overwriteBehaviour and the row's name change later.
 */
public class RecoveryDriveItemHandler
extends AbstractHandler<String, OneDriveSessionFactory<?, ?>>
implements ConcurrentHandler {

    /**
     * Backed-up row being restored; the RENAME case replaces its name in place, so every later
     * lookup and upload path uses the new name.
     */
    private final DriveItemRow driveItemRow;
    /**
     * Target drive path prefix; updateModifiedBy takes the text after its first "/" as the drive
     * id, e.g. "x/y" gives "y".
     */
    private final String driveEid;
    /**
     * Parent under which the item is created: the literal "root" or an item id, and getBasePath
     * builds a different path for each.
     */
    private final String itemEid;
    /**
     * When true, a restored folder also loads its active child rows and spawns handlers for them;
     * children are always built with true, so the whole subtree is walked.
     */
    private final boolean lastItem;
    private final boolean asyncEnabled;
    /**
     * Queue shared by the handlers of one recovery; asynchronous files are offered to it and
     * children inherit the same queue.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;
    /**
     * Set at the start of doHandle, not in the constructor; recoverFile reached without doHandle
     * would switch on null.
     */
    private OverwriteBehaviour overwriteBehaviour;
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();
    private static final String marker = "/_layouts/";

    private static final String SP_API_PATH = "_api";
    private static final String SP_WEB_PATH = "Web";
    private static final String SP_LIST_PATH = "Lists";
    private static final String GUID_PREFIX = "(guid'";
    private static final String END_SUFFIX = "')";
    private static final String SP_ITEM_PATH = "Items";
    private static final String APPLICATION_JSON_ODATA_VERBOSE = "application/json;odata=verbose";

    /**
     * Defaults to asynchronous file recovery.
     */
    public RecoveryDriveItemHandler(DriveItemRow driveItemRow,
                                    String driveEid,
                                    String itemEid,
                                    boolean lastItem,
                                    BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        this(driveItemRow, driveEid, itemEid, lastItem, recoveryQueue, true);
    }

    public RecoveryDriveItemHandler(DriveItemRow driveItemRow,
                                    String driveEid,
                                    String itemEid,
                                    boolean lastItem,
                                    BlockingQueue<RecoveryDriveItemHandler> recoveryQueue,
                                    boolean asyncEnabled) {
        this.driveItemRow = driveItemRow;
        this.driveEid = driveEid;
        this.itemEid = itemEid;
        this.lastItem = lastItem;
        this.recoveryQueue = recoveryQueue;
        this.asyncEnabled = asyncEnabled;
    }

    @Override
    protected String doHandle() {
        // valueOf needs the session's setting to match a constant name exactly; any other text
        // throws IllegalArgumentException.
        this.overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        if (driveItemRow.isContainer()) {
            getSessionFactory().info("Recovery \"{}\" drive item container", driveItemRow.getName());
            // Looks up a same-named item under the parent; the result is null when none exists
            // yet, which makes recoveryFolder create it.
            DriveItem driveItem = getDriveItem();
            return recoveryFolder(driveItem);
        } else if (!isOneNoteItem(driveItemRow)) {
            // Asynchronous mode only queues this handler and returns null; the upload happens when
            // executeConcurrentProcess later runs on it.
            if (asyncEnabled) {
                getSessionFactory().info("Send \"{}\" drive item to recovery queue", driveItemRow.getName());
                QueueUtils.offer(this, recoveryQueue);
                return null;
            } else {
                return recoverFile();
            }
        } else {
            // OneNote files are never uploaded and the handler returns null.
            getSessionFactory().warn("Skip OneNote item: \"{}\"", driveItemRow.getName());
            return null;
        }
    }

    /**
     * The suffix test is case-sensitive, so a name ending in ".ONE" is not treated as OneNote.
     */
    private boolean isOneNoteItem(DriveItemRow driveItemRow) {
        return driveItemRow.getName().endsWith(".one") || driveItemRow.getName().endsWith(".onetoc2");
    }

    /**
     * Finds the item by name in two steps. First it addresses the item by path, retrying on any
     * exception with growing timeouts and a Constants.MILLIS_IN_TEN_SECONDS sleep. If that gives
     * no item or an empty id, it lists the parent's children with a name filter. Returns null when
     * neither step finds the item; errors in the second step are swallowed.
     */
    private DriveItem getDriveItem() {
        DriveItem driveItem;
        String path = getSearchPath(driveItemRow.getName());
        int attempts = 0;
        while (true) {
            try {
                driveItem = getSessionFactory().getGateFactory().getDriveItemGate()
                        .get(Office365Util.createCriteriaV1(path)
                                .setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts)));
                break;
            } catch (Exception ex) {
                // attempts is tested before it is incremented, so failures at 0 through 20 are
                // retried and the 22nd failure is thrown; the same count raises the timeouts.
                if (attempts++ > 20) {
                    throw CommonException.build(ex);
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
            }
        }
        // fall back to searching the parent's children by name
        if (Objects.isNull(driveItem) || StringUtils.isEmpty(driveItem.getId())) {
            try {
                // The listing reuses the last attempts value, so its timeouts match the final
                // lookup try.
                path = String.join("/", getBasePath(), "children");
                // Single quotes are doubled for the OData literal, e.g. it's becomes it''s, and
                // only the first matching child is used.
                List<DriveItem> driveItems = getSessionFactory().getGateFactory().getDriveItemGate()
                        .list(Office365Util.createCriteriaV1(path)
                                .setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                .setParam("filter", "name eq '" + driveItemRow.getName().replace("'", "''") + "'"));
                driveItem = driveItems.isEmpty() ? null : driveItems.get(0);
            } catch (Exception ex) {
                driveItem = null;
            }
        }
        return driveItem;
    }

    /**
     * With driveEid D, itemEid "root" and name a.txt this gives D/root:/a.txt:, the colon form
     * that addresses a child by its path.
     */
    private String getSearchPath(String driveItemName) {
        return String.join("/", getBasePath() + ":", driveItemName + ":");
    }

    /**
     * D/root for the root parent, otherwise D/items/{itemEid}.
     */
    private String getBasePath() {
        return String.join("/", driveEid,
                itemEid.equals("root") ? itemEid :
                        String.join("/", "items", itemEid));
    }

    /**
     * Ensures the folder exists, handles its children when lastItem is set, and returns the
     * folder's id. An existing folder is reused as it is; overwriteBehaviour does not apply to
     * folders.
     */
    private String recoveryFolder(DriveItem driveItem) {
        getSessionFactory().log("recovery container", driveItemRow);
        // Create container if null
        if (Objects.isNull(driveItem) || StringUtils.isEmpty(driveItem.getId())) {
            UploadItemRequest folderRequest = new UploadItemRequest();
            folderRequest.setName(this.driveItemRow.getName());
            folderRequest.setFolder(new Folder());
            // Unlike getBasePath, this always uses the items/{id} form, so a "root" parent gives
            // D/items/root/children.
            String path = String.join("/", getDriveItemPath(), "children");
            GateCriteria criteria = Office365Util.createCriteriaV1(path)
                    .setBody(folderRequest, BodyFormat.OBJECT);
            try {
                driveItem = getSessionFactory().getGateFactory().getDriveItemGate().createFolder(criteria);
                updateModifiedBy(driveItem);
            } catch (CommonException ex) {
                // A CONFLICT means a same-named item already exists; it is fetched again, and only
                // a failed fetch is fatal.
                if (!Objects.equals(ExceptionCode.CONFLICT, ex.getCode())) {
                    throw ex;
                } else {
                    getSessionFactory().info("Conflict create resource \"{}\"", ex.getMessage());
                    driveItem = getDriveItem();
                    if (Objects.isNull(driveItem)) {
                        throw CommonException.build("The resource exists but cannot be obtained", ex);
                    }
                }
            }
            // Counted only when the folder was not found at first, whether it was then created or
            // fetched after a conflict.
            getSessionFactory().getDetailedFolders().getProcessedCount().incrementAndGet();
        }

        // process child items of the container
        if (lastItem) {
            // Children are read from the source savepoint by the backed-up folder's row id, while
            // their new parent is the restored folder's id.
            PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
            List<DriveItemRow> driveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao()
                    .getActiveItemRows(currentSP, driveItemRow.getId());
            for (DriveItemRow driveItemRow : driveItemRows) {
                handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEid, driveItem.getId(), true, recoveryQueue,
                        asyncEnabled));
            }
        }

        // The optional callback is read from the session cache under transferCallBackFunction;
        // when it is absent nothing is reported.
        Consumer<Pair<DriveItemRow, DriveItem>> data =
                getSessionFactory().peekCachedValue("transferCallBackFunction");
        if (Objects.nonNull(data)) {
            data.accept(Pair.of(driveItemRow, driveItem));
        }
        return driveItem.getId();
    }

    private String getDriveItemPath() {
        return getDriveItemPath(itemEid);
    }

    /**
     * Only PATH_IS_TOO_LONG counts as ignorable.
     */
    public boolean isIgnorableException(CommonException exception) {
        return isPathIsTooLongException(exception);
    }

    private boolean isPathIsTooLongException(CommonException exception) {
        return exception.getCode() == ExceptionCode.PATH_IS_TOO_LONG;
    }

    @Override
    public boolean asyncEnabled() {
        return asyncEnabled;
    }

    @Override
    public void executeConcurrentProcess() {
        // Entry point for queued handlers; the id returned by recoverFile is discarded.
        recoverFile();
    }

    /**
     * A LOCKED failure is rewrapped with the DRIVE_ITEM_LOCKED error id, keeping the LOCKED code
     * and the original as cause; every other CommonException is rethrown unchanged.
     */
    public String recoverFile() {
        try {
            return doRecoverFile();
        } catch (CommonException ex) {
            if (ex.getCode() == ExceptionCode.LOCKED) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.DRIVE_ITEM_LOCKED.getCode())
                        .setCode(ExceptionCode.LOCKED)
                        .setCause(ex)
                        .build();
            }
            throw ex;
        }
    }

    /**
     * Recovers one file and returns the id of the item found by name after upload. It returns null
     * when no blob file exists or when the final lookup finds nothing. SKIP returns the existing
     * id without uploading.
     */
    private String doRecoverFile() {
        getSessionFactory().isAborted();
        DriveItem driveItem = getDriveItem();
        getSessionFactory().log("recovery item", driveItemRow);
        // Handle an already existing item according to the overwrite behaviour
        if (Objects.nonNull(driveItem) && StringUtils.notEmpty(driveItem.getId())) {
            // The switch runs only when a same-named item exists; otherwise the upload goes ahead
            // whatever the setting.
            switch (overwriteBehaviour) {
                case SKIP -> {
                    getSessionFactory().info("Skip item!");
                    return driveItem.getId();
                }
                case OVERWRITE -> {
                    getSessionFactory().info("Remove item!");
                    // OVERWRITE deletes the existing item first, so the upload below creates it
                    // again.
                    GateCriteria criteria = Office365Util.createCriteriaV1(getDriveItemPath(driveItem.getId()));
                    getSessionFactory().getGateFactory().getDriveItemGate().remove(criteria);
                }
                case RENAME -> {
                    String name = driveItemRow.getName();
                    // For report.v2.docx the base is report.v2, the renamed base gets .docx
                    // appended, and any colon becomes a dash; a name without a dot gets no
                    // extension.
                    if (name.contains(".")) {
                        name = name.substring(0, name.lastIndexOf("."));
                    }
                    // Office365Util.rename is given the item name limit, and the extension is
                    // appended afterward.
                    String newName = Office365Util.rename(name, OneDriveUtil.MAX_DRIVE_ITEM_NAME_LENGTH);
                    if (driveItemRow.getName().contains(".")) {
                        newName += driveItemRow.getName().substring(driveItemRow.getName().lastIndexOf("."));
                    }
                    newName = newName.replace(":", "-");
                    getSessionFactory().info("Rename item \"{}\" => \"{}\"!", driveItemRow.getName(), newName);
                    // Changing the row's name makes the upload and the later getDriveItem use the
                    // new name.
                    driveItemRow.setName(newName);
                }
                default -> {
                }
            }
        }
        // The row's point id selects the point row under which the blob is stored.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(driveItemRow.getPointId());
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);

        File file = getBlobFile(pointRow);
        // A missing blob file ends recovery with null and no upload.
        if (!file.exists()) {
            getSessionFactory().warn("Zero file content size \"{}\"", driveItemRow.getName());
            return null;
        } else {
            // Empty files go through a single PUT of the content, non-empty ones through an upload
            // session.
            if (Objects.equals(0L, file.length())) {
                uploadCurrentItemFileZero(file);
            } else {
                uploadCurrentItem(file);
            }
        }

        // Prepared blobs for this row are removed once the upload call has returned.
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(driveItemRow), BlobPrefix.OFFICE365_DRIVE_ITEM);
        // get the created drive item
        DriveItem createdDriveItem = getDriveItem();
        // The item is looked up again by its possibly renamed name to learn the new id; null here
        // ends recovery without counting the file.
        if (Objects.isNull(createdDriveItem)) {
            return null;
        }
        updateModifiedBy(createdDriveItem);
        getSessionFactory().getDetailedFiles().getProcessedCount().incrementAndGet();

        Consumer<Pair<DriveItemRow, DriveItem>> data =
                getSessionFactory().peekCachedValue("transferCallBackFunction");
        if (Objects.nonNull(data)) {
            data.accept(Pair.of(driveItemRow, createdDriveItem));
        }
        return createdDriveItem.getId();
    }

    /**
     * Sets the SharePoint Editor field of the restored item to the backed-up modifiedBy account
     * through ValidateUpdateListItem. Each precondition below ends the method quietly with a debug
     * line: certificate authorization, a modifiedBy value, a site URL, a base URL, a drive id, a
     * list id cached under that drive id, and a list item. Post failures and non-OK statuses only
     * log warnings, so restore never fails here.
     */
    @SuppressWarnings("all")
    private void updateModifiedBy(DriveItem driveItem) {
        if (SessionUtil.getClientCertificate(getSessionFactory()).length == 0) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to non certificate authorization");
            return;
        }
        if (StringUtils.isEmpty(driveItemRow.getModifiedBy())) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to undefined user");
            return;
        }
        // The download URL is preferred, and the web URL is the fallback.
        String siteWebUrl = CommonUtils.valueOrDefault(driveItem.getDownloadUrl(), driveItem.getWebUrl());
        if (StringUtils.isEmpty(siteWebUrl)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'SiteWebUrl', DriveItem: \"{}\"", driveItem);
            return;
        }
        String baseUrl = OneDriveUtil.extractBaseUrl(siteWebUrl).orElse(null);
        if (StringUtils.isEmpty(baseUrl)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'BaseUrl', SiteWebUrl: \"{}\"", siteWebUrl);
            return;
        }
        String driveId = org.apache.commons.lang3.StringUtils.substringAfter(driveEid, "/");
        if (StringUtils.isEmpty(driveId)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'ExternalDriveId', DriveEid: \"{}\"", driveEid);
            return;
        }
        // The list id must already be in the session cache under the drive id key; this method
        // never fills it.
        String listId = getSessionFactory().peekCachedValue(driveId);
        if (StringUtils.isEmpty(listId)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'ListId'");
            return;
        }
        DriveItem listItem = OneDriveUtil.getDriveItemAsList(getSessionFactory(), driveId, driveItem);
        if (Objects.isNull(listItem) || StringUtils.isEmpty(listItem.getId())) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'DriveItem'");
            return;
        }

        JsonObject userPart = new JsonObject();
        userPart.addProperty("FieldName", "Editor");
        // Editor is given as a claims key: i:0#.f|membership| followed by the stored modifiedBy
        // login.
        userPart.addProperty("FieldValue", "[{'Key':'i:0#.f|membership|" + driveItemRow.getModifiedBy() + "'}]");
        JsonArray values = new JsonArray();
        values.add(userPart);

        JsonObject bodyBasePart = new JsonObject();
        bodyBasePart.add("formValues", values);
        bodyBasePart.addProperty("bNewDocumentUpdate", true);

        URI uri = URI.create(siteWebUrl);
        // The path joins baseUrl, _api, Web, the Lists segment with the list id between the guid
        // prefix and suffix, and the Items segment with the list item id in round brackets, ending
        // at ValidateUpdateListItem.
        GateCriteria criteria = GateCriteria.create(String.join("/", baseUrl, SP_API_PATH, SP_WEB_PATH,
                        SP_LIST_PATH + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        SP_ITEM_PATH + StringUtils.wrapRoundBrackets(listItem.getId()), "ValidateUpdateListItem"))
                .setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
                .setHeader("Content-Type", APPLICATION_JSON_ODATA_VERBOSE)
                .setHeader("Accept", APPLICATION_JSON_ODATA_VERBOSE)
                .setBody(gson.toJson(bodyBasePart), BodyFormat.JSON)
                .setResource(uri.getScheme() + "://" + uri.getAuthority());
        try {
            ResponseEntity<Object> responseEntity = getSessionFactory().getGateFactory().getSystemGate()
                    .post(criteria, Object.class);
            HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
            if (Objects.equals(HttpStatus.OK, statusCode)) {
                getSessionFactory().info("Successfully updated 'ModifyBy' for \"{}\"", driveItemRow.getName());
            } else {
                getSessionFactory().warn("Cannot update 'ModifyBy' for \"{}\", status \"{}\"",
                        driveItemRow.getName(), statusCode);
            }
        } catch (Exception ex) {
            CommonException.ignore(ex);
            getSessionFactory().warn("Cannot update 'ModifyBy' for \"{}\": {}",
                    driveItemRow.getName(), ex.getMessage());
        }
    }

    /**
     * Rows without a chunk count take their file straight from the file DAO. Chunked rows are
     * first prepared from the point, and the file is built as blobPath/prefix/blobFileName;
     * deletedPreparedBlobs later clears those prepared blobs.
     */
    private File getBlobFile(PointRow pointRow) {
        File file;
        if (Objects.isNull(driveItemRow.getChunkCount())) {
            // no chunk count: take the blob file directly
            file = getSessionFactory().getDaoFactory().getFileDao().getFile(driveItemRow, pointRow,
                    BlobPrefix.OFFICE365_DRIVE_ITEM);
        } else {
            OneDriveUtil.prepareBlobsForRows(getSessionFactory(), Collections.singletonList(driveItemRow), pointRow);
            file = new File(String.join("/", SaaS2StreamUtils.getBlobPath(getSessionFactory()),
                    StringUtils.getCorrectedBlobPrefix(BlobPrefix.OFFICE365_DRIVE_ITEM.getPrefix()),
                    getSessionFactory().getDaoFactory().getFileDao().getBlobFileName(driveItemRow)));
        }
        return file;
    }

    /**
     * Always the items/{id} form, e.g. D/items/42.
     */
    private String getDriveItemPath(String driveItemEid) {
        return String.join("/", driveEid, "items", driveItemEid);
    }

    /**
     * Uploads a non-empty file through a resumable session. Each loop pass creates a new session
     * with a new Chunk and rereads the file from the start, so a retry never resumes a half-sent
     * session.
     */
    private void uploadCurrentItem(File file) {
        long totalSize = file.length();
        ODataType systemInfo = new ODataType();
        systemInfo.setType("microsoft.graph.fileSystemInfo");
        UploadItemRequest itemRequest = new UploadItemRequest();
        itemRequest.setName(driveItemRow.getName());
        itemRequest.setFileSystemInfo(systemInfo);
        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.setItem(itemRequest);

        // PUT {base-path}:/{item-name}:/createUploadSession
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", getBasePath() + ":",
                        driveItemRow.getName() + ":", "createUploadSession"))
                .setBody(uploadRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.PUT);
        int attempts = 0;
        int invalidResponseAttempts = 0;
        while (true) {
            // Failures while creating the session are outside the try below, so they propagate at
            // once without retry.
            UploadSessionResponse uploadSession = getSessionFactory().getGateFactory().getDriveItemGate()
                    .createUploadSession(criteria
                            .setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                            .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts)));

            // upload data
            long chunkSize = Math.min(ApplicationContextProvider.getLongEnvironmentProperty("odRecoveryChunkSize", 20L * 1024 * 1024), driveItemRow.getSize());
            // Chunk size is the odRecoveryChunkSize property, default 20 MiB, capped at the row's
            // recorded size: a 50 MiB row uses 20 MiB chunks, and a 5 MiB row uses one 5 MiB
            // chunk.
            Chunk chunk = new Chunk(totalSize, chunkSize);
            Consumer<byte[]> callback = configUploadCallback(chunk, uploadSession.getUploadUrl());

            try {
                try (InputStream is = Files.newInputStream(file.toPath())) {
                    // readTo passes the stream's data to the callback, which sends it to the
                    // session URL; any failure is turned into a CommonException for the handling
                    // below.
                    getSessionFactory().getDaoFactory().getFileDao().readTo(is, callback);
                } catch (Exception ex) {
                    throw CommonException.build(ex);
                }
            } catch (CommonException ex) {
                // PARSE and RESOURCE_MODIFIED restart the upload with no delay. They share one
                // counter, and the error is thrown once it goes past 100.
                if (Stream.of(ExceptionCode.PARSE, ExceptionCode.RESOURCE_MODIFIED)
                        .anyMatch(code -> Objects.equals(code, ex.getCode()))) {
                    getSessionFactory().warn("Endless repetition: {}", ex.getMessage());
                    if (invalidResponseAttempts++ > 100) {
                        getSessionFactory().warn("Skip item because all attempts " +
                                "return an incorrect response \"{}\"", driveItemRow.getName());
                        throw ex;
                    }
                    continue;
                } else if (ex.getMessage().contains("generalException - General exception while processing")) {
                    // A general exception from the service is not retried. A warning with the
                    // create-session location is recorded, and the method returns normally,
                    // leaving doRecoverFile to its final lookup.
                    getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                            .setInternalId(driveItemRow.getExternalId())
                            .setLocation(String.join("/", getBasePath() + ":",
                                    driveItemRow.getName() + ":", "createUploadSession"))
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error390.name())
                            .setErrorDescription(ex.getMessage()));
                    getSessionFactory().warn("Skip item because all attempts " +
                            "return an incorrect response \"{}\"", driveItemRow.getName());
                    return;
                } else {
                    // Only ITEM_NOT_FOUND is retried, after a sleep, and any other code is thrown
                    // at once; because the check comes before the increment, the 21st
                    // ITEM_NOT_FOUND is thrown.
                    if (attempts++ >= 20 || !Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)) {
                        throw ex;
                    }
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Sends the whole file as the body of a PUT to the item's content path, through the same gate
     * method that creates upload sessions; a non-null response is logged as a warning.
     */
    private void uploadCurrentItemFileZero(File file) {
        // PUT {base-path}:/{filename}:/content
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", getBasePath() + ":",
                        driveItemRow.getName() + ":", "content"))
                .setBody(file, BodyFormat.FILE)
                .setHttpMethod(HttpMethod.PUT);
        Object response = getSessionFactory().getGateFactory().getDriveItemGate()
                .createUploadSession(criteria);
        if (Objects.nonNull(response)) {
            getSessionFactory().warn("Zero file content size \"{}\"", driveItemRow.getName());
        }
    }

    /**
     * Builds the upload action for one session URL and one Chunk. The chunk keeps the current
     * start offset across calls, so the data must arrive in file order.
     */
    private Consumer<byte[]> configUploadCallback(Chunk chunk, String uploadUrl) {
        return data -> {
            // Empty data and a zero chunk size are ignored, and the chunk is not advanced.
            if (data.length == 0 || chunk.getChunkSize() == 0) {
                return;
            }

            // Set once a reply is anything but Unauthorized; the loop retries only after
            // Unauthorized.
            boolean uploaded = false;
            // retries left for unauthorized responses
            int attempts = 5;
            // At most 5 tries per piece, and all 5 must end in Unauthorized before the piece
            // fails.
            do {
                // Both null and any ranges text count as success; only the literal reply
                // Unauthorized triggers a wait and a retry.
                String nextExpectedRanges = getSessionFactory().getGateFactory().getDriveItemGate()
                        .upload(uploadUrl, chunk.getStart(), data, chunk.getTotalSize());
                if (Objects.nonNull(nextExpectedRanges)) {
                    if ("Unauthorized".equals(nextExpectedRanges)) {
                        getSessionFactory().warn("Cannot upload chunk for \"{}\". Range \"{}\". (HTTP {})",
                                driveItemRow.getName(), chunk.getAsRange(), "401");
                        // Waits a number of minutes from RestUtil.getRetryAfter before the same
                        // piece is sent again at the same start offset.
                        ThreadUtils.sleep(RestUtil.getRetryAfter("1"), TimeUnit.MINUTES);
                        attempts--;
                    } else {
                        getSessionFactory().info("Processed driveItem \"{}\". " +
                                "Range \"{}\". Chunk size: \"{}\"", driveItemRow.getName(),
                                chunk.getAsContentRange(), chunk.getChunkSize());
                        uploaded = true;
                    }
                } else {
                    uploaded = true;
                }
            }
            while (!uploaded && attempts != 0);
            // After 5 unauthorized replies the upload fails, so no later chunk is sent at a wrong
            // start offset.
            if (uploaded) {
                chunk.next();
            } else {
                // Thrown inside readTo, so uploadCurrentItem sees it as a CommonException and
                // applies its retry rules.
                throw CommonException.build("Cannot upload chunk for \"%s\". Range \"%s\". (HTTP %s)",
                        driveItemRow.getName(), chunk.getAsRange(), "401");
            }
        };
    }
}
