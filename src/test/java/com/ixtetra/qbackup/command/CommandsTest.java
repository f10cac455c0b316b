/*
 * Runs the command-line commands through a fresh TestWorkspace in a JUnit temporary folder and
 * checks both the text or JSON each command returns and the files it leaves on disk. Each test
 * builds its project with localProject, which points local storage at a folder named after the
 * project and then applies the test's own edits to the config. Failures are checked by the
 * ErrorCode carried on the thrown QBackupException rather than by message text. One test also
 * starts a separate JVM on Main so that the backup runs outside this process.
 */
package com.ixtetra.qbackup.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.storage.BackupStorage;
import com.ixtetra.qbackup.storage.TransferStats;
import com.ixtetra.qbackup.store.Project;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the qbackupc commands as Main does, on a workspace in a temporary folder.
 */
class CommandsTest {

    /**
     * JUnit injects a new empty folder for each test method, so no workspace state passes from one
     * test to the next.
     */
    @TempDir
    Path tmp;

    TestWorkspace ws;

    @BeforeEach
    void open() {
        // Rebuilt before each test so that every test starts on an empty workspace under the
        // current tmp.
        ws = new TestWorkspace(tmp);
    }

    /**
     * Returns the command's printed output; a failing command surfaces as QBackupException, which
     * the tests catch with assertThrows.
     */
    String run(String... args) throws QBackupException {
        return ws.run(args);
    }

    /**
     * Parsed JSON form of the output, used where a test reads fields such as hash, status or
     * numFailedFiles.
     */
    JsonNode json(String... args) throws Exception {
        return ws.json(args);
    }

    /** A local project backing up tmp/src into tmp/storage-name. */
    Path localProject(String name, Consumer<ProjectConfig> edit) throws Exception {
        // The storage path is set before edit runs, so a test's edit can still change it.
        ws.createProject(name, "local", c -> {
            ((LocalStorageConfig) c.getStorageConfig()).setPath(tmp.resolve("storage-" + name).toString());
            edit.accept(c);
        });
        // Returns the workspace's single source folder whatever the name, so projects made in one
        // test would share it.
        return ws.src;
    }

    @Test
    void help() throws Exception {
        assertTrue(run("help", "help").contains("create-project"));
        assertTrue(run("help", "backup").contains("--encryption-password"));
        // An unknown command is answered with a message in the output rather than an exception.
        assertTrue(run("nosuch").contains("'nosuch' is not a qbackupc command"));
    }

    @Test
    void createProject() throws Exception {
        // The command prints the path of the new project.xml; trim drops trailing whitespace
        // before the comparison.
        String path = run("create-project", "--project", "p", "--storage", "S3").trim();
        assertEquals(tmp.resolve("ws/projects/p/project.xml").toString(), path);
        assertTrue(Files.readString(Path.of(path)).contains("<s3Storage>"));

        // An unsupported storage name fails with its own error code, not a generic failure.
        QBackupException unknown = assertThrows(QBackupException.class,
            () -> run("create-project", "--project", "q", "--storage", "floppy"));
        assertEquals(ErrorCode.ERROR_CLI_UNSUPPORTED_STORAGE, unknown.getCode());
    }

    @Test
    void registerLicenseKey() throws Exception {
        assertTrue(run("register-license-key", "--id", "a", "--license-key", "b").contains("License key was registered"));
        assertTrue(Files.readString(tmp.resolve("ws/license.xml")).contains("b"));
    }

    @Test
    void listBackupRestoreAndUpdateHistory() throws Exception {
        localProject("p", c -> {});
        ws.roundTrip("p");
        // After the round trip, the JSON array from list-backup must hold two backups.
        assertEquals(2, json("list-backup", "--project", "p").size());
    }

