/*
 * Runs the google storage type against a local server process, started fresh for each test on a
 * free port with its data under tmp/gcs and reached through qbackup.google.host. stop clears the
 * property and waits for the process to exit. roundTrip backs up and restores, reads storage
 * usage, then deletes the storage and its bucket and checks that the bucket's directory is gone.
 * missingBucket points a project at a bucket the server lacks and expects a bucket-not-found code
 * from the usage query and a spec-not-found code from update-history.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.GoogleCloudStorageConfig;
import com.ixtetra.qbackup.store.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The google type against the stand-in stubs/GcsStandIn.java, started on 127.0.0.1 and reached
 * through qbackup.google.host.
 */
class GoogleCloudStorageTest {

    @TempDir
    Path tmp;

    Process server;
    TestWorkspace ws;

    @BeforeEach
    void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Uses the java binary of the running JDK rather than whatever java is on the PATH.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/GcsStandIn.java", String.valueOf(port), tmp.resolve("gcs").toString())
                .redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        // readLine above blocks until the server prints its line and returns null if the process
        // ends first, so this host is set only once the server listens.
        System.setProperty("qbackup.google.host", "http://127.0.0.1:" + port);
        ws = new TestWorkspace(tmp);
    }

    @AfterEach
    void stop() throws Exception {
        System.clearProperty("qbackup.google.host");
        server.destroy();
        // Waiting for exit keeps the server process from outliving its test.
        server.waitFor();
    }

    void project(String name, String bucket) throws Exception {
        ws.createProject(name, "google", c -> {
            GoogleCloudStorageConfig g = (GoogleCloudStorageConfig) c.getStorageConfig();
            g.setProjectId("test-project");
            g.setBucketName(bucket);
            // Every project uses the same project id and prefix; only the bucket name varies
            // between tests.
            g.setPrefix("backups");
        });
    }

    @Test
    void roundTrip() throws Exception {
        project("p", "qbackup-test");
        ws.roundTrip("p");

        // storage usage, then delete storage with its bucket (batch deletes)
        Project prj = Project.load(tmp.resolve("ws/projects/p"));
        TransferStats stats = new TransferStats();
        BackupStorage.collectStats(prj, stats, () -> {});
        // After a backup the usage must count some bytes; the empty callback ignores progress.
        assertTrue(stats.getTotalBytes() > 0);
        BackupStorage.deleteAll(prj, true, name -> {});
        // The server keeps each bucket as a directory under tmp/gcs, so its absence shows that
        // deleteAll with true removed the bucket.
        assertFalse(Files.exists(tmp.resolve("gcs/qbackup-test")));
    }

    @Test
    void missingBucket() throws Exception {
        project("gone", "no-such-bucket");
        Project prj = Project.load(tmp.resolve("ws/projects/gone"));
        // Querying usage directly reports the missing bucket with a google-specific code, while
        // update-history through the command line reports that no storage spec was found.
        QBackupException e = assertThrows(QBackupException.class,
                () -> BackupStorage.collectStats(prj, new TransferStats(), () -> {}));
        assertEquals(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND, e.getCode());
        e = assertThrows(QBackupException.class, () -> ws.run("update-history", "--project", "gone"));
        assertEquals(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND, e.getCode());
    }
}
