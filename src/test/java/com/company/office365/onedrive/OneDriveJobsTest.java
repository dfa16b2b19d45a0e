/*
 * Each test writes a small drive as folders under drives, which the stub serves, backs it up
 * through the helpers, and then checks listings, searches, recoveries, deletes and copies through
 * the same Request and Status messages. All tests share one temp folder, one stub and one Spring
 * context, set up once. Each test uses its own drive name and repository folder, so no test reads
 * another's data. Items are addressed by vids taken from OPEN and LIST replies: folder paths are
 * drive vid + "/" + folder vid, and recovery objects are "/" + drive vid followed by further vids.
 */
package com.company.office365.onedrive;

import com.company.core.CoreConfiguration;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.entry.EntryRunner;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.entry.EntryOneDrive;
import com.company.office365.onedrive.gate.DriveItemGate;
import com.company.office365.onedrive.gate.model.item.UploadRequest;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.Action;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.BackupType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info.DriveItem;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpMethod;

import stubs.GraphStub;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job through EntryOneDrive as the start joins it, against the Graph stand-in on a free
 * loopback port, with a repository in a temporary folder.
 */
class OneDriveJobsTest {

    /**
     * JUnit fills this static field once for the whole class, so every test shares it; the drives
     * folder and each test's repository live under it.
     */
    @TempDir
    static Path temp;
    /**
     * The root the stub serves; each subfolder is one drive, named after the folder.
     */
    static Path drives;
    /**
     * Started once with the Files.ReadWrite.All role; exportAndMissingPermissionsAreRefused points
     * the code at a second stub for a while and then back again.
     */
    static GraphStub stub;
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws IOException {
        drives = Files.createDirectories(temp.resolve("drives"));
        // Port 0 lets the stub take a free port, which pointAt reads back with getPort.
        stub = GraphStub.start(0, drives, List.of("Files.ReadWrite.All"));
        // This must come before the context is built, so beans that read these properties when
        // they are created see the stub's URLs.
        pointAt(stub);
        // Also set before the context exists, for the same reason.
        System.setProperty("odRecoveryConcurrentCount", "4");
        context = new AnnotationConfigApplicationContext(CoreConfiguration.class, OneDriveConfiguration.class);
    }

    @AfterAll
    static void stop() {
        // Closed in reverse order of creation: first the context, then the stub it was pointed at.
        context.close();
        stub.stop();
    }

    static void pointAt(GraphStub graph) {
        // Graph calls go to the /v1.0 prefix on the stub's port and login calls go to its root,
        // both on loopback.
        System.setProperty("office365.graph.url", "http://127.0.0.1:" + graph.getPort() + "/v1.0");
        System.setProperty("office365.login.url", "http://127.0.0.1:" + graph.getPort());
    }

    // ---- helpers: requests, drives, listings

    static Request.Builder request(Action action, Path repository) {
        // Every request names the USER_ONE_DRIVE entry type and authenticates with a client
        // secret; a test switches to a certificate by editing the source builder.
        return Request.newBuilder().setEntryType("USER_ONE_DRIVE").setAction(action).setRepository(repository.toString())
                .setSource(Request.Source.newBuilder().setTenant("contoso").setClientId("app").setClientSecret("secret"));
    }

    static Status run(Request.Builder request) {
        // Builds the request and runs it on the shared context; the refusal tests read errors from
        // the returned Status, not from a thrown exception.
        return EntryRunner.run(context, request.build());
    }

    static Status ok(Status status) {
        // The message is a supplier, so the status is only turned into text when the assertion
        // fails.
        assertFalse(status.hasError(), status::toString);
        return status;
    }

    static Status backup(Path repository, String drive, String point, BackupType type) {
        // The backup id depends only on the drive, so the points of one drive form one chain,
        // which DELETE_BACKUP later names as backup-<drive>.
        Request.Builder request = request(Action.BACKUP, repository).setDirectorBackupId("backup-" + drive)
                .setDirectorSavepointId(point).setBackupType(type);
        // The drive name travels in the source's mailbox list; a name with no folder under drives
        // gives EXTERNAL_OBJECT_NOT_FOUND, as the id test shows.
        request.getSourceBuilder().addOffice365Mailbox(drive);
        return run(request);
    }