    @Test
    void restoreRules() throws Exception {
        Path src = localProject("p", c -> {});
        TestWorkspace.write(src.resolve("a.txt"), "old");
        String oldHash = json("backup", "--project", "p").get("hash").asText();
        TestWorkspace.write(src.resolve("a.txt"), "new");
        json("backup", "--project", "p");
        Path target = tmp.resolve("restored");
        // A file already sits at the restore target, so the first restore must decide what to do
        // with it.
        TestWorkspace.write(target.resolve("src/a.txt"), "mine");

        // Without --overwrite the existing file keeps its content "mine".
        json("restore", "--project", "p", "--destination", target.toString());
        assertEquals("mine", Files.readString(target.resolve("src/a.txt")));
        // --hash accepts a six-character prefix of the first backup's hash and picks that older
        // backup, so the file goes back to "old".
        json("restore", "--project", "p", "--destination", target.toString(), "--overwrite",
            "--hash", oldHash.substring(0, 6));
        assertEquals("old", Files.readString(target.resolve("src/a.txt")));

        // --restore-file-tree rebuilds the full source path under the destination; substring(1)
        // drops the leading slash of the absolute src path so resolve treats it as relative, e.g.
        // /tmp/x/src becomes tmp/x/src.
        json("restore", "--project", "p", "--destination", target.toString(), "--restore-file-tree");
        assertEquals("new", Files.readString(target.resolve(src.toString().substring(1)).resolve("a.txt")));

        // A relative destination is refused with its own error code.
        QBackupException relative = assertThrows(QBackupException.class,
            () -> run("restore", "--project", "p", "--destination", "relative"));
        assertEquals(ErrorCode.ERROR_RESTORE_DESTINATION_PATH_NOT_ABSOLUTE, relative.getCode());
        // A hash that matches no backup is reported as a missing backup.
        QBackupException noHash = assertThrows(QBackupException.class,
            () -> run("restore", "--project", "p", "--hash", "nosuchhash"));
        assertEquals(ErrorCode.ERROR_RESTORE_BACKUP_NOT_EXISTS, noHash.getCode());
    }

