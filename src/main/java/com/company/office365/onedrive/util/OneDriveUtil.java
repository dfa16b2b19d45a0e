/*
 * Turns stored OneDrive drive and drive-item rows into protobuf entries and search results, and
 * downloads item content into the repository and reads it back. Item paths are built by walking
 * parent ids up through the item DAO, or through an in-memory list of wrappers first. downloadFile
 * fetches content in HTTP ranges and handles retries, throttling and expired download URLs. It
 * counts bytes in the session's shared processed-size counter and the detailed file counters.
 * Outside SaaS each range is stored as its own blob, keyed by stubDriveItem with indexes from 1,
 * and the row records how many there are. prepareBlobsForRows later uses the same keys to join
 * those blobs back into one file per item.
 */
package com.company.office365.onedrive.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler.DriveItemWrapper;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static com.company.core.util.SaaS2StreamUtils.getBlobPath;
import static com.company.office365.onedrive.handler.OpenHandler.getDriveRow;
import static com.company.office365.util.Office365Util.createCriteriaV1;
import static com.company.product.data.BlobPrefix.OFFICE365_DRIVE_ITEM;
import static com.company.product.exception.ExceptionCode.EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL;
import static com.company.product.exception.ExceptionCode.MS_GRAPH_INTERNAL_ERROR;
import static com.company.product.exception.ExceptionCode.RESOURCE_NOT_FOUND;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static com.company.product.util.Constants.MILLIS_IN_TEN_SECONDS;
import static com.company.product.util.FileUtils.createTempFile;
import static com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.getContainerOrNothingFlag;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

public abstract class OneDriveUtil {

    public static final int MAX_DRIVE_NAME_LENGTH = 255;
    public static final int MAX_DRIVE_ITEM_NAME_LENGTH = 511;
    public static final String ONE_NOTE_EXT_ONE = ".one";
    public static final String ONE_NOTE_EXT_ONETOC2 = ".onetoc2";

    /**
     * The modified time falls back to the created time when it is null and is turned from
     * milliseconds into whole seconds by integer division, so 1500 ms becomes 1. Every drive gets
     * the same drive flag, and its id is the row's vid.
     */
    public static Office365Info.DriveItem.Builder driveToProtobuf(DriveRow row) {
        return Office365Info.DriveItem.newBuilder()
                .setModified(CommonUtils.valueOrDefault(row.getModified(), row::getCreated).getTime() / MILLIS_IN_SECOND)
                .setFlags(JavaProtocolExtender.getDriveFlag())
                .setName(row.getName())
                .setId(row.toVid());
    }

    /**
     * Built the same way as a drive entry, but the flags come from whether the row is a container,
     * and a null size is sent as 0.
     */
    public static Office365Info.DriveItem.Builder driveItemToProtobuf(DriveItemRow row) {
        Long size = row.getSize();
        return Office365Info.DriveItem.newBuilder()
                .setModified(CommonUtils.valueOrDefault(row.getModified(), row::getCreated).getTime() / MILLIS_IN_SECOND)
                .setName(row.getName())
                .setFlags(getContainerOrNothingFlag(row.isContainer()))
                .setId(row.toVid())
                .setSize(Objects.nonNull(size) ? size : 0);
    }

    /*
     * DO NOT CALL the method in loops. Better to use the Mappers and call getFullDriveItemPathRowsByMappers
     */
    public static String getFullDriveItemPath(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        // The leading empty element makes the joined string start with a slash, so ancestors named
        // "A" then "B" give "/A/B". Only ancestor names are joined here; the item's own name is
        // not appended.
        List<DriveItemRow> driveItemRows = getFullDriveItemPathRows(sessionFactory, driveItemRow);
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.addAll(driveItemRows.stream().map(DriveItemRow::getName).collect(Collectors.toList()));
        return String.join("/", paths);
    }


    /*
     * DO NOT CALL the method in loops. Better to use the Mappers and call getFullDriveItemPathRowsByMappers
     */
    public static String getFullDriveItemPathVid(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, DriveRow driveRow) {
        // Gives "/" + drive vid + ancestor vids from the root down + the item's own vid, for
        // example "/d/p1/p2/i".
        List<DriveItemRow> driveItemRows = getFullDriveItemPathRows(sessionFactory, driveItemRow);
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.add(driveRow.toVid());
        paths.addAll(driveItemRows.stream().map(Row::toVid).collect(Collectors.toList()));
        paths.add(driveItemRow.toVid());
        return String.join("/", paths);
    }

