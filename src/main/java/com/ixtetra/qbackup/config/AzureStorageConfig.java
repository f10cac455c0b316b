/*
 * Holds the connection settings for one Azure storage target and reports a short description of
 * it, made from the container and the optional prefix. Fields are read and written through
 * synchronized accessors, so one instance can be shared across threads. Bean validation and JAXB
 * read the annotations on the fields and the type. template() and the two clone methods produce
 * new, separate instances rather than changing this one.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

/**
 * propOrder fixes the order in which JAXB writes the child elements, so saved XML keeps this
 * layout.
 */
@XmlType(name = "AzureStorageConfig", propOrder = {
        "accountName",
        "accountKey",
        "containerName",
        "prefix",
        "endpoint"
})
public class AzureStorageConfig implements StorageConfig {

    // Validation rejects a null or empty value, and the message text comes from the bundle key in
    // braces.
    @NotEmpty(message = "{serialize.AzureStorageConfig.accountName.NotEmpty}")
    private String accountName;

    @NotEmpty(message = "{serialize.AzureStorageConfig.accountKey.NotEmpty}")
    private String accountKey;

    @NotEmpty(message = "{serialize.AzureStorageConfig.containerName.NotEmpty}")
    private String containerName;

    // Not required; description() appends this value when it is present.
    private String prefix;
    private String endpoint;

    // Sets only the three required fields, to empty strings; prefix and endpoint stay null, and
    // the result fails the NotEmpty checks until the required fields are filled in.
    public static AzureStorageConfig template() {
        AzureStorageConfig config = new AzureStorageConfig();
        config.setAccountName("");
        config.setAccountKey("");
        config.setContainerName("");
        return config;
    }

    @Override
    public synchronized String description() {
        // Example: container "backups" with prefix "daily" gives "backups/daily"; when
        // Strings.isEmpty reports the prefix empty, the result is just "backups".
        if (Strings.isEmpty(prefix)) {
            return containerName;
        } else {
            return String.format("%s/%s", containerName, prefix);
        }
    }

    @Override
    public StorageConfig clone(String containerName) {
        // The copy is taken under this object's lock, and the container is then replaced on the
        // copy alone, so the original keeps its container name.
        AzureStorageConfig config = clone();
        config.setContainerName(containerName);
        return config;
    }

    @Override
    public synchronized AzureStorageConfig clone() {
        // Every field is a String, which is immutable, so sharing the references still leaves the
        // two instances independent.
        AzureStorageConfig config = new AzureStorageConfig();
        config.accountName = accountName;
        config.accountKey = accountKey;
        config.containerName = containerName;
        config.prefix = prefix;
        config.endpoint = endpoint;
        return config;
    }

    public synchronized String getAccountName() {
        return accountName;
    }

    public synchronized void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public synchronized String getAccountKey() {
        return accountKey;
    }

    public synchronized void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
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

    public synchronized String getEndpoint() {
        return endpoint;
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
