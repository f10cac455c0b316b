/*
 * Holds a local storage target: one directory path that must be non-empty and meet the
 * AbsolutePath constraint, with synchronized access and copying.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.validation.AbsolutePath;

@XmlType(name = "LocalStorageConfig", propOrder = {"path"})
public final class LocalStorageConfig implements StorageConfig {

    @NotEmpty(message = "{serialize.LocalStorageConfig.path.NotEmpty}")
    @AbsolutePath(message = "{serialize.LocalStorageConfig.path.AbsolutePath}")
    private String path;

    // The empty path fails the NotEmpty constraint until it is set.
    public static LocalStorageConfig template() {
        LocalStorageConfig config = new LocalStorageConfig();
        config.setPath("");

        return config;
    }

    @Override
    public synchronized String description() {
        return path;
    }

    // The container name is ignored because this type has no bucket or container field, so the
    // copy keeps the same path.
    @Override
    public StorageConfig clone(String containerName) {
        return clone();
    }

    @Override
    public synchronized LocalStorageConfig clone() {
        LocalStorageConfig clone = new LocalStorageConfig();
        clone.path = path;

        return clone;
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }
}
