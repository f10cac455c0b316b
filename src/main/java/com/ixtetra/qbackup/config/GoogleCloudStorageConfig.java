/*
 * Holds the settings for one Google Cloud Storage bucket target: a service account key path, a
 * bucket, an optional prefix, and a location, storage class and project id. Accessors, description
 * and clone synchronize on the instance, so clone() copies all six fields as one consistent
 * snapshot. clone(String) builds on that copy to point at another bucket. Only the bucket name
 * carries a NotEmpty constraint.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

@XmlType(name = "GoogleCloudStorageConfig", propOrder = {"serviceAccountKeyPath", "bucketName", "prefix", "location",
                                                         "storageClass", "projectId"})
public class GoogleCloudStorageConfig implements StorageConfig {

    private String serviceAccountKeyPath;
    @NotEmpty(message = "{serialize.GoogleCloudStorageConfig.bucketName.NotEmpty}")
    private String bucketName;
    private String prefix;
    private String location;
    private String storageClass;
    private String projectId;

    // Sets the key path and bucket name to empty strings and leaves the other four fields null.
    public static GoogleCloudStorageConfig template() {
        GoogleCloudStorageConfig config = new GoogleCloudStorageConfig();
        config.setServiceAccountKeyPath("");
        config.setBucketName("");

        return config;
    }

    @Override
    public synchronized String description() {
        // Bucket "backups" with prefix "host1" gives "backups/host1"; without a prefix only
        // "backups" is returned.
        if (Strings.isNullOrEmpty(prefix)) {
            return bucketName;
        } else {
            return String.format("%s/%s", bucketName, prefix);
        }
    }

    // Needs no lock because it touches only the fresh copy returned by the synchronized clone().
    @Override
    public StorageConfig clone(String bucketName) {
        GoogleCloudStorageConfig clone = clone();
        clone.setBucketName(bucketName);

        return clone;
    }

    @Override
    public synchronized GoogleCloudStorageConfig clone() {
        GoogleCloudStorageConfig clone = new GoogleCloudStorageConfig();
        clone.serviceAccountKeyPath = serviceAccountKeyPath;
        clone.bucketName = bucketName;
        clone.prefix = prefix;
        clone.location = location;
        clone.storageClass = storageClass;
        clone.projectId = projectId;

        return clone;
    }

    public synchronized String getServiceAccountKeyPath() {
        return serviceAccountKeyPath;
    }

    public synchronized void setServiceAccountKeyPath(String serviceAccountKeyPath) {
        this.serviceAccountKeyPath = serviceAccountKeyPath;
    }

    public synchronized String getBucketName() {
        return bucketName;
    }

    public synchronized void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public synchronized String getPrefix() {
        return prefix;
    }

    public synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public synchronized String getLocation() {
        return location;
    }

    public synchronized void setLocation(String location) {
        this.location = location;
    }

    public synchronized String getStorageClass() {
        return storageClass;
    }

    public synchronized void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public synchronized String getProjectId() {
        return projectId;
    }

    public synchronized void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
