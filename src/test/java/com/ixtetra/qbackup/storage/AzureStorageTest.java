/*
 * Runs the azure storage type against the Azurite blob endpoint. Before each test it checks that
 * the port accepts a connection and builds a fresh workspace. Projects point at the
 * devstoreaccount1 account in a container named for this test instance. roundTrip backs up and
 * restores, then deletes all storage; wrongKey expects a backup with a changed key to fail with
 * the azure exists code.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.AzureStorageConfig;
import com.ixtetra.qbackup.store.Project;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The azure type against Azurite's blob service on 127.0.0.1:10000, which .ci/run starts (see
 * README, "Azure storage", to start it by hand). Without it the tests fail.
 */
class AzureStorageTest {
    static final String KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    @TempDir
    Path tmp;

    TestWorkspace ws;
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * container name from nanoTime in hex.
     */
    String container = "qbackup-test-" + Long.toHexString(System.nanoTime());

    @BeforeEach
    void azurite() throws Exception {
        try (Socket s = new Socket()) {
            // The 2000 ms connect timeout makes a missing server fail here with a clear message
            // rather than as a later storage error.
            s.connect(new InetSocketAddress("127.0.0.1", 10000), 2000);
        } catch (Exception e) {
            fail("Azurite is not listening on 127.0.0.1:10000; start it as the README says", e);
        }
        ws = new TestWorkspace(tmp);
    }

    /**
     * edit runs after the common settings, so a test can override any of them, as wrongKey does
     * with the key.
     */
    void project(String name, Consumer<AzureStorageConfig> edit) throws Exception {
        ws.createProject(name, "azure", c -> {
            AzureStorageConfig s = (AzureStorageConfig) c.getStorageConfig();
            s.setEndpoint("http://127.0.0.1:10000/devstoreaccount1");
            s.setAccountName("devstoreaccount1");
            s.setAccountKey(KEY);
            s.setContainerName(container);
            // Using the project name as prefix keeps each project's data under its own path in the
            // shared container.
            s.setPrefix(name);
            edit.accept(s);
        });
    }

    @Test
    void roundTrip() throws Exception {
        project("p", s -> {});
        ws.roundTrip("p");
        Project prj = Project.load(tmp.resolve("ws/projects/p"));
        BackupStorage.deleteAll(prj, true, name -> {});
        // The container name must be absent from listNames afterward, so deleteAll called with
        // true has to remove the container itself.
        assertFalse(BackupStorage.listNames(prj.getConfig().getStorageConfig()).contains(container));
    }

    @Test
    void wrongKey() throws Exception {
        // Replacing every E with A keeps the key's length and character set but changes its value,
        // so request signatures no longer match.
        project("wrong-key", s -> s.setAccountKey(KEY.replace('E', 'A')));
        QBackupException e = assertThrows(QBackupException.class, () -> ws.run("backup", "--project", "wrong-key"));
        assertEquals(ErrorCode.ERROR_STORAGE_AZURE_EXISTS, e.getCode());
    }
}
