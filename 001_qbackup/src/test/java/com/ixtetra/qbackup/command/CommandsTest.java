package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Main;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the qbackupc commands as Main does, on a workspace in a temporary folder.
 */
class CommandsTest {

    @TempDir
    Path tmp;

    String run(String... args) throws QBackupException {
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--workspace";
        all[args.length + 1] = tmp.resolve("ws").toString();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.run(CommandRegistry.createCommand(all));
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** A local project backing up tmp/src into tmp/storage. */
    Path localProject(String name, Consumer<ProjectConfig> edit) throws Exception {
        Path configFile = Path.of(run("create-project", "--project", name, "--storage", "local").trim());
        ProjectConfig config = ProjectConfig.load(configFile);
        config.getIncludes().add(tmp.resolve("src").toString());
        ((LocalStorageConfig) config.getStorageConfig()).setPath(tmp.resolve("storage-" + name).toString());
        edit.accept(config);
        config.save(configFile);
        return tmp.resolve("src");
    }

    JsonNode json(String... args) throws Exception {
        return new ObjectMapper().readTree(run(args));
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void help() throws Exception {
        assertTrue(run("help", "help").contains("create-project"));
        assertTrue(run("help", "backup").contains("--encryption-password"));
        assertTrue(run("nosuch").contains("'nosuch' is not a qbackupc command"));
    }

    @Test
    void createProject() throws Exception {
        String path = run("create-project", "--project", "p", "--storage", "S3").trim();
        assertEquals(tmp.resolve("ws/projects/p/project.xml").toString(), path);
        assertTrue(Files.readString(Path.of(path)).contains("<s3Storage>"));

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
    void backupStoresOnlyChangedFiles() throws Exception {
        Path src = localProject("p", c -> {});
        write(src.resolve("a.txt"), "one");
        write(src.resolve("sub/b.txt"), "two");

        JsonNode first = json("backup", "--project", "p");
        assertEquals("SUCCEEDED", first.get("status").asText());
        assertEquals(2, first.get("numCreatedFiles").asInt());

        write(src.resolve("a.txt"), "three");
        JsonNode second = json("backup", "--project", "p");
        assertEquals(1, second.get("numUpdatedFiles").asInt());
        assertEquals(1, second.get("numNotUpdatedFiles").asInt());
    }

    @Test
    void listBackupRestoreAndUpdateHistory() throws Exception {
        Path src = localProject("p", c -> {});
        write(src.resolve("a.txt"), "old");
        String oldHash = json("backup", "--project", "p").get("hash").asText();
        write(src.resolve("a.txt"), "new");
        json("backup", "--project", "p");

        JsonNode list = json("list-backup", "--project", "p", "--no-format");
        assertEquals(2, list.size());
        assertEquals(oldHash, list.get(0).get("hash").asText());

        Path target = tmp.resolve("restored");
        Files.createDirectories(target);
        json("restore", "--project", "p", "--destination", target.toString());
        assertEquals("new", Files.readString(target.resolve("src/a.txt")));

        Files.delete(tmp.resolve("ws/projects/p/logs/backup/index"));
        assertEquals("Updated count: 2", run("update-history", "--project", "p").trim());
        assertEquals(2, json("list-backup", "--project", "p").size());
    }

    @Test
    void restoreRules() throws Exception {
        Path src = localProject("p", c -> {});
        write(src.resolve("a.txt"), "old");
        String oldHash = json("backup", "--project", "p").get("hash").asText();
        write(src.resolve("a.txt"), "new");
        json("backup", "--project", "p");
        Path target = tmp.resolve("restored");
        write(target.resolve("src/a.txt"), "mine");

        json("restore", "--project", "p", "--destination", target.toString());
        assertEquals("mine", Files.readString(target.resolve("src/a.txt")));
        json("restore", "--project", "p", "--destination", target.toString(), "--overwrite",
            "--hash", oldHash.substring(0, 6));
        assertEquals("old", Files.readString(target.resolve("src/a.txt")));

        json("restore", "--project", "p", "--destination", target.toString(), "--restore-file-tree");
        assertEquals("new", Files.readString(target.resolve(src.toString().substring(1)).resolve("a.txt")));

        QBackupException relative = assertThrows(QBackupException.class,
            () -> run("restore", "--project", "p", "--destination", "relative"));
        assertEquals(ErrorCode.ERROR_RESTORE_DESTINATION_PATH_NOT_ABSOLUTE, relative.getCode());
        QBackupException noHash = assertThrows(QBackupException.class,
            () -> run("restore", "--project", "p", "--hash", "nosuchhash"));
        assertEquals(ErrorCode.ERROR_RESTORE_BACKUP_NOT_EXISTS, noHash.getCode());
    }

    @Test
    void encryptedProjectNeedsItsPassword() throws Exception {
        Path src = localProject("p", c -> c.setEncrypt(true));
        write(src.resolve("a.txt"), "secret");
        json("backup", "--project", "p", "--encryption-password", "password1");

        Path target = tmp.resolve("restored");
        Files.createDirectories(target);
        assertThrows(QBackupException.class, () -> run("restore", "--project", "p",
            "--destination", target.toString(), "--encryption-password", "wrong"));
        json("restore", "--project", "p", "--destination", target.toString(), "--encryption-password", "password1");
        assertEquals("secret", Files.readString(target.resolve("src/a.txt")));
    }

    @Test
    void backupSkipsExcludedFilesAndGoesOnPastErrorsWhenAsked() throws Exception {
        Path src = localProject("p", c -> {
            c.getIncludes().add(tmp.resolve("missing").toString());
            c.getExcludePatterns().add("*.tmp");
        });
        write(src.resolve("a.txt"), "kept");
        write(src.resolve("b.tmp"), "skipped");
        assertThrows(QBackupException.class, () -> run("backup", "--project", "p"));

        Path config = tmp.resolve("ws/projects/p/project.xml");
        Files.writeString(config, Files.readString(config).replace("<continueOnError>false", "<continueOnError>true"));
        JsonNode summary = json("backup", "--project", "p");
        assertEquals("SUCCEEDED", summary.get("status").asText());
        assertEquals(1, summary.get("numFiles").asInt());
        assertEquals(1, summary.get("numFailedFiles").asInt());
    }
}
