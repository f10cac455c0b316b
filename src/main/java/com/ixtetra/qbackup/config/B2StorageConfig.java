/*
 * Holds the settings for one B2 bucket target and copies them. Every accessor, description and
 * clone synchronize on the instance, so a clone is a consistent snapshot even while another thread
 * calls setters. The key id is derived rather than stored: getKeyId prefers applicationKeyId and
 * falls back to accountId. setKeyId writes applicationKeyId and clears accountId, so callers see a
 * single key id while both fields still map to their own XML properties.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

@XmlType(name = "B2StorageConfig", propOrder = {"accountId", "applicationKeyId", "applicationKey", "bucketName",
                                                "prefix"})
public class B2StorageConfig implements StorageConfig {

    private String accountId;
    private String applicationKeyId;
    @NotEmpty(message = "{serialize.B2StorageConfig.applicationKey.NotEmpty}")
    private String applicationKey;
    @NotEmpty(message = "{serialize.B2StorageConfig.bucketName.NotEmpty}")
    private String bucketName;
    private String prefix;

    // Fills the required text fields with empty strings rather than null and leaves prefix null,
    // so validation still flags the empty application key and bucket name.
    public static B2StorageConfig template() {
        B2StorageConfig config = new B2StorageConfig();
        config.setAccountId("");
        config.setApplicationKeyId("");
        config.setApplicationKey("");
        config.setBucketName("");

        return config;
    }

    @Override
    public synchronized String description() {
        // With bucket "photos" and prefix "daily" the result is "photos/daily", while a null or
        // empty prefix yields just "photos".
        if (Strings.isNullOrEmpty(prefix)) {
            return bucketName;
        } else {
            return String.format("%s/%s", bucketName, prefix);
        }
    }

    // This method is not synchronized itself. The copy comes from the synchronized clone(), and
    // only that unshared copy gets the new bucket name.
    @Override
    public StorageConfig clone(String bucketName) {
        B2StorageConfig clone = clone();
        clone.setBucketName(bucketName);

        return clone;
    }

    @Override
    public synchronized B2StorageConfig clone() {
        B2StorageConfig clone = new B2StorageConfig();
        clone.accountId = accountId;
        clone.applicationKeyId = applicationKeyId;
        clone.applicationKey = applicationKey;
        clone.bucketName = bucketName;
        clone.prefix = prefix;

        return clone;
    }

    // Validated as one value but kept out of XML. With accountId "a1" and an empty
    // applicationKeyId it returns "a1"; after setKeyId("k2") it returns "k2".
    @NotEmpty(message = "{serialize.B2StorageConfig.keyId.NotEmpty}")
    @XmlTransient
    public synchronized String getKeyId() {
        return Strings.isNullOrEmpty(applicationKeyId) ? accountId : applicationKeyId;
    }

    // Clearing accountId keeps the old value from reappearing through getKeyId's fallback. If
    // keyId is null or empty, getKeyId then returns null.
    public synchronized void setKeyId(String keyId) {
        accountId = null;
        applicationKeyId = keyId;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public synchronized String getApplicationKeyId() {
        return applicationKeyId;
    }

    public synchronized void setApplicationKeyId(String applicationKeyId) {
        this.applicationKeyId = applicationKeyId;
    }

    public synchronized String getApplicationKey() {
        return applicationKey;
    }

    public synchronized void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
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
}