    /**
     * Each step fetches the parent by id from the DAO until a row with an empty parent id is
     * reached. That top row is also collected. The list is then reversed so it runs from the top
     * down. An item whose own parent id is empty yields an empty list.
     */
    public static List<DriveItemRow> getFullDriveItemPathRows(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        List<DriveItemRow> driveItemRows = new ArrayList<>();
        while (!StringUtils.isEmpty(driveItemRow.getParentId())) {
            driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao().get(driveItemRow.getParentId());
            driveItemRows.add(driveItemRow);
        }
        Collections.reverse(driveItemRows);
        return driveItemRows;
    }

    /**
     * Walks up the same way as getFullDriveItemPathRows, but looks for each parent among the
     * wrappers' rows first. It reads the DAO only when the parent is not found there. The wrappers
     * are mapped to rows again at every level, so the cost grows with depth times the list size.
     */
    public static List<DriveItemRow> getFullDriveItemPathRowsByMappers(OneDriveSessionFactory<?, ?> sessionFactory,
                                                                       DriveItemRow driveItemRow,
                                                                       List<DriveItemWrapper> driveItemWrappers) {
        List<DriveItemRow> driveItemRows = new ArrayList<>();
        while (!StringUtils.isEmpty(driveItemRow.getParentId())) {
            DriveItemRow parentDriveItemRow = findDriveItemRowById(driveItemWrappers.stream()
                    .map(DriveItemWrapper::getDriveItemRow).collect(Collectors.toList()), driveItemRow.getParentId());
            if (Objects.isNull(parentDriveItemRow)) {
                driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao().get(driveItemRow.getParentId());
            } else {
                driveItemRow = parentDriveItemRow;
            }
            // A row taken from the wrappers or the DAO may carry an empty name. Its name is then
            // reloaded by id, so the path built from these rows has no empty segment unless that
            // reload fails.
            if (StringUtils.isEmpty(driveItemRow.getName())) {
                loadDriveItemName(sessionFactory, driveItemRow);
            }
            driveItemRows.add(driveItemRow);
        }
        Collections.reverse(driveItemRows);
        return driveItemRows;
    }

    /**
     * Any failure in the lookup is swallowed by silentlyContinue, and the row keeps its old name.
     */
    private static void loadDriveItemName(OneDriveSessionFactory<?, ?> sessionFactory,
                                          DriveItemRow driveItemRow) {
        ThrowableUtils.silentlyContinue(() ->
                driveItemRow.setName(sessionFactory.getDaoFactory().getDriveItemDao().get(driveItemRow.getId()).getName()), null);
    }

    /**
     * Linear scan that returns the first row with an equal id, or null when none matches.
     */
    private static DriveItemRow findDriveItemRowById(List<DriveItemRow> existDriveItemRows, String id) {
        return existDriveItemRows.stream().filter(n -> Objects.equals(n.getId(), id)).findFirst().orElse(null);
    }

    /**
     * Results from each filter are merged into a set, and equal rows collapse into one. The limit
     * is checked only after a filter's whole result has been added, so the set can pass it. For
     * example, with a limit of 10 and a first filter that matches 15 rows, all 15 are returned.
     */
    public static Set<DriveItemRow> getDriveItemRows(OneDriveSessionFactory<?, ?> sessionFactory, List<StringFilter> messagesList, String driveId, String parentId, int limit) {
        Set<DriveItemRow> driveItemRows = new HashSet<>();
        for (StringFilter stringFilter : messagesList) {
            driveItemRows.addAll(searchDriveItems(sessionFactory, stringFilter, driveId, parentId));
            if (driveItemRows.size() >= limit) {
                break;
            }
        }
        return driveItemRows;
    }

