package com.ixtetra.qbackup.store;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.storage.StorageException;
import com.ixtetra.qbackup.storage.StorageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProjectTest {

    @TempDir
    Path tmp;

    @Test
    void everyStorageTemplateSavesAndLoads() throws Exception {
        for (StorageType type : StorageType.values()) {
            Path path = tmp.resolve(type.name());
            ProjectConfig template = ProjectConfig.template(type);
            Project.create(path, template);

            ProjectConfig loaded = Project.load(path).getConfig();
            assertEquals(type, loaded.getStorageType());
            assertEquals(template.toString(), loaded.toString());
        }
    }

    @Test
    void validateNamesTheBadSetting() throws Exception {
        ProjectConfig local = ProjectConfig.template(StorageType.LOCAL);
        ((LocalStorageConfig) local.getStorageConfig()).setPath("relative/path");
        QBackupException relative = assertThrows(QBackupException.class,
            () -> Project.create(tmp.resolve("local"), local).validate());
        assertEquals(ErrorCode.ERROR_PROJECT_CONFIG_VALIDATION, relative.getCode());
        assertTrue(relative.getMessage().contains("<localStorage><path>"), relative.getMessage());

        QBackupException bucket = assertThrows(QBackupException.class,
            () -> Project.create(tmp.resolve("s3"), ProjectConfig.template(StorageType.S3)).validate());
        assertTrue(bucket.getMessage().contains("bucketName"), bucket.getMessage());
    }

    @Test
    void workspaceExportImportNeedsItsPassword() throws Exception {
        Workspace source = Workspace.open(tmp.resolve("one"));
        source.createProject("p", ProjectConfig.template(StorageType.SFTP));
        Path export = tmp.resolve("workspace.export");
        source.writeFile(export, "secret");

        Workspace target = Workspace.open(tmp.resolve("two"));
        assertThrows(StorageException.class, () -> target.readFile(export, "wrong"));
        target.readFile(export, "secret");
        assertEquals(StorageType.SFTP, target.openProject("p").getConfig().getStorageType());
    }
}
