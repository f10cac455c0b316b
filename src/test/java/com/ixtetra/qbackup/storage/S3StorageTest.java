/*
 * Runs the s3 and s3-compatible storage types against an S3Proxy server inside this JVM. The
 * server is backed by the jclouds transient in-memory blob store and is started once for the class
 * on a port the system picks. It accepts V2 and V4 signatures for one access key and secret. Each
 * test gets a fresh workspace. The tests cover a round trip for each type, a wrong secret failing
 * backup with each type's exists code, and a missing bucket failing update-history with spec not
 * found and the usage query with each type's storage-info code.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.S3CompatibleConfig;
import com.ixtetra.qbackup.config.S3Config;
import com.ixtetra.qbackup.store.Project;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The s3 type (AWS SDK, V4 signatures) and the s3-compatible type (own client, V2 signatures)
 * against S3Proxy on 127.0.0.1, in this JVM with an in-memory store.
 */
class S3StorageTest {

    static S3Proxy server;
    static String endpoint;

    @TempDir
    Path tmp;

    TestWorkspace ws;

    @BeforeAll
    static void start() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        // The in-memory store lives as long as the server, so buckets made by one test stay
        // visible to later ones; the tests use separate bucket names.
        server = S3Proxy.builder()
            .blobStore(context.getBlobStore())
            .endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local-access", "local-secret")
            .build();
        server.start();
        // start can return before the server listens, so the state is polled every 10 ms until it
        // reads STARTED.
        while (!"STARTED".equals(server.getState()))
            Thread.sleep(10);
        // Port 0 was requested, so the real port is read only after startup.
        endpoint = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void workspace() {
        ws = new TestWorkspace(tmp);
    }

    void project(String name, String type, String bucket, String secret) throws Exception {
        ws.createProject(name, type, c -> {
            // Any config that is not an S3Config is cast to S3CompatibleConfig; both get the same
            // access key, endpoint and bucket, and only the secret varies by test.
            if (c.getStorageConfig() instanceof S3Config) {
                S3Config s = (S3Config) c.getStorageConfig();
                s.setAccessKeyId("local-access");
                s.setSecretAccessKey(secret);
                s.setEndpoint(endpoint);
                s.setBucketName(bucket);
            } else {
                S3CompatibleConfig s = (S3CompatibleConfig) c.getStorageConfig();
                s.setAccessKeyId("local-access");
                s.setSecretAccessKey(secret);
                s.setEndpoint(endpoint);
                s.setBucketName(bucket);
            }
        });
    }

    /**
     * Runs the command line with args and returns the QBackupException it must throw, failing the
     * test if none is thrown.
     */
    QBackupException error(String... args) {
        return assertThrows(QBackupException.class, () -> ws.run(args));
    }

    /**
     * Loads the project from the workspace and calls collectStats directly, bypassing the command
     * line, to get the usage query's own error code.
     */
    QBackupException usageError(String name) throws Exception {
        Project project = Project.load(tmp.resolve("ws/projects/" + name));
        return assertThrows(QBackupException.class,
            () -> BackupStorage.collectStats(project, new TransferStats(), () -> {}));
    }

    @Test
    void roundTripS3() throws Exception {
        project("p", "s3", "qb-s3", "local-secret");
        ws.roundTrip("p");
    }

    @Test
    void roundTripS3Compatible() throws Exception {
        project("p", "s3-compatible", "qb-s3-compatible", "local-secret");
        ws.roundTrip("p");
    }

    @Test
    void wrongSecretKey() throws Exception {
        project("s3", "s3", "qb-wrong", "not-the-secret");
        // Both projects use bucket qb-wrong with a secret the server rejects, and each type
        // reports the rejection with its own exists code.
        assertEquals(ErrorCode.ERROR_STORAGE_S3_EXISTS, error("backup", "--project", "s3").getCode());
        project("compatible", "s3-compatible", "qb-wrong", "not-the-secret");
        assertEquals(ErrorCode.ERROR_STORAGE_S3_COMPATIBLE_EXISTS,
            error("backup", "--project", "compatible").getCode());
    }

    @Test
    void missingBucket() throws Exception {
        project("s3", "s3", "qb-missing", "local-secret");
        project("compatible", "s3-compatible", "qb-missing", "local-secret");
        // With the bucket absent, update-history gives the same spec-not-found code for both
        // types, while the usage query below gives a type-specific code.
        assertEquals(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND, error("update-history", "--project", "s3").getCode());
        assertEquals(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND,
            error("update-history", "--project", "compatible").getCode());
        assertEquals(ErrorCode.ERROR_STORAGE_S3_GET_STORAGE_INFO, usageError("s3").getCode());
        assertEquals(ErrorCode.ERROR_STORAGE_S3_COMPATIBLE_GET_STORAGE_INFO, usageError("compatible").getCode());
    }
}