    public static List<DriveItemRow> searchDriveItems(OneDriveSessionFactory<?, ?> sessionFactory,
                                                      StringFilter stringFilter,
                                                      String driveId,
                                                      String parentId) {
        // The search is scoped to the point row found under the source savepoint's id, and to the
        // given drive and parent.
        RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(sessionFactory);
        String directorSavepointId = savepoint.getId();

        OneDriveDaoFactory daoFactory = sessionFactory.getDaoFactory();
        PointDao pointDao = daoFactory.getPointDao();

        PointRow pointRow = pointDao.get(directorSavepointId);
        DriveItemRow driveItemFilter = new DriveItemRow();
        driveItemFilter.setPointId(pointRow.getId());
        driveItemFilter.setDriveId(driveId);
        driveItemFilter.setParentId(parentId);
        // valueOf needs the key to equal an enum constant name exactly. Any other key throws
        // IllegalArgumentException before the switch is reached.
        KeySearch keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {

            case name:
                // The pattern is wrapped in percent signs, so "report" becomes "%report%".
                driveItemFilter.setName(StringUtils.wrap(stringFilter.getPattern(), "%"));
                return daoFactory.getDriveItemDao().search(driveItemFilter);
            default:
                throw CommonException.build("Unknown key \"%s\"", keySearch.name());
        }
    }

    /**
     * Drive names are matched against each filter pattern as a case-insensitive substring. The
     * limit is checked before every filter, so the result never grows past it. Once the limit is
     * reached, each later drive breaks out at once, and a limit of 0 returns an empty set.
     */
    public static Collection<Office365Info.DriveItem> getDriveRows(OneDriveSessionFactory<?, ?> sessionFactory, List<StringFilter> messagesList, int limit) {
        Set<Office365Info.DriveItem> results = new HashSet<>();
        Office365Info.OneDriveInfo.Builder builder = getDriveRow(sessionFactory);
        for (Office365Info.DriveItem driveItem : builder.getDriveList()) {
            for (StringFilter stringFilter : messagesList) {
                if (results.size() >= limit) {
                    break;
                }
                KeySearch keySearch = KeySearch.valueOf(stringFilter.getKey());
                switch (keySearch) {
                    case name:
                        if (driveItem.getName().toLowerCase().contains(stringFilter.getPattern().toLowerCase())) {
                            results.add(driveItem);
                        }
                        break;
                    default:
                        throw CommonException.build("Unknown key \"%s\"", keySearch.name());
                }
            }
        }
        return results;
    }

    /**
     * Only containers are resized, and nothing happens when the "disableCalculateFolderSize"
     * argument is true. The size is summed by the DAO over the item's id and the ids from
     * getAllParentIds for this point. Any failure is ignored, and the row then keeps its previous
     * size.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, String pointId) {
        try {
            if (!driveItemRow.isContainer())
                return;
            boolean needRecalculateSize = !ProtobufUtil.getJavaBoolArg(sessionFactory, "disableCalculateFolderSize");
            if (!needRecalculateSize)
                return;
            List<String> parentIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointId);
            Long size = sessionFactory.getDaoFactory().getDriveItemDao().size(driveItemRow.getId(), parentIds);
            driveItemRow.setSize(size);
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Unlike the item overload this runs with no flag check. It stores the drive DAO's sum as the
     * drive's used size, and failures are ignored the same way.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow, String pointId) {
        try {
            List<String> parentIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointId);
            Long size = sessionFactory.getDaoFactory().getDriveDao().size(driveRow.getId(), parentIds);
            driveRow.setUsedSize(size);
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Resolves the path one segment at a time under the previous segment's id, starting with a
     * null parent. Names match case-insensitively and the first match wins. The result is the row
     * for the last segment, or null when a segment has no match.
     */
    public static DriveItemRow findDriveItemByPath(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                   String driveId, String driveItemPath) {
        String[] paths = driveItemPath.split("/");
        // One filter object is reused for every segment, and only its parent id and name change
        // between searches.
        DriveItemRow driveItemFilter = new DriveItemRow();
        driveItemFilter.setPointId(pointRow.getId());
        driveItemFilter.setDriveId(driveId);
        DriveItemRow driveItemRow = null;
        for (String driveItemName : paths) {
            String parentId = (driveItemRow != null) ? driveItemRow.getId() : null;
            driveItemFilter.setParentId(parentId);
            driveItemFilter.setName(driveItemName);
            List<DriveItemRow> driveItemRows = sessionFactory.getDaoFactory().getDriveItemDao().search(driveItemFilter);
            // The DAO search result is narrowed to an exact, case-insensitive name match, and the
            // first one is taken.
            driveItemRow = driveItemRows.stream().filter(di -> di.getName().equalsIgnoreCase(driveItemName)).findFirst().orElse(null);
            if (driveItemRow == null) {
                break;
            }
        }
        return driveItemRow;
    }

