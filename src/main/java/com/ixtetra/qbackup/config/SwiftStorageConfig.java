/*
 * Holds the settings for one Swift storage target: the auth URL, project, region, user, password,
 * container and an optional prefix. It also reports a short description built from the container
 * and prefix. Every accessor except clone(String) is synchronized on the instance, and
 * clone(String) reaches the fields only through the synchronized clone(). JAXB uses the type
 * annotation for the XML layout, and bean validation uses the NotEmpty rules on the required
 * fields.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

/**
 * The listed order is the element order JAXB writes.
 */
@XmlType(name = "SwiftStorageConfig", propOrder = {
        "authUrl",
        "projectId",
        "regionId",
        "userId",
        "password",
        "containerName",
        "prefix"
})
public class SwiftStorageConfig implements StorageConfig {

    // Each of the six fields marked NotEmpty must be non-null and non-empty for validation to
    // pass, and each failure reports its own bundle message key.
    @NotEmpty(message = "{serialize.SwiftStorageConfig.authUrl.NotEmpty}")
    private String authUrl;

    @NotEmpty(message = "{serialize.SwiftStorageConfig.projectId.NotEmpty}")
    private String projectId;

    @NotEmpty(message = "{serialize.SwiftStorageConfig.regionId.NotEmpty}")
    private String regionId;

    @NotEmpty(message = "{serialize.SwiftStorageConfig.userId.NotEmpty}")
    private String userId;

    @NotEmpty(message = "{serialize.SwiftStorageConfig.password.NotEmpty}")
    private String password;

    @NotEmpty(message = "{serialize.SwiftStorageConfig.containerName.NotEmpty}")
    private String containerName;

    // Optional; it only changes the text that description() returns.
    private String prefix;

    // Fills the required fields with empty strings and leaves prefix null, giving a blank form to
    // edit that is not yet valid.
    public static SwiftStorageConfig template() {
        SwiftStorageConfig config = new SwiftStorageConfig();
        config.setAuthUrl("");
        config.setProjectId("");
        config.setRegionId("");
        config.setUserId("");
        config.setPassword("");
        config.setContainerName("");
        return config;
    }

    @Override
    public synchronized String description() {
        // Example: container "archive" with prefix "2020" gives "archive/2020"; with an empty
        // prefix the result is "archive".
        if (Strings.isEmpty(prefix)) {
            return containerName;
        } else {
            return String.format("%s/%s", containerName, prefix);
        }
    }

    @Override
    public StorageConfig clone(String containerName) {
        // Takes the full copy under this lock and then swaps in the given container, so the copy
        // reuses every credential of the original.
        SwiftStorageConfig config = clone();
        config.setContainerName(containerName);
        return config;
    }

    @Override
    public synchronized SwiftStorageConfig clone() {
        // Copies each field by reference; since Strings are immutable, later setter calls on
        // either instance never affect the other.
        SwiftStorageConfig config = new SwiftStorageConfig();
        config.authUrl = authUrl;
        config.projectId = projectId;
        config.regionId = regionId;
        config.userId = userId;
        config.password = password;
        config.containerName = containerName;
        config.prefix = prefix;
        return config;
    }

    public synchronized String getAuthUrl() {
        return authUrl;
    }

    public synchronized void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public synchronized String getProjectId() {
        return projectId;
    }

    public synchronized void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public synchronized String getRegionId() {
        return regionId;
    }

    public synchronized void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized String getContainerName() {
        return containerName;
    }

    public synchronized void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public synchronized String getPrefix() {
        return prefix;
    }

    public synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