    static String detail(Status status, String key) {
        // Takes the first detail with the key; if the status lacks it, orElseThrow fails the test
        // with NoSuchElementException.
        return status.getDetailList().stream().filter(d -> d.getKey().equals(key)).findFirst().orElseThrow().getValue();
    }

    static Path drive(String name, String... pathsAndContents) throws IOException {
        Path drive = drives.resolve(name);
        // Arguments come as path/content pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(drive.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        // Creates the drive folder even when no pairs are given, as for the empty targets rt, up,
        // cp-restored and df-restored.
        Files.createDirectories(drive);
        return drive;
    }

    static void write(Path file, String content) throws IOException {
        // Creates the parents first, so a nested path such as Docs/Sub/b.bin can be written in one
        // call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static Request.Builder at(Request.Builder request, String point) {
        // Sets the recovery point the request reads from; OPEN, LIST, SEARCH, RECOVERY and COPY
        // requests all use it here.
        return request.setSourceSavepoint(BackupProtocol.RecoveryPoint.newBuilder().setId(point));
    }

    static String driveVid(Path repository, String point) {
        // Opens the point and takes the first drive's id; each test's repository holds a single
        // drive.
        return ok(run(at(request(Action.OPEN, repository), point))).getJava().getOffice365().getOnedriveInfo().getDrive(0).getId();
    }

    static Status list(Path repository, String point, String driveVid, String folderPath, int start, int limit) {
        // LIST reuses the exchange list message: mailbox holds the drive vid, folder holds the
        // folder path, and start and limit page the result.
        return run(at(request(Action.LIST, repository), point).setExchangeList(OlrProtocol.ExchangeList.newBuilder()
                .setMailbox(driveVid).setFolder(folderPath).setStart(start).setLimit(limit)));
    }

    /**
     * Name to vid of the items of a folder ("" for the root) at the point.
     */
    static Map<String, String> children(Path repository, String point, String driveVid, String folderPath) {
        // LinkedHashMap keeps the listing's order; if two items shared a name, only the later vid
        // would remain.
        Map<String, String> items = new LinkedHashMap<>();
        // Reads a single page of at most 100 items, so only the first 100 children of a larger
        // folder would appear.
        for (DriveItem item : ok(list(repository, point, driveVid, folderPath, 0, 100)).getJava().getOffice365().getOnedriveInfo().getDriveList()) {
            items.put(item.getName(), item.getId());
        }
        return items;
    }

    static Status recover(Path repository, String point, String object, String type, String target, String behaviour) {
        // Recovers one object path at the point. Type is ORIGINAL, CUSTOM or EXPORT in these
        // tests, target names the drive for CUSTOM, and behaviour is SKIP, RENAME or OVERWRITE.
        return run(at(request(Action.RECOVERY, repository), point).setRecoveryType(type).setRecoveryTarget(target)
                .setRecoveryOverwriteBehavior(behaviour)
                .addExchangeExport(OlrProtocol.ExchangeExport.newBuilder().addObjects(object)));
    }