    public static String getEtagFromRawData(String rawEtag) {
        // Takes the text between the first "{" and the next "}" and lowercases it, so
        // "\"{AB-12},3\"" gives "ab-12". The input must contain both braces. Otherwise
        // substringBetween returns null and toLowerCase throws NullPointerException.
        return org.apache.commons.lang3.StringUtils.substringBetween(rawEtag, "{", "}").toLowerCase();
    }

    /*
     * In SaaS the row itself is used as the blob key; otherwise every chunk gets a stub row with an indexed id.
     */
    public static Row stubDriveItem(SessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, int index) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            return driveItemRow;
        }
        PointRow stub = new PointRow();
        // The stub PointRow only carries an id made from the row's blob file name, a dash and the
        // chunk index. A name "x" with index 2 gives "x-2". preloadDriveItemsInChunk rebuilds the
        // same ids to find the chunks again.
        stub.setId(String.join("-", sessionFactory.getDaoFactory().getFileDao().getBlobFileName(driveItemRow), index + ""));
        return stub;
    }

    /**
     * Saves an empty stream as the item's single blob but adds the row's recorded size to the
     * processed total. Outside SaaS it records one chunk, so the item can be joined like any
     * chunked download. Only a CommonException is retried. With the check attempts++ >= 20 there
     * are at most 21 tries, with ten seconds between them, before the last exception is rethrown.
     */
    public static void downloadEmptyFile(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, PointRow pointRow) {
        int attempts = 0;

        while (true) {
            try {
                sessionFactory.isAborted();
                int chunkIdx = 1;
                boolean isSaaS = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory);
                InputStream is = new ByteArrayInputStream("".getBytes());
                // In SaaS stubDriveItem already returns the row itself, so both branches of this
                // condition pass the same key there.
                sessionFactory.getDaoFactory().getFileDao().save(is,
                        pointRow, isSaaS ? driveItemRow : stubDriveItem(sessionFactory, driveItemRow, chunkIdx), OFFICE365_DRIVE_ITEM);
                long processedByteSize = driveItemRow.getSize();
                chunkIdx += 1;
                sessionFactory.getProcessedSize().addAndGet(processedByteSize);
                if (!isSaaS) {
                    driveItemRow.setChunkCount(chunkIdx - 1);
                }
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, driveItemRow));
                sessionFactory.getDetailedFiles().getProcessedCount().incrementAndGet();
                sessionFactory.getDetailedFiles().getSavedCount().incrementAndGet();
                return;
            } catch (CommonException ex) {
                if (attempts++ >= 20)
                    throw ex;
                ThreadUtils.sleep(MILLIS_IN_TEN_SECONDS);
            }
        }
    }

    /**
     * chunks lists the range sizes to try in order and must hold at least one, since chunks[0] is
     * read at once. Each successful range is saved and counted. On success attempts goes back to
     * 0, and the loop runs until the Chunk reports a size of 0. isAborted runs outside the try, so
     * whatever it throws is not retried.
     */
    public static void downloadFile(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow,
                                    GateCriteria criteria, PointRow pointRow, long[] chunks, String baseUrl) {
        int chunkSizeIndex = 0;
        int chunkIdx = 1;
        int attempts = 0;

        Chunk chunk = new Chunk(driveItemRow.getSize(), chunks[chunkSizeIndex++]);
        long processedItemSize = 0;
        Path tempPath = null;
        File targetFile = null;

        boolean isSaaS = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory);
        if (isSaaS) {
            targetFile = sessionFactory.getDaoFactory().getFileDao().getFile(driveItemRow, pointRow, OFFICE365_DRIVE_ITEM);
            // In SaaS the ranges are gathered in a temp file under the repository's
            // "NakivoBackup/nbr_tmp" folder, which is created if it is missing. The temp file
            // replaces targetFile only after every range has arrived.
            String filePath = String.join("/", RepositoryUtil.getRepositoryPath(sessionFactory), "NakivoBackup", "nbr_tmp");
            new File(filePath).mkdirs();
            tempPath = createTempFile("temp-", null, filePath).toPath();
        }
        String newDownloadUrl = null;
        do {
            sessionFactory.isAborted();
            ResponseEntity<InputStream> responseEntity = null;
            try {
                // A download URL fetched after a token expiry replaces the request URI. Clearing
                // newDownloadUrl after a success does not restore the old URI, because the
                // criteria keeps the new one.
                if (newDownloadUrl != null) {
                    criteria.setUri(newDownloadUrl);
                }
                // The same range string is sent in both the x-ms-range and Range headers.
                criteria.setHeader("x-ms-range", chunk.getAsRange())
                        .setHeader("Range", chunk.getAsRange());
                responseEntity = sessionFactory.getGateFactory().getDriveItemGate().get(criteria, new ParameterizedTypeReference<InputStream>() {
                });
                // validateResponse returns true for 200 and 206 and false for the statuses worth
                // waiting on. It throws for the rest, and those go to the catch below.
                if (validateResponse((HttpStatus) responseEntity.getStatusCode())) {
                    try (InputStream is = responseEntity.getBody()) {
                        // When the body is null nothing is saved or counted, yet the range is
                        // still treated as done and chunk.next() runs.
                        if (Objects.nonNull(is)) {
                            long processedByteSize = sessionFactory.getDaoFactory().getFileDao().save(is,
                                    pointRow, stubDriveItem(sessionFactory, driveItemRow, chunkIdx), OFFICE365_DRIVE_ITEM);
                            // In SaaS, whatever is at targetFile after the save is appended to the
                            // temp file and then deleted. The ranges therefore pile up in order in
                            // the temp file, and the next save starts from an empty target.
                            if (Objects.nonNull(targetFile)) {
                                try (InputStream src = Files.newInputStream(targetFile.toPath());
                                     OutputStream dst = Files.newOutputStream(tempPath, CREATE, APPEND)) {
                                    IOUtils.copyLarge(src, dst);
                                } finally {
                                    FileUtils.delete(targetFile); //delete temp blob file
                                }
                            }
                            chunkIdx += 1;
                            sessionFactory.getProcessedSize().addAndGet(processedByteSize);
                            processedItemSize += processedByteSize;
                        }
                    }
                    newDownloadUrl = null;
                    attempts = 0;
                    chunk.next();
                } else if (Objects.equals(responseEntity.getStatusCode(), HttpStatus.TOO_MANY_REQUESTS)) {
                    StreamUtils.close(responseEntity.getBody());
                    int retryAfterSeconds = RestUtil.getRetryAfter(responseEntity.getHeaders());
                    sessionFactory.getLogger().warn("Throttled! Retrying in {} seconds", retryAfterSeconds);
                    ThreadUtils.sleep(retryAfterSeconds, TimeUnit.SECONDS);
                } else {
                    StreamUtils.close(responseEntity.getBody());
                    // Each 416 reply counts. With attempts++ > 20 the 22nd one switches to the
                    // next size in chunks. attempts is not reset on a switch, so every further 416
                    // moves on again, and when no sizes are left it throws RETRY_REACHED. For
                    // example, with sizes {A, B, C} the 22nd 416 selects B, the 23rd selects C and
                    // the 24th throws.
                    if (Objects.equals(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, responseEntity.getStatusCode())) { //service returned error "Requested range not satisfiable"
                        if (attempts++ > 20) {
                            if (Objects.equals(chunks.length, chunkSizeIndex)) {
                                throw CommonException.newBuilder()
                                        .setMessage("Cannot download chunk for file \"%s\"", driveItemRow.getName())
                                        .setCode(ExceptionCode.RETRY_REACHED)
                                        .setDescription(String.format("%s %s", responseEntity.getStatusCode().value(), ((HttpStatus) responseEntity.getStatusCode()).getReasonPhrase()))
                                        .build();
                            }
                            long newChunkSize = chunks[chunkSizeIndex++];
                            chunk.setChunkSize(newChunkSize); //use the next chunk
                            sessionFactory.info("Switch to use the next chunk: " + newChunkSize);
                        }
                    }
                    // Timeouts and 503 replies land here too and just wait without counting an
                    // attempt. A 416 waits here after being counted.
                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                }
            } catch (Throwable th) {
                // The body is closed and the loop waits for the response's Retry-After before
                // deciding whether to give up. No wait happens when the request itself threw
                // before any response came back.
                if (Objects.nonNull(responseEntity)) {
                    StreamUtils.close(responseEntity.getBody()); //close stream if an exception was caught
                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                }
                // Every failure that raises an exception counts toward the same attempt counter as
                // the 416 replies. After the limit, the bytes this item already added to the
                // session's processed size are subtracted again, so the failed item leaves no
                // partial total, and the SaaS temp file is deleted.
                if (attempts++ > 20) {
                    sessionFactory.getProcessedSize().addAndGet(-processedItemSize); //revert processed size
                    if (Objects.nonNull(tempPath)) {
                        FileUtils.delete(tempPath.toFile());
                    }
                    throw CommonException.cast(th);
                }
                // An expired-token failure fetches a fresh download URL, and the next pass uses it
                // for the same range.
                if (th instanceof CommonException) {
                    if (Objects.equals(((CommonException) th).getCode(), EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL)) { //fetch new downLoad url
                        newDownloadUrl = refreshDriveItemDownloadUrl(sessionFactory, baseUrl, driveItemRow);
                    }
                }
            }
        } while (!Objects.equals(0L, chunk.getChunkSize()));
        // Outside SaaS the row records the number of ranges saved, since chunkIdx starts at 1 and
        // rises after each save. In SaaS the gathered temp file replaces the target blob file
        // instead.
        if (Objects.isNull(targetFile)) {
            driveItemRow.setChunkCount(chunkIdx - 1);
        } else {
            try {
                Files.move(tempPath, targetFile.toPath(), REPLACE_EXISTING);
            } catch (Exception ex) {
                throw CommonException.build(ex);
            }
        }
        // The row is handed to RowSaverProcess only after all its content is stored, and then the
        // processed and saved file counters each rise by one.
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, driveItemRow));
        sessionFactory.getDetailedFiles().getProcessedCount().incrementAndGet();
        sessionFactory.getDetailedFiles().getSavedCount().incrementAndGet();
    }

    /**
     * With a null baseUrl it returns null, and the request keeps its old URI. Otherwise it asks
     * the OAuth2 gate for a token, reads the item at "<baseUrl>/items/<externalId>" and returns
     * that item's download URL.
     */
    private static String refreshDriveItemDownloadUrl(OneDriveSessionFactory<?, ?> sessionFactory, String baseUrl, DriveItemRow driveItemRow) {
        if (baseUrl == null) {
            return null;
        }
        GateCriteria criteria = Office365Util.createCriteriaV1(
                String.join("/", baseUrl, "items", driveItemRow.getExternalId()));
        sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(true, null, null);
        DriveItem driveItem = sessionFactory.getGateFactory().getDriveItemGate().obtain(criteria);
        return driveItem.getDownloadUrl();
    }

    /**
     * UNAUTHORIZED maps to EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL, which makes downloadFile fetch a new
     * URL. 404 and 400 both map to RESOURCE_NOT_FOUND, which skipContent reports as error287. A
     * 500 carries the status code and reason in its description, and any status not listed throws
     * as unsupported.
     */
    private static boolean validateResponse(HttpStatus responseStatus) {
        switch (responseStatus) {
            case OK:
            case PARTIAL_CONTENT:
                return true;
            case REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
            case TOO_MANY_REQUESTS:
            case SERVICE_UNAVAILABLE:
            case REQUESTED_RANGE_NOT_SATISFIABLE:
                return false;
            case UNAUTHORIZED:  //it occurs when refresh token TTL expires this way we need to refresh downloadUrl
                throw CommonException.newBuilder()
                        .setCode(EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL)
                        .build();
            case NOT_FOUND:
            case BAD_REQUEST:
                throw CommonException.newBuilder()
                        .setCode(RESOURCE_NOT_FOUND)
                        .build();
            case INTERNAL_SERVER_ERROR:
                throw CommonException.newBuilder()
                        .setId(ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                        .setCode(MS_GRAPH_INTERNAL_ERROR)
                        .setDescription(String.format("%s %s", responseStatus.value(), responseStatus.getReasonPhrase()))
                        .build();
            default:
                throw CommonException.unsupported(responseStatus);
        }
    }

    /***
     * @param th  throwable
     * @param downloadUrl public web url
     * @param driveItemRow daoRow
     * @return true if need skip saving, return false otherwise
     */
    public static boolean skipContent(SessionFactory<?, ?> sessionFactory, Throwable th, String downloadUrl,
                                      DriveItemRow driveItemRow) {
        // A reason of FileNotFoundException, as found by ThrowableUtils.getReason, gives an
        // error302 warning with the exception's message. For a CommonException, FORBIDDEN gives
        // error302 and RESOURCE_NOT_FOUND gives error287 without a description. Expired-token,
        // retry-limit and Graph-internal codes give error276. Descriptions fall back to the
        // message when empty, and any other code or throwable returns false with no warning.
        if (ThrowableUtils.getReason(th) instanceof FileNotFoundException) {
            sessionFactory.addWarning(NotificationService.ID.error302, new ExtendedInfo()
                    .setLocation(downloadUrl)
                    .setInternalId(driveItemRow.getExternalId())
                    .setDateTime(DateTime.now())
                    .setSourceObject(driveItemRow.getName())
                    .setSystemErrorCode(NotificationService.ID.error302.name())
                    .setErrorDescription(th.getMessage()));
            return true;
        } else if (th instanceof CommonException) {
            CommonException ex = (CommonException) th;
            switch (ex.getCode()) {
                case FORBIDDEN:
                    sessionFactory.addWarning(NotificationService.ID.error302, new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error302.name())
                            .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription()));
                    return true;
                case RESOURCE_NOT_FOUND:
                    sessionFactory.addWarning(NotificationService.ID.error287, new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error287.name()));
                    return true;
                case EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL:
                case RETRY_REACHED:
                case MS_GRAPH_INTERNAL_ERROR:
                    sessionFactory.addWarning(NotificationService.ID.error276, new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error276.name())
                            .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription()));
                    return true;
            }
        }
        return false;
    }

    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<DriveItemRow> driveItemRows,
                                           PointRow pointRow) {
        // SaaS keeps each item in a single blob file, so there is nothing to prepare there.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory))
            return;
        String prefix = StringUtils.getCorrectedBlobPrefix(OFFICE365_DRIVE_ITEM.getPrefix());

        List<DriveItemRow> driveItemRowsInChunks = new ArrayList<>();
        List<DriveItemRow> driveItemRowsOnePack = new ArrayList<>();
        for (DriveItemRow driveItemRow : driveItemRows) {
            // Items whose full file already exists under the blob path are left out. Items with a
            // chunk count were stored range by range and are joined here. Items without one are
            // prepared as single blobs by RepositoryUtil.
            File tempFile = getTempFullOneDriveFile(sessionFactory, driveItemRow, prefix);
            if (tempFile.exists()) { // already preloaded
                continue;
            }
            if (Objects.nonNull(driveItemRow.getChunkCount())) {
                driveItemRowsInChunks.add(driveItemRow);
            } else { // without chunks
                driveItemRowsOnePack.add(driveItemRow);
            }
        }
        if (!driveItemRowsInChunks.isEmpty())
            preloadDriveItemsInChunk(sessionFactory, driveItemRowsInChunks, pointRow, prefix);
        if (!driveItemRowsOnePack.isEmpty())
            RepositoryUtil.prepareBlobsForRows(sessionFactory, driveItemRowsOnePack, pointRow, OFFICE365_DRIVE_ITEM);
    }

    /**
     * All chunk blobs for every pending item are requested in one prepareFiles call. Each item's
     * chunks 1 to chunkCount are then copied in index order into its full file, and each chunk
     * file is deleted after it is copied. A chunk count of 0 produces an empty file.
     */
    private static void preloadDriveItemsInChunk(SessionFactory<?, ?> sessionFactory,
                                                 List<DriveItemRow> driveItemRowsInChunks, PointRow pointRow, String prefix) {
        List<String> driveItemRowInChunkStubIds = new ArrayList<>();
        for (DriveItemRow driveItemRow : driveItemRowsInChunks) {
            File tempFile = getTempFullOneDriveFile(sessionFactory, driveItemRow, prefix);
            // An item whose full file already exists needs none of its chunks, so their ids are
            // not requested.
            if (tempFile.exists()) {// already preloaded
                continue;
            }
            for (int i = 1; i <= driveItemRow.getChunkCount(); i++) {
                driveItemRowInChunkStubIds.add(
                        sessionFactory.getDaoFactory().getFileDao().getBlobFileName(
                                stubDriveItem(sessionFactory, driveItemRow, i)));
            }
        }
        sessionFactory.getDaoFactory().getFileDao().prepareFiles(driveItemRowInChunkStubIds, pointRow, OFFICE365_DRIVE_ITEM);
        for (DriveItemRow driveItemRow : driveItemRowsInChunks) {
            File tempFile = getTempFullOneDriveFile(sessionFactory, driveItemRow, prefix);
            if (tempFile.exists()) {// already preloaded
                continue;
            }
            try (OutputStream os = Files.newOutputStream(tempFile.toPath())) {
                for (int i = 1; i <= driveItemRow.getChunkCount(); i++) {
                    File tmp = sessionFactory.getDaoFactory().getFileDao().getFile(
                            stubDriveItem(sessionFactory, driveItemRow, i), pointRow, OFFICE365_DRIVE_ITEM);
                    try (InputStream is = Files.newInputStream(tmp.toPath())) {
                        IOUtils.copyLarge(is, os);
                    } finally {
                        FileUtils.delete(tmp);
                    }
                }
            } catch (Exception ex) {
                // A partial file would later be taken as already preloaded.
                FileUtils.delete(tempFile);
                throw CommonException.build(ex);
            }
        }
    }

    /**
     * The full file sits at "<blob path>/<prefix>/<blob file name>". Its name is the bare blob
     * name, while each chunk's name adds a dash and an index.
     */
    private static File getTempFullOneDriveFile(SessionFactory<?, ?> sessionFactory,
                                                DriveItemRow driveItemRow, String prefix) {
        return new File(String.join("/", getBlobPath(sessionFactory),
                prefix, sessionFactory.getDaoFactory().getFileDao().getBlobFileName(driveItemRow)));
    }

    /**
     * Requests "drives/<driveId>/items/<itemId>/listItem" and selects only the id. A null result
     * is retried up to 20 calls, with ten seconds after each null, and null is returned if none
     * succeeds. Exceptions from the gate are not caught here.
     */
    public static DriveItem getDriveItemAsList(OneDriveSessionFactory<?, ?> sessionFactory,
                                               String externalDriveId, DriveItem driveItem) {
        GateCriteria criteria = createCriteriaV1(String.join("/", "drives", externalDriveId,
                "items", driveItem.getId(), "listItem"));
        criteria.setParam("$select", "id");
        DriveItem listItem = null;
        int attempts = 0;
        while (attempts++ < 20) {
            listItem = sessionFactory.getGateFactory().getDriveItemGate().get(criteria);
            if (Objects.nonNull(listItem)) {
                break;
            }
            ThreadUtils.sleep(MILLIS_IN_TEN_SECONDS);
        }
        return listItem;
    }

    public static Optional<String> extractBaseUrl(String url) { // base url regexp "(.+?\/drives\/.+?)\/"
        try {
            URI uri = URI.create(url);
            String[] segments = uri.getPath().split("/");
            if (segments.length >= 3) {
                return Optional.of(String.join("/",
                        uri.getScheme() + ":", "",
                        uri.getAuthority(),
                        segments[1],
                        segments[2]));
            }
        } catch (Exception ex) {
            CommonException.ignore(ex);
        }
        return Optional.empty();
    }

    /**
     * Filter keys are matched against these constant names by valueOf, so the only accepted key is
     * "name", and it is case-sensitive.
     */
    enum KeySearch {
        name
    }
}
