/*
 * Holds the settings for one Oracle Cloud storage container. Identity domain, user name, password,
 * endpoint and container are all required by NotEmpty constraints, while prefix and service
 * instance name are optional. Access is synchronized on the instance. clone() copies all seven
 * fields at once, clone(String) points that copy at another container, and description names the
 * container and prefix.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

@XmlType(name = "OracleCloudStorageConfig", propOrder = {"identityDomainId", "userName", "password", "endpoint",
                                                         "containerName", "prefix", "serviceInstanceName"})
public class OracleCloudStorageConfig implements StorageConfig {

    @NotEmpty(message = "{serialize.OracleCloudStorageConfig.identityDomainId.NotEmpty}")
    private String identityDomainId;
    @NotEmpty(message = "{serialize.OracleCloudStorageConfig.userName.NotEmpty}")
    private String userName;
    @NotEmpty(message = "{serialize.OracleCloudStorageConfig.password.NotEmpty}")
    private String password;
    @NotEmpty(message = "{serialize.OracleCloudStorageConfig.endpoint.NotEmpty}")
    private String endpoint;
    @NotEmpty(message = "{serialize.OracleCloudStorageConfig.containerName.NotEmpty}")
    private String containerName;
    private String prefix;
    private String serviceInstanceName;

    // Puts empty strings in the five required fields so they are non-null yet still fail
    // validation, and leaves prefix and service instance name null.
    public static OracleCloudStorageConfig template() {
        OracleCloudStorageConfig config = new OracleCloudStorageConfig();
        config.setIdentityDomainId("");
        config.setUserName("");
        config.setPassword("");
        config.setEndpoint("");
        config.setContainerName("");

        return config;
    }

    @Override
    public synchronized String description() {
        // Container "archive" with prefix "db" gives "archive/db"; a null or empty prefix leaves
        // just "archive".
        if (Strings.isNullOrEmpty(prefix)) {
            return containerName;
        } else {
            return String.format("%s/%s", containerName, prefix);
        }
    }

    // The parameter shadows the field but is applied only to the copy, so this instance keeps its
    // own container. No lock is needed here, because clone() holds one while copying and the copy
    // is not yet shared.
    @Override
    public StorageConfig clone(String containerName) {
        OracleCloudStorageConfig clone = clone();
        clone.setContainerName(containerName);

        return clone;
    }

    @Override
    public synchronized OracleCloudStorageConfig clone() {
        OracleCloudStorageConfig clone = new OracleCloudStorageConfig();
        clone.identityDomainId = identityDomainId;
        clone.userName = userName;
        clone.password = password;
        clone.endpoint = endpoint;
        clone.containerName = containerName;
        clone.prefix = prefix;
        clone.serviceInstanceName = serviceInstanceName;

        return clone;
    }

    public synchronized String getIdentityDomainId() {
        return identityDomainId;
    }

    public synchronized void setIdentityDomainId(String identityDomainId) {
        this.identityDomainId = identityDomainId;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized String getEndpoint() {
        return endpoint;
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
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

    public synchronized String getServiceInstanceName() {
        return serviceInstanceName;
    }

    public synchronized void setServiceInstanceName(String serviceInstanceName) {
        this.serviceInstanceName = serviceInstanceName;
    }
}
