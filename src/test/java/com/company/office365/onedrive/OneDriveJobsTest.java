package com.company.office365.onedrive;

import com.company.core.CoreConfiguration;
import com.company.core.entry.EntryRunner;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.Action;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.BackupType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info.DriveItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

import stubs.GraphStub;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job through EntryOneDrive as the start joins it, against the Graph stand-in on a free
 * loopback port, with a repository in a temporary folder.
 */
class OneDriveJobsTest {

    @TempDir
    static Path temp;
    static Path drives;
    static GraphStub stub;
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws IOException {
        drives = Files.createDirectories(temp.resolve("drives"));
        stub = GraphStub.start(0, drives, List.of("Files.ReadWrite.All"));
        pointAt(stub);
        System.setProperty("odRecoveryConcurrentCount", "4");
        context = new AnnotationConfigApplicationContext(CoreConfiguration.class, OneDriveConfiguration.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        stub.stop();
    }

    static void pointAt(GraphStub graph) {
        System.setProperty("office365.graph.url", "http://127.0.0.1:" + graph.getPort() + "/v1.0");
        System.setProperty("office365.login.url", "http://127.0.0.1:" + graph.getPort());
    }

    // ---- helpers: requests, drives, listings

    static Request.Builder request(Action action, Path repository) {
        return Request.newBuilder().setEntryType("USER_ONE_DRIVE").setAction(action).setRepository(repository.toString())
                .setSource(Request.Source.newBuilder().setTenant("contoso").setClientId("app").setClientSecret("secret"));
    }

    static Status run(Request.Builder request) {
        return EntryRunner.run(context, request.build());
    }

    static Status ok(Status status) {
        assertFalse(status.hasError(), status::toString);
        return status;
    }

    static Status backup(Path repository, String drive, String point, BackupType type) {
        Request.Builder request = request(Action.BACKUP, repository).setDirectorBackupId("backup-" + drive)
                .setDirectorSavepointId(point).setBackupType(type);
        request.getSourceBuilder().addOffice365Mailbox(drive);
        return run(request);
    }

    static String detail(Status status, String key) {
        return status.getDetailList().stream().filter(d -> d.getKey().equals(key)).findFirst().orElseThrow().getValue();
    }

    static Path drive(String name, String... pathsAndContents) throws IOException {
        Path drive = drives.resolve(name);
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(drive.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        Files.createDirectories(drive);
        return drive;
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static Request.Builder at(Request.Builder request, String point) {
        return request.setSourceSavepoint(BackupProtocol.RecoveryPoint.newBuilder().setId(point));
    }

    static String driveVid(Path repository, String point) {
        return ok(run(at(request(Action.OPEN, repository), point))).getJava().getOffice365().getOnedriveInfo().getDrive(0).getId();
    }

    static Status list(Path repository, String point, String driveVid, String folderPath, int start, int limit) {
        return run(at(request(Action.LIST, repository), point).setExchangeList(OlrProtocol.ExchangeList.newBuilder()
                .setMailbox(driveVid).setFolder(folderPath).setStart(start).setLimit(limit)));
    }

    /**
     * Name to vid of the items of a folder ("" for the root) at the point.
     */
    static Map<String, String> children(Path repository, String point, String driveVid, String folderPath) {
        Map<String, String> items = new LinkedHashMap<>();
        for (DriveItem item : ok(list(repository, point, driveVid, folderPath, 0, 100)).getJava().getOffice365().getOnedriveInfo().getDriveList()) {
            items.put(item.getName(), item.getId());
        }
        return items;
    }

    static Status recover(Path repository, String point, String object, String type, String target, String behaviour) {
        return run(at(request(Action.RECOVERY, repository), point).setRecoveryType(type).setRecoveryTarget(target)
                .setRecoveryOverwriteBehavior(behaviour)
                .addExchangeExport(OlrProtocol.ExchangeExport.newBuilder().addObjects(object)));
    }

    static long blobCount(Path repository) throws IOException {
        try (Stream<Path> files = Files.walk(repository.resolve("blobs"))) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    // ---- one test a job

    @Test
    void backupFullThenIncremental() throws IOException {
        Path drive = drive("bk", "Docs/a.txt", "one", "Docs/Sub/b.bin", "x".repeat(100_000), "empty.txt", "", "top.txt", "top");
        Path repository = temp.resolve("bk-repo");
        Status full = ok(backup(repository, "bk", "p1", BackupType.FULL));
        assertEquals(List.of("1", "2", "4"), List.of(detail(full, "cnt_drv"), detail(full, "cnt_od_fldr"), detail(full, "cnt_od_file")));

        write(drive.resolve("Docs/a.txt"), "two");
        write(drive.resolve("Docs/c.txt"), "new");
        Files.delete(drive.resolve("top.txt"));
        Status incremental = ok(backup(repository, "bk", "p2", BackupType.INCREMENTAL));
        assertEquals("2", detail(incremental, "cnt_od_file"));
        assertEquals(6, blobCount(repository));

        String driveVid = driveVid(repository, "p2");
        assertEquals(Set.of("Docs", "empty.txt"), children(repository, "p2", driveVid, "").keySet());
        assertEquals(Set.of("Docs", "top.txt", "empty.txt"), children(repository, "p1", driveVid, "").keySet());
        String docs = children(repository, "p2", driveVid, "").get("Docs");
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
        assertTrue(drivesFound.getFirst().getId().endsWith(".DD"));
    }

    @Test
    void listPagesAFolderWithTheTotal() throws IOException {
        drive("ls", "F/x.txt", "xx", "F/y.txt", "yyy", "F/G/z.txt", "z", "r.txt", "r");
        Path repository = temp.resolve("ls-repo");
        ok(backup(repository, "ls", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        String folder = driveVid + "/" + children(repository, "p1", driveVid, "").get("F");

        Status page = ok(list(repository, "p1", driveVid, folder, 1, 2));
        assertEquals(3, page.getOlr().getTotal());
        assertEquals(2, page.getJava().getOffice365().getOnedriveInfo().getDriveCount());
        Status root = ok(list(repository, "p1", driveVid, driveVid, 0, 10));
        assertEquals(List.of("F", "r.txt"), root.getJava().getOffice365().getOnedriveInfo().getDriveList().stream().map(DriveItem::getName).toList());
        assertEquals(6, root.getJava().getOffice365().getOnedriveInfo().getDrive(0).getSize());
    }

    @Test
    void searchFindsDrivesAndItemsWithTheirPaths() throws IOException {
        drive("sr", "Deep/Er/report.doc", "r", "Deep/other.txt", "o", "report-top.doc", "t");
        Path repository = temp.resolve("sr-repo");
        ok(backup(repository, "sr", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");

        Status byDrive = ok(run(at(request(Action.SEARCH, repository), "p1").setExchangeSearch(OlrProtocol.ExchangeSearch.newBuilder()
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern("sr")).setLimit(10))));
        assertEquals(driveVid, byDrive.getJava().getOffice365().getOnedriveInfo().getDrive(0).getId());

        String deep = driveVid + "/" + children(repository, "p1", driveVid, "").get("Deep");
        Status items = ok(run(at(request(Action.SEARCH, repository), "p1").setExchangeSearch(OlrProtocol.ExchangeSearch.newBuilder()
                .setMailbox(driveVid).setFolder(deep)
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern("report")).setLimit(10))));
        List<DriveItem> found = items.getJava().getOffice365().getOnedriveInfo().getDriveList();
        assertEquals(1, found.size());
        assertEquals("/Deep/Er", found.getFirst().getPath());
        assertTrue(found.getFirst().getId().startsWith("/" + driveVid + "/"));
    }

    @Test
    void recoveryToTheOriginalDriveHonoursTheOverwriteBehaviour() throws IOException {
        Path drive = drive("ro", "D/a.txt", "backed up");
        Path repository = temp.resolve("ro-repo");
        ok(backup(repository, "ro", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");
        String d = children(repository, "p1", driveVid, "").get("D");
        String object = "/" + driveVid + "/" + d + "/" + children(repository, "p1", driveVid, driveVid + "/" + d).get("a.txt");
        write(drive.resolve("D/a.txt"), "changed");

        ok(recover(repository, "p1", object, "ORIGINAL", "", "SKIP"));
        assertEquals("changed", Files.readString(drive.resolve("D/a.txt")));
        ok(recover(repository, "p1", object, "ORIGINAL", "", "RENAME"));
        try (Stream<Path> files = Files.list(drive.resolve("D"))) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().matches("a \\(.*\\)\\.txt")).count());
        }
        ok(recover(repository, "p1", object, "ORIGINAL", "", "OVERWRITE"));
        assertEquals("backed up", Files.readString(drive.resolve("D/a.txt")));
    }

    @Test
    void recoveryToAnotherDriveRestoresFoldersWithChildrenAndWholeDrives() throws IOException {
        drive("rs", "F/one.txt", "1", "F/G/two.bin", "2".repeat(70_000), "root.txt", "r");
        Path target = drive("rt");
        Path repository = temp.resolve("rs-repo");
        ok(backup(repository, "rs", "p1", BackupType.FULL));
        String driveVid = driveVid(repository, "p1");

        ok(recover(repository, "p1", "/" + driveVid + "/" + children(repository, "p1", driveVid, "").get("F"), "CUSTOM", "rt", "SKIP"));
        assertEquals("2".repeat(70_000), Files.readString(target.resolve("F/G/two.bin")));
        assertFalse(Files.exists(target.resolve("root.txt")));
        ok(recover(repository, "p1", "/" + driveVid, "CUSTOM", "rt", "SKIP"));
        assertEquals("r", Files.readString(target.resolve("root.txt")));
        assertEquals("1", Files.readString(target.resolve("F/one.txt")));
    }

    @Test
    void deleteBackupMergesAMiddlePointIntoItsChild() throws IOException {
        Path drive = drive("dl", "a.txt", "1", "keep.txt", "k");
        Path repository = temp.resolve("dl-repo");
        ok(backup(repository, "dl", "p1", BackupType.FULL));
        write(drive.resolve("a.txt"), "22");
        write(drive.resolve("b.txt"), "b");
        ok(backup(repository, "dl", "p2", BackupType.INCREMENTAL));
        write(drive.resolve("a.txt"), "333");
        ok(backup(repository, "dl", "p3", BackupType.INCREMENTAL));
        assertEquals(5, blobCount(repository));

        ok(run(request(Action.DELETE_BACKUP, repository).setDirectorBackupId("backup-dl").setDirectorSavepointId("p2")));
        assertEquals(4, blobCount(repository));
        String driveVid = driveVid(repository, "p3");
        assertEquals(Set.of("a.txt", "b.txt", "keep.txt"), children(repository, "p3", driveVid, "").keySet());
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

        ok(run(at(request(Action.COPY, repository), "p1").setTargetRepository(copy.toString())));
        ok(run(at(request(Action.COPY, repository), "p2").setTargetRepository(copy.toString())));
        String driveVid = driveVid(copy, "p2");
        assertEquals(children(repository, "p2", driveVid, ""), children(copy, "p2", driveVid, ""));
        assertEquals(3, blobCount(copy));
        Path restored = drive("cp-restored");
        ok(run(at(request(Action.RECOVERY, copy), "p2").setRecoveryType("CUSTOM").setRecoveryTarget("cp-restored")
                .setRecoveryOverwriteBehavior("SKIP").addExchangeExport(OlrProtocol.ExchangeExport.newBuilder().addObjects("/" + driveVid))));
        assertEquals("a", Files.readString(restored.resolve("F/a.txt")));
    }
}