    @Test
    void restoreBringsBackLinksFoldersAndTimes() throws Exception {
        Path src = localProject("p", c -> {});
        TestWorkspace.write(src.resolve("a.txt"), "content");
        Files.createDirectories(src.resolve("empty"));
        // The link target is relative, so the restore must recreate the link itself pointing at
        // a.txt rather than a copy of the file.
        Files.createSymbolicLink(src.resolve("link"), Path.of("a.txt"));
        // A hard link shares a.txt's data; the restored pair must again be the same file.
        Files.createLink(src.resolve("hard.txt"), src.resolve("a.txt"));
        // A fixed millisecond time makes the restored time comparable for exact equality.
        FileTime time = FileTime.fromMillis(1_500_000_000_000L);
        Files.setLastModifiedTime(src.resolve("a.txt"), time);
        TestWorkspace.write(src.resolve("priv/b.txt"), "private");
        Files.setPosixFilePermissions(src.resolve("priv"), PosixFilePermissions.fromString("rwx------"));
        // The folder's time is set after b.txt is written into it, since adding a file would move
        // its modification time.
        Files.setLastModifiedTime(src.resolve("priv"), time);
        json("backup", "--project", "p");

        Path target = tmp.resolve("restored");
        Files.createDirectories(target);
        json("restore", "--project", "p", "--destination", target.toString());
        // The restored content lands under a subfolder named after the source folder, src.
        Path back = target.resolve("src");
        assertTrue(Files.isDirectory(back.resolve("empty")));
        assertEquals(Path.of("a.txt"), Files.readSymbolicLink(back.resolve("link")));
        assertTrue(Files.isSameFile(back.resolve("a.txt"), back.resolve("hard.txt")));
        assertEquals(time, Files.getLastModifiedTime(back.resolve("a.txt")));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(back.resolve("priv"))));
        assertEquals(time, Files.getLastModifiedTime(back.resolve("priv")));
    }

    @Test
    void restoreGoesOnPastAFileItCannotWriteWhenAsked() throws Exception {
        // continueOnError is turned on so that a failing file does not stop the restore.
        Path src = localProject("p", c -> c.setContinueOnError(true));
        TestWorkspace.write(src.resolve("a/f.txt"), "same");
        TestWorkspace.write(src.resolve("b/f.txt"), "same");
        json("backup", "--project", "p");

        Path target = tmp.resolve("restored");
        TestWorkspace.write(target.resolve("src/a"), "a file where the folder was");
        JsonNode summary = json("restore", "--project", "p", "--destination", target.toString(), "--overwrite");
        // Exactly one failure is counted, and the restore still goes on to write b/f.txt.
        assertEquals(1, summary.get("numFailedFiles").asInt());
        assertEquals("same", Files.readString(target.resolve("src/b/f.txt")));
    }

    /** As a plain java command runs it, without the scripts' --add-opens for sun.nio.fs. */
    @Test
    void backupRunsWithoutTheFileSystemPackageOpened() throws Exception {
        Path src = localProject("p", c -> {});
        TestWorkspace.write(src.resolve("a.txt"), "content");
        // A child JVM with the same java.home and classpath but no launcher options, so the backup
        // must work without extra module opens; inheritIO shows its output in the test log.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "com.ixtetra.qbackup.Main",
            "backup", "--project", "p", "--workspace", tmp.resolve("ws").toString())
            .inheritIO().start();
        // Exit code 0 means the backup finished without error.
        assertEquals(0, java.waitFor());
    }

    @Test
    void encryptedProjectNeedsItsPassword() throws Exception {
        Path src = localProject("p", c -> c.setEncrypt(true));
        TestWorkspace.write(src.resolve("a.txt"), "secret");
        json("backup", "--project", "p", "--encryption-password", "password1");

        Path target = tmp.resolve("restored");
        Files.createDirectories(target);
        // A wrong password must fail the restore of an encrypted backup.
        assertThrows(QBackupException.class, () -> run("restore", "--project", "p",
            "--destination", target.toString(), "--encryption-password", "wrong"));
        json("restore", "--project", "p", "--destination", target.toString(), "--encryption-password", "password1");
        assertEquals("secret", Files.readString(target.resolve("src/a.txt")));
    }

    @Test
    void backupSkipsExcludedFilesAndGoesOnPastErrorsWhenAsked() throws Exception {
        Path src = localProject("p", c -> {
            // An include that does not exist makes the backup fail while continueOnError is false.
            c.getIncludes().add(tmp.resolve("missing").toString());
            // The exclude pattern keeps b.tmp out of the backup.
            c.getExcludePatterns().add("*.tmp");
        });
        TestWorkspace.write(src.resolve("a.txt"), "kept");
        TestWorkspace.write(src.resolve("b.tmp"), "skipped");
        assertThrows(QBackupException.class, () -> run("backup", "--project", "p"));

        Path config = tmp.resolve("ws/projects/p/project.xml");
        // The flag is switched by editing the saved XML text, which relies on the file holding the
        // literal text <continueOnError>false.
        Files.writeString(config, Files.readString(config).replace("<continueOnError>false", "<continueOnError>true"));
        JsonNode summary = json("backup", "--project", "p");
        assertEquals("SUCCEEDED", summary.get("status").asText());
        // Only a.txt counts as backed up; b.tmp is excluded and the missing include counts as one
        // failed file, yet the status is still SUCCEEDED.
        assertEquals(1, summary.get("numFiles").asInt());
        assertEquals(1, summary.get("numFailedFiles").asInt());
    }

    @Test
    void storageUsageOfALocalStorageThatCannotBeListedIsAnError() throws Exception {
        localProject("p", c -> {});
        // A plain file at the storage path makes listing the local storage fail.
        TestWorkspace.write(tmp.resolve("storage-p"), "a file, not a folder");
        Project prj = Project.load(tmp.resolve("ws/projects/p"));
        QBackupException e = assertThrows(QBackupException.class,
            () -> BackupStorage.collectStats(prj, new TransferStats(), () -> {}));
        assertEquals(ErrorCode.ERROR_STORAGE_LOCAL_GET_STORAGE_INFO, e.getCode());
    }
}
