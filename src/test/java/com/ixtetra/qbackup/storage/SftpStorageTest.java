package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.TestWorkspace;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.l.sftp.HostKeyAuthException;
import com.ixtetra.qbackup.l.sftp.SftpClient;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sftp type against an Apache MINA SSHD server on 127.0.0.1, serving a temporary folder.
 */
class SftpStorageTest {

    @TempDir
    Path tmp;

    SshServer server;
    TestWorkspace ws;

    @BeforeEach
    void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("sftp-root"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("host-key")));
        server.setPasswordAuthenticator((user, password, session) -> "qb".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        ws = new TestWorkspace(tmp);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(true);
    }

    void project(String name, Consumer<SftpConfig> edit) throws Exception {
        ws.createProject(name, "sftp", c -> {
            SftpConfig s = (SftpConfig) c.getStorageConfig();
            s.setHost("127.0.0.1");
            s.setPort(server.getPort());
            s.setPath("/backup/" + name);
            s.setUser("qb");
            s.setPassword("secret");
            s.setStrictHostKeyChecking("no");
            edit.accept(s);
        });
    }

    QBackupException backupError(String name) {
        return assertThrows(QBackupException.class, () -> ws.run("backup", "--project", name));
    }

    @Test
    void roundTrip() throws Exception {
        project("p", s -> {});
        ws.roundTrip("p");
        assertTrue(Files.exists(tmp.resolve("sftp-root/backup/p/spec")));
    }

    @Test
    void signInFailures() throws Exception {
        project("wrong-password", s -> s.setPassword("nope"));
        assertEquals(ErrorCode.ERROR_STORAGE_SFTP_AUTH, backupError("wrong-password").getCode());

        // Strict checking refuses the unknown key; without a setting the key is offered for
        // confirmation, which the window answers by adding it to <workspace>/ssh_known_hosts.
        project("strict", s -> s.setStrictHostKeyChecking("yes"));
        assertEquals(ErrorCode.ERROR_STORAGE_SFTP_CONNECT_SERVER, backupError("strict").getCode());
        project("ask", s -> s.setStrictHostKeyChecking(null));
        QBackupException unknown = backupError("ask");
        assertEquals(ErrorCode.ERROR_STORAGE_SFTP_AUTH, unknown.getCode());
        HostKeyAuthException hostKey = Errors.findCause(HostKeyAuthException.class, unknown);
        SftpClient.appendKnownHost(tmp.resolve("ws/ssh_known_hosts"), hostKey.getHostKey());
        TestWorkspace.write(ws.src.resolve("a.txt"), "a");
        assertEquals(1, ws.json("backup", "--project", "strict").get("numCreatedFiles").asInt());
    }
}
