package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.OracleCloudStorageConfig;
import com.ixtetra.qbackup.config.RackspaceStorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.config.SwiftStorageConfig;
import com.ixtetra.qbackup.store.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The swift, rackspace and oracle types against stubs/SwiftStandIn.java, started once on a free port of 127.0.0.1.
 */
class SwiftStorageTest {

    @TempDir
    static Path standInDir;
    static Process standIn;
    static String url;

    @TempDir
    Path tmp;
    TestWorkspace ws;

    @BeforeAll
    static void start() throws Exception {
        TestWorkspace.write(standInDir.resolve("users.properties"),
                "regions = RegionOne DFW\nuser.kate = pw kate-project\nuser.rax = api-key rax-tenant\nuser.jack = pw Storage-acme\n");
        launch("0");
        System.setProperty("qbackup.rackspace.identityUrl", url + "/v2.0/tokens");
    }

    static void launch(String port) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        standIn = new ProcessBuilder(java, "stubs/SwiftStandIn.java", port, standInDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(line, "the Swift stand-in did not start");
        url = line.replaceAll(".* on (http://[^,]+),.*", "$1");
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("qbackup.rackspace.identityUrl");
        standIn.destroy();
        standIn.waitFor();
    }

    @BeforeEach
    void workspace() {
        ws = new TestWorkspace(tmp);
    }

    void swift(String name, String password) throws Exception {
        ws.createProject(name, "swift", c -> {
            SwiftStorageConfig s = (SwiftStorageConfig) c.getStorageConfig();
            s.setAuthUrl(url);
            s.setProjectId("kate-project");
            s.setRegionId("DFW");
            s.setUserId("kate");
            s.setPassword(password);
            s.setContainerName("swift-c");
        });
    }

    void rackspace(String name, String apiKey) throws Exception {
        ws.createProject(name, "rackspace", c -> {
            RackspaceStorageConfig s = (RackspaceStorageConfig) c.getStorageConfig();
            s.setUserName("rax");
            s.setApiKey(apiKey);
            s.setRegionId("DFW");
            s.setContainerName("rax-c");
            s.setPrefix("daily");
        });
    }

    void oracle(String name, String password) throws Exception {
        ws.createProject(name, "oracle", c -> {
            OracleCloudStorageConfig s = (OracleCloudStorageConfig) c.getStorageConfig();
            s.setEndpoint(url);
            s.setIdentityDomainId("acme");
            s.setUserName("jack");
            s.setPassword(password);
            s.setContainerName("oracle-c");
        });
    }

    ErrorCode backupError(String name) {
        return assertThrows(QBackupException.class, () -> ws.run("backup", "--project", name)).getCode();
    }

    @Test
    void swift() throws Exception {
        swift("s", "pw");
        ws.roundTrip("s");

        // The window's storage usage, then its delete storage: bulk deletes and the emptied container.
        Project project = Project.load(tmp.resolve("ws/projects/s"));
        StorageConfig config = project.getConfig().getStorageConfig();
        TransferStats usage = new TransferStats();
        BackupStorage.collectStats(project, usage, () -> {});
        assertTrue(usage.getCount() > 3 && usage.getTotalBytes() > 0);
        assertEquals(List.of("swift-c"), BackupStorage.listNames(config));
        BackupStorage.deleteAll(project, true, key -> {});
        assertEquals(List.of(), BackupStorage.listNames(config));

        swift("s-wrong", "nope");
        assertEquals(ErrorCode.ERROR_STORAGE_SWIFT_AUTHENTICATION, backupError("s-wrong"));
    }

    @Test
    void expiredTokenIsRenewedThroughTheSameConnectionPool() throws Exception {
        // One connection, as with one storage thread: the refused response must give it back before the sign-in.
        try (ObjectStoreClient client = SwiftAuth.connect(url, "kate-project", "DFW", "kate", "pw", 1)) {
            standIn.destroy();
            standIn.waitFor();
            launch(url.replaceAll(".*:", "")); // on the same port, with every token forgotten
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> client.listBuckets());
        }
    }

    @Test
    void rackspace() throws Exception {
        rackspace("r", "api-key");
        ws.roundTrip("r");

        rackspace("r-wrong", "nope");
        assertEquals(ErrorCode.ERROR_STORAGE_SWIFT_AUTHENTICATION, backupError("r-wrong"));
    }

    @Test
    void oracle() throws Exception {
        oracle("o", "pw");
        ws.roundTrip("o");

        oracle("o-wrong", "nope");
        assertEquals(ErrorCode.ERROR_STORAGE_SWIFT_AUTHENTICATION, backupError("o-wrong"));
    }
}
