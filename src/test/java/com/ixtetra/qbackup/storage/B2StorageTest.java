/*
 * Runs the b2 storage type against a local HTTP server started once for the class as a separate
 * java process. startStub picks a free port, writes the only accepted key id and application key,
 * launches the server with that port and data directory, waits until it accepts connections, and
 * points qbackup.b2.authorizeUrl at it. stopStub clears the property and destroys the process. The
 * single test does a round trip with the right key, then expects a backup with a wrong key to fail
 * with the b2 exists code and a 401 message.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.B2StorageConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The b2 type against the stand-in stubs/B2StandIn.java, started as a process on a free port. */
class B2StorageTest {

    @TempDir
    static Path data;

    static Process stub;

    @BeforeAll
    static void startStub() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 lets the system choose a free port, which is read and released so the
            // server process can bind it.
            port = socket.getLocalPort();
        }
        // This key id and key must equal what config sets, so only the project given K001secret
        // can authorize.
        Files.writeString(data.resolve("keys.properties"), "0012ab34cd56=K001secret\n");
        stub = new ProcessBuilder("java", "stubs/B2StandIn.java", String.valueOf(port), data.toString())
                .redirectErrorStream(true).redirectOutput(data.resolve("stub.log").toFile()).start();
        // Retries the connection every 200 ms; the first connection that succeeds ends the loop,
        // and the assertion stops it once the process has exited or 60 seconds have passed.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(stub.isAlive() && System.currentTimeMillis() < end, "B2 stand-in did not start");
            }
        }
        // Set only after the server answers, so storage code never reaches the port before it
        // listens.
        System.setProperty("qbackup.b2.authorizeUrl", "http://127.0.0.1:" + port + "/b2api/v1/b2_authorize_account");
    }

    @AfterAll
    static void stopStub() {
        System.clearProperty("qbackup.b2.authorizeUrl");
        stub.destroy();
    }

    /**
     * Fills the passed config in place and returns it; the good and bad projects differ only in
     * the application key.
     */
    static B2StorageConfig config(B2StorageConfig config, String key) {
        config.setKeyId("0012ab34cd56");
        config.setApplicationKey(key);
        config.setBucketName("qbackup-test");
        config.setPrefix("pc1");
        return config;
    }

    @Test
    void roundTripThenWrongKey(@TempDir Path tmp) throws Exception {
        TestWorkspace ws = new TestWorkspace(tmp);
        ws.createProject("p", "b2", c -> config((B2StorageConfig) c.getStorageConfig(), "K001secret"));
        ws.roundTrip("p");

        ws.createProject("bad", "b2", c -> config((B2StorageConfig) c.getStorageConfig(), "wrong"));
        QBackupException e = assertThrows(QBackupException.class, () -> ws.run("backup", "--project", "bad"));
        assertEquals(ErrorCode.ERROR_STORAGE_B2_EXISTS, e.getCode());
        // The exception message is expected to start with the server's status text.
        assertTrue(e.getMessage().startsWith("401 unauthorized"), e.getMessage());
    }
}