    static long blobCount(Path repository) throws IOException {
        // Counts regular files at any depth under blobs; Files.walk throws NoSuchFileException if
        // the repository has no blobs folder.
        try (Stream<Path> files = Files.walk(repository.resolve("blobs"))) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    // ---- one test a job

    @Test
    void backupFullThenIncremental() throws IOException {
        // Four files in two folders, one of them 100000 bytes and one empty, so the full point
        // counts 1 drive, 2 folders and 4 files.
        Path drive = drive("bk", "Docs/a.txt", "one", "Docs/Sub/b.bin", "x".repeat(100_000), "empty.txt", "", "top.txt", "top");
        Path repository = temp.resolve("bk-repo");
        Status full = ok(backup(repository, "bk", "p1", BackupType.FULL));
        assertEquals(List.of("1", "2", "4"), List.of(detail(full, "cnt_drv"), detail(full, "cnt_od_fldr"), detail(full, "cnt_od_file")));

        // One file changed, one added and one deleted: the incremental counts only the changed and
        // the new one, 2 files.
        write(drive.resolve("Docs/a.txt"), "two");
        write(drive.resolve("Docs/c.txt"), "new");
        Files.delete(drive.resolve("top.txt"));
        Status incremental = ok(backup(repository, "bk", "p2", BackupType.INCREMENTAL));
        assertEquals("2", detail(incremental, "cnt_od_file"));
        // Six blobs equals the 4 files of the full point plus the 2 of the incremental.
        assertEquals(6, blobCount(repository));

        String driveVid = driveVid(repository, "p2");
        // top.txt is gone from the root at p2 but still listed at p1, so each point is read as of
        // its own time.
        assertEquals(Set.of("Docs", "empty.txt"), children(repository, "p2", driveVid, "").keySet());
        assertEquals(Set.of("Docs", "top.txt", "empty.txt"), children(repository, "p1", driveVid, "").keySet());
        String docs = children(repository, "p2", driveVid, "").get("Docs");
        // At p2, Docs holds the unchanged Sub, the new c.txt and the changed a.txt.
        assertEquals(Set.of("Sub", "c.txt", "a.txt"), children(repository, "p2", driveVid, driveVid + "/" + docs).keySet());
    }

    @Test
    void openShowsTheDriveUnderTheObjectName() throws IOException {
        drive("op", "a.txt", "a");
        Path repository = temp.resolve("op-repo");
        ok(backup(repository, "op", "p1", BackupType.FULL));
        List<DriveItem> drivesFound = ok(run(at(request(Action.OPEN, repository), "p1"))).getJava().getOffice365().getOnedriveInfo().getDriveList();
        assertEquals(1, drivesFound.size());
        assertEquals("op", drivesFound.getFirst().getName());
        // Drive vids end in .DD, while the item vid used in the id test ends in .DI.
        assertTrue(drivesFound.getFirst().getId().endsWith(".DD"));
    }

    @Test
    void listPagesAFolderWithTheTotal() throws IOException {
        drive("ls", "F/x.txt", "xx", "F/y.txt", "yyy", "F/G/z.txt", "z", "r.txt", "r");
        Path repository = temp.resolve("ls-repo");
        ok(backup(repository, "ls", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        // F's folder path is built from the drive vid and the vid the root listing gives for F.
        String folder = driveVid + "/" + children(repository, "p1", driveVid, "").get("F");

        // Start 1 and limit 2 skip one of F's three children (x.txt, y.txt and G) and return two,
        // while total still reports all three.
        Status page = ok(list(repository, "p1", driveVid, folder, 1, 2));
        assertEquals(3, page.getOlr().getTotal());
        assertEquals(2, page.getJava().getOffice365().getOnedriveInfo().getDriveCount());
        // The root can also be listed with the bare drive vid as its folder path, not only with an
        // empty one.
        Status root = ok(list(repository, "p1", driveVid, driveVid, 0, 10));
        assertEquals(List.of("F", "r.txt"), root.getJava().getOffice365().getOnedriveInfo().getDriveList().stream().map(DriveItem::getName).toList());
        // F's size is the sum of its files at any depth: xx (2) + yyy (3) + G/z.txt (1) = 6.
        assertEquals(6, root.getJava().getOffice365().getOnedriveInfo().getDrive(0).getSize());
    }

    @Test
    void searchFindsDrivesAndItemsWithTheirPaths() throws IOException {
        drive("sr", "Deep/Er/report.doc", "r", "Deep/other.txt", "o", "report-top.doc", "t");
        Path repository = temp.resolve("sr-repo");
        ok(backup(repository, "sr", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");

        // Without a mailbox, the pattern Sr returns the drive sr first, so the name match ignores
        // case.
        Status byDrive = ok(run(at(request(Action.SEARCH, repository), "p1").setExchangeSearch(OlrProtocol.ExchangeSearch.newBuilder()
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern("Sr")).setLimit(10))));
        assertEquals(driveVid, byDrive.getJava().getOffice365().getOnedriveInfo().getDrive(0).getId());

        String deep = driveVid + "/" + children(repository, "p1", driveVid, "").get("Deep");
        // With a mailbox and a folder, only items under Deep are searched: report-top.doc at the
        // root stays out, and Deep/Er/report.doc is the single hit.
        Status items = ok(run(at(request(Action.SEARCH, repository), "p1").setExchangeSearch(OlrProtocol.ExchangeSearch.newBuilder()
                .setMailbox(driveVid).setFolder(deep)
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern("report")).setLimit(10))));
        List<DriveItem> found = items.getJava().getOffice365().getOnedriveInfo().getDriveList();
        assertEquals(1, found.size());
        // The hit's path is its parent folder's path from the drive root, and its id is a full
        // object path that starts with the drive vid.
        assertEquals("/Deep/Er", found.getFirst().getPath());
        assertTrue(found.getFirst().getId().startsWith("/" + driveVid + "/"));
    }

    @Test
    void recoveryToTheOriginalDriveHonoursTheOverwriteBehaviourAndTheEditor() throws IOException {
        Path drive = drive("ro", "D/a.txt", "backed up");
        Path repository = temp.resolve("ro-repo");
        ok(backup(repository, "ro", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        String d = children(repository, "p1", driveVid, "").get("D");
        // Recovery objects are slash paths: "/" + drive vid + "/" + folder vid + "/" + file vid.
        String object = "/" + driveVid + "/" + d + "/" + children(repository, "p1", driveVid, driveVid + "/" + d).get("a.txt");
        // Changing the file after the backup makes each overwrite behaviour visible in the file's
        // content.
        write(drive.resolve("D/a.txt"), "changed");

        // SKIP leaves the existing, changed file as it is.
        ok(recover(repository, "p1", object, "ORIGINAL", "", "SKIP"));
        assertEquals("changed", Files.readString(drive.resolve("D/a.txt")));
        // RENAME keeps the changed file and writes the backed-up one beside it under a name of the
        // form a (...).txt; exactly one such file is expected.
        ok(recover(repository, "p1", object, "ORIGINAL", "", "RENAME"));
        try (Stream<Path> files = Files.list(drive.resolve("D"))) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().matches("a \\(.*\\)\\.txt")).count());
        }
        Request.Builder overwrite = at(request(Action.RECOVERY, repository), "p1").setRecoveryType("ORIGINAL")
                .setRecoveryOverwriteBehavior("OVERWRITE").addExchangeExport(OlrProtocol.ExchangeExport.newBuilder().addObjects(object));
        // Drops the secret and sends the client certificate from the /client.p12 test resource, so
        // OVERWRITE runs with certificate authentication.
        overwrite.getSourceBuilder().clearClientSecret().setClientCertificate(
                ByteString.readFrom(getClass().getResourceAsStream("/client.p12")));
        ok(run(overwrite));
        assertEquals("backed up", Files.readString(drive.resolve("D/a.txt")));
        // The stub must record exactly this identity string as the editor of the recovered file.
        assertEquals("i:0#.f|membership|ro@example.com", stub.getEditor("ro", "D/a.txt"));
    }

    @Test
    void recoveryToAnotherDriveRestoresFoldersWithChildrenAndWholeDrives() throws IOException {
        // The source drive has a nested folder holding a 70000-byte file; the target drive rt
        // starts empty.
        drive("rs", "F/one.txt", "1", "F/G/two.bin", "2".repeat(70_000), "root.txt", "r");
        Path target = drive("rt");
        Path repository = temp.resolve("rs-repo");
        ok(backup(repository, "rs", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");

        // Restoring folder F by its object path brings its whole subtree, G and two.bin included,
        // but nothing from the root.
        ok(recover(repository, "p1", "/" + driveVid + "/" + children(repository, "p1", driveVid, "").get("F"), "CUSTOM", "rt", "SKIP"));
        assertEquals("2".repeat(70_000), Files.readString(target.resolve("F/G/two.bin")));
        assertFalse(Files.exists(target.resolve("root.txt")));
        // The bare path "/" + drive vid restores the whole drive; under SKIP, the F already
        // restored by the first recovery does not stop it.
        ok(recover(repository, "p1", "/" + driveVid, "CUSTOM", "rt", "SKIP"));
        assertEquals("r", Files.readString(target.resolve("root.txt")));
        assertEquals("1", Files.readString(target.resolve("F/one.txt")));
    }

    @Test
    void deleteBackupMergesAMiddlePointIntoItsChild() throws IOException {
        Path drive = drive("dl", "a.txt", "1", "keep.txt", "k", "F/x.txt", "x");
        Path repository = temp.resolve("dl-repo");
        ok(backup(repository, "dl", "p1", BackupType.FULL));
        write(drive.resolve("a.txt"), "22");
        write(drive.resolve("b.txt"), "b");
        write(drive.resolve("F/y.txt"), "y");
        ok(backup(repository, "dl", "p2", BackupType.INCREMENTAL));
        write(drive.resolve("a.txt"), "333");
        write(drive.resolve("F/w.txt"), "w");
        ok(backup(repository, "dl", "p3", BackupType.INCREMENTAL));
        assertEquals(8, blobCount(repository));

        ok(run(request(Action.DELETE_BACKUP, repository).setDirectorBackupId("backup-dl").setDirectorSavepointId("p2")));
        // One blob goes: the a.txt stored by p2 and replaced in p3. b.txt and y.txt, which p3 left
        // unchanged, now belong to p3.
        assertEquals(7, blobCount(repository));
        String driveVid = driveVid(repository, "p3");
        Map<String, String> root = children(repository, "p3", driveVid, "");
        // p3 still shows everything p2 added, so the merge kept b.txt and y.txt reachable.
        assertEquals(Set.of("F", "a.txt", "b.txt", "keep.txt"), root.keySet());
        assertEquals(Set.of("w.txt", "x.txt", "y.txt"), children(repository, "p3", driveVid, driveVid + "/" + root.get("F")).keySet());
        Status found = ok(run(at(request(Action.SEARCH, repository), "p3").setExchangeSearch(OlrProtocol.ExchangeSearch.newBuilder()
                .setMailbox(driveVid).addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern("y.txt")).setLimit(10))));
        // Searching p3 finds y.txt under /F, so the merged rows keep their folder.
        assertEquals("/F", found.getJava().getOffice365().getOnedriveInfo().getDrive(0).getPath());
        // The deleted point can no longer be opened.
        assertTrue(run(at(request(Action.OPEN, repository), "p2")).hasError());
    }

    @Test
    void copyCarriesRowsAndContentIntoTheTargetRepository() throws IOException {
        Path drive = drive("cp", "F/a.txt", "a", "b.txt", "b");
        Path repository = temp.resolve("cp-repo");
        Path copy = temp.resolve("cp-copy");
        ok(backup(repository, "cp", "p1", BackupType.FULL));
        write(drive.resolve("c.txt"), "c");
        ok(backup(repository, "cp", "p2", BackupType.INCREMENTAL));

        // Copies p1, then its incremental child p2, into the same target repository.
        ok(run(at(request(Action.COPY, repository), "p1").setTargetRepository(copy.toString())));
        ok(run(at(request(Action.COPY, repository), "p2").setTargetRepository(copy.toString())));
        String driveVid = driveVid(copy, "p2");
        // The drive vid is the same in both repositories, and p2's root listing matches item for
        // item, vids included.
        assertEquals(children(repository, "p2", driveVid, ""), children(copy, "p2", driveVid, ""));
        // Three blobs: a.txt and b.txt from p1 plus c.txt from p2.
        assertEquals(3, blobCount(copy));
        Path restored = drive("cp-restored");
        ok(run(at(request(Action.RECOVERY, copy), "p2").setRecoveryType("CUSTOM").setRecoveryTarget("cp-restored")
                .setRecoveryOverwriteBehavior("SKIP").addExchangeExport(OlrProtocol.ExchangeExport.newBuilder().addObjects("/" + driveVid))));
        // F/a.txt was stored by p1, so restoring p2 from the copy shows that the parent point's
        // content came along.
        assertEquals("a", Files.readString(restored.resolve("F/a.txt")));
    }

    // ---- the rules the jobs rest on

    @Test
    void listFollowsTheNewestVersionsAcrossThePointChain() throws IOException {
        Path drive = drive("nv", "F/x.txt", "x", "F/y.txt", "y");
        Path repository = temp.resolve("nv-repo");
        ok(backup(repository, "nv", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        String oldFolder = children(repository, "p1", driveVid, "").get("F");
        Files.delete(drive.resolve("F/y.txt"));
        // Moves F's modification time an hour ahead so it surely differs from what p1 saw; the
        // incremental then counts one folder and no files.
        Files.setLastModifiedTime(drive.resolve("F"), FileTime.from(Instant.now().plusSeconds(3600)));
        Status incremental = ok(backup(repository, "nv", "p2", BackupType.INCREMENTAL));
        assertEquals(List.of("1", "0"), List.of(detail(incremental, "cnt_od_fldr"), detail(incremental, "cnt_od_file")));

        String newFolder = children(repository, "p2", driveVid, "").get("F");
        // The changed folder gets a new vid in p2, while p1 keeps the old one.
        assertNotEquals(oldFolder, newFolder);
        assertEquals(Set.of("x.txt"), children(repository, "p2", driveVid, driveVid + "/" + newFolder).keySet());
        // Each vid lists its own point's version: the new F holds only x.txt, the old F still
        // holds x.txt and y.txt.
        assertEquals(Set.of("x.txt", "y.txt"), children(repository, "p1", driveVid, driveVid + "/" + oldFolder).keySet());
    }

    @Test
    void vidsOfAnotherTypeAndUnknownIdsAreRefused() throws IOException {
        drive("id", "F/a.txt", "a");
        Path repository = temp.resolve("id-repo");
        ok(backup(repository, "id", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        String folder = children(repository, "p1", driveVid, "").get("F");

        // A folder vid passed where a drive vid belongs is refused with Invalid id.
        assertTrue(list(repository, "p1", folder, "", 0, 10).getError().getMessage().contains("Invalid id"));
        // An item path shaped like a real one but holding a vid that was never stored is refused
        // as Unknown identifier path.
        assertTrue(recover(repository, "p1", "/" + driveVid + "/0000000000000099999.DI", "ORIGINAL", "", "SKIP")
                .getError().getMessage().contains("Unknown identifier path"));
        // A drive with no folder under drives maps to the EXTERNAL_OBJECT_NOT_FOUND id, 3.
        assertEquals(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(),
                backup(repository, "nobody", "p2", BackupType.FULL).getError().getId());
    }

    @Test
    void exportAndMissingPermissionsAreRefused() throws IOException {
        Path drive = drive("pm", "a.txt", "a");
        Path repository = temp.resolve("pm-repo");
        ok(backup(repository, "pm", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        Files.delete(drive.resolve("a.txt"));
        // EXPORT is refused as a recovery type, and the deleted file is not written back.
        assertTrue(recover(repository, "p1", "/" + driveVid, "EXPORT", "", "SKIP").hasError());
        assertFalse(Files.exists(drive.resolve("a.txt")));

        // A second stub on its own free port, serving the same drives but granting no roles.
        GraphStub withoutRoles = GraphStub.start(0, drives, List.of());
        pointAt(withoutRoles);
        try {
            int notEnough = PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode();
            // Both backup and recovery report NOT_ENOUGH_PERMISSION, id 2, when the stub grants no
            // roles.
            assertEquals(notEnough, backup(repository, "pm", "p2", BackupType.INCREMENTAL).getError().getId());
            assertEquals(notEnough, recover(repository, "p1", "/" + driveVid, "ORIGINAL", "", "SKIP").getError().getId());
        } finally {
            // The finally block points back at the main stub before stopping the second one, so
            // later tests never reach the stopped server.
            pointAt(stub);
            withoutRoles.stop();
        }
        // The refused recovery restored nothing either.
        assertFalse(Files.exists(drive.resolve("a.txt")));
    }

    @Test
    void uploadSessionRepliesAreMapped() throws IOException {
        drive("up");
        // Builds a session straight from the entry, with a null shared-resources producer, so the
        // drive item gate can be called outside a job.
        OneDriveSessionFactory<?, ?> session = context.getBean(EntryOneDrive.class).createSessionFactory(request(Action.RECOVERY, temp).build(), null);
        DriveItemGate gate = session.getGateFactory().getDriveItemGate();
        // The upload session is created with a PUT on the drive-relative path of f.bin in drive
        // up; the reply carries the upload URL.
        String uploadUrl = gate.createUploadSession(Office365Util.createCriteriaV1("drives/up/root:/f.bin:/createUploadSession")
                .setBody(new UploadRequest(), BodyFormat.OBJECT).setHttpMethod(HttpMethod.PUT)).getUploadUrl();

        // After 3 of 5 bytes, the reply is the next expected range, starting at byte 3 with no
        // end.
        assertEquals("3-", gate.upload(uploadUrl, 0, "abc".getBytes(), 5));
        // The last 2 bytes complete the 5, and a finished upload returns null.
        assertNull(gate.upload(uploadUrl, 3, "de".getBytes(), 5));
        assertEquals("abcde", Files.readString(drives.resolve("up/f.bin")));
        // The session ends with the upload, so a further chunk maps to ITEM_NOT_FOUND.
        CommonException gone = assertThrows(CommonException.class, () -> gate.upload(uploadUrl, 0, "x".getBytes(), 1));
        assertEquals(ExceptionCode.ITEM_NOT_FOUND, gone.getCode());

        // A local server on a free port that answers every path with 503 and a two-byte JSON body.
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unavailable.createContext("/", exchange -> {
            // The declared length of 2 matches the "{}" written next.
            exchange.sendResponseHeaders(503, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        unavailable.start();
        try {
            // GateCriteria.create takes a full URL, so this call goes to the failing server, not
            // to the stub.
            CommonException busy = assertThrows(CommonException.class, () -> gate.createUploadSession(
                    GateCriteria.create("http://127.0.0.1:" + unavailable.getAddress().getPort() + "/session")
                            .setBody(new UploadRequest(), BodyFormat.OBJECT).setHttpMethod(HttpMethod.PUT)));
            // HTTP 503 maps to MS_GRAPH_SERVICE_UNAVAILABLE, id 8, on the thrown exception.
            assertEquals(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode(), busy.getId());
        } finally {
            // A delay of 0 stops the server at once.
            unavailable.stop(0);
        }
    }

    @Test
    void deletingTheFirstPointLeavesItsChildFullWithoutStaleRows() throws IOException {
        Path drive = drive("df", "a.txt", "1", "gone.txt", "g");
        Path repository = temp.resolve("df-repo");
        ok(backup(repository, "df", "p1", BackupType.FULL));
        write(drive.resolve("a.txt"), "22");
        Files.delete(drive.resolve("gone.txt"));
        ok(backup(repository, "df", "p2", BackupType.INCREMENTAL));

        // Deleting the full point p1 leaves p2 as the first point of the chain.
        ok(run(request(Action.DELETE_BACKUP, repository).setDirectorBackupId("backup-df").setDirectorSavepointId("p1")));
        // One blob remains, p2's a.txt: p1's a.txt and gone.txt are removed, and gone.txt must not
        // reappear in p2's listing.
        assertEquals(1, blobCount(repository));
        String driveVid = driveVid(repository, "p2");
        assertEquals(Set.of("a.txt"), children(repository, "p2", driveVid, "").keySet());
        Path restored = drive("df-restored");
        ok(recover(repository, "p2", "/" + driveVid, "CUSTOM", "df-restored", "SKIP"));
        // Restoring from p2 alone gives p2's content of a.txt.
        assertEquals("22", Files.readString(restored.resolve("a.txt")));
    }
}
