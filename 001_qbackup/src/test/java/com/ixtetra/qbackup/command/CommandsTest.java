package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Main;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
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
}
