/*
 * Test helper that drives the command-line entry point in-process. run appends the workspace
 * option, captures standard output, and returns it. json parses that output, and the other helpers
 * build projects and check the results. roundTrip expects createProject to have been called for
 * the same name and uses the shared src folder, so tests using one workspace share its files.
 */
package com.ixtetra.qbackup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtetra.qbackup.command.CommandRegistry;
import com.ixtetra.qbackup.config.ProjectConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs qbackupc commands as Main does, on a workspace under a temporary folder; projects back up
 * the folder src beside it.
 */
public class TestWorkspace {
    public final Path root;
    public final Path src;

    public TestWorkspace(Path tmp) {
        root = tmp;
        src = tmp.resolve("src");
    }

    /**
     * The workspace option goes after the caller's arguments, so every command uses root/ws.
     */
    public String run(String... args) throws QBackupException {
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--workspace";
        all[args.length + 1] = root.resolve("ws").toString();
        // The original stream is restored in finally, so a failing command does not leave
        // System.out redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.run(CommandRegistry.createCommand(all));
        } finally {
            System.setOut(out);
        }
        // Decoded as UTF-8 to match the PrintStream encoding above.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public JsonNode json(String... args) throws Exception {
        return new ObjectMapper().readTree(run(args));
    }

    public static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** create-project with the given storage type, then the edit saved into project.xml. */
    public void createProject(String name, String storage, Consumer<ProjectConfig> edit) throws Exception {
        // create-project prints the path of the new project.xml; trim removes the trailing line
        // break.
        Path configFile = Path.of(run("create-project", "--project", name, "--storage", storage).trim());
        ProjectConfig config = ProjectConfig.load(configFile);
        config.getIncludes().add(src.toString());
        edit.accept(config);
        config.save(configFile);
    }

    /**
     * Two backups with a change between them, list-backup, restore into a new folder, and
     * update-history after the history is lost: the jobs every storage type must do.
     */
    public void roundTrip(String project) throws Exception {
        write(src.resolve("a.txt"), "first");
        write(src.resolve("sub/b.bin"), "x".repeat(300_000));
        // a.txt and sub/b.bin are both new, so two files are created.
        assertEquals(2, json("backup", "--project", project).get("numCreatedFiles").asInt());
        write(src.resolve("a.txt"), "second");
        JsonNode second = json("backup", "--project", project);
        // Only a.txt changed, so one file is updated and b.bin is reported as not updated.
        assertEquals(1, second.get("numUpdatedFiles").asInt());
        assertEquals(1, second.get("numNotUpdatedFiles").asInt());
        // One list entry per backup.
        assertEquals(2, json("list-backup", "--project", project).size());

        Path target = root.resolve("restored-" + project);
        Files.createDirectories(target);
        json("restore", "--project", project, "--destination", target.toString());
        // Restored paths keep the folder name src beneath the destination.
        assertEquals("second", Files.readString(target.resolve("src/a.txt")));
        assertEquals(300_000, Files.size(target.resolve("src/sub/b.bin")));

        // Removing the history index makes update-history rebuild it from storage, which should
        // find both backups.
        Files.delete(root.resolve("ws/projects/" + project + "/logs/backup/index"));
        assertEquals("Updated count: 2", run("update-history", "--project", project).trim());
    }
}
