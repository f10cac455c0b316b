/*
 * Holds Amazon S3 storage settings: credentials file and profile or an access key pair, bucket and
 * key prefix, plus region, storage class, server-side encryption and an optional endpoint. Only
 * the bucket is validated as non-empty, so the rest may be absent in a valid config. All
 * accessors, description and clone() are synchronized on the instance, so concurrent readers see
 * setter writes and a clone sees a consistent set of fields.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.util.Strings;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Marshalled XML lists elements in this order, with endpoint last, unlike the S3-compatible type;
 * each name must match a bean property.
 */
@XmlType(name = "S3StorageConfig", propOrder = {
    "credentialsPath",
    "profileName",
    "accessKeyId",
    "secretAccessKey",
    "bucketName",
    "prefix",
    "region",
    "storageClass",
    "serverSideEncryption",
    "endpoint"
})
public class S3Config implements StorageConfig {
  
  /** 
   * Creates a template instance with empty credentials path, profile and bucket.
   * 
   * @return template config
   */
  public static S3Config template() {
    // Unlike the S3-compatible template, this one sets the credentials file path and profile to ""
    // and leaves the key pair null, so the marshalled template shows the file/profile fields and
    // omits the keys.
    S3Config config = new S3Config();
    config.setCredentialsPath("");
    config.setProfileName("");
    config.setBucketName("");
    return config;
  }
    
  private String credentialsPath;

  private String profileName;
    
  private String accessKeyId;
    
  private String secretAccessKey;
    
  // The only validated field here; a template with its empty bucket name fails until one is set.
  @NotEmpty(message = "{serialize.S3StorageConfig.bucketName.NotEmpty}")
  private String bucketName;
    
  private String prefix;
    
  private String region;
    
  private String storageClass;
    
  private String serverSideEncryption;
    
  // No validation on the endpoint, so null is allowed and left for the caller to interpret.
  private String endpoint;
  
  @Override
  public synchronized String description() {
    // Bucket "logs" with prefix "2x" gives "logs/2x"; an empty prefix gives just "logs".
    if (Strings.isEmpty(prefix)) {
      return bucketName;
    }
    return String.format("%s/%s", bucketName, prefix);
  }
  
  @Override
  public StorageConfig clone(String containerName) {
    // The container name becomes the bucket of the copy; this instance keeps its own bucket.
    S3Config copy = clone();
    copy.setBucketName(containerName);
    return copy;
  }

  @Override
  public synchronized S3Config clone() {
    // Copies all ten fields directly; a field added to the class but not here would be lost in
    // every clone.
    S3Config copy = new S3Config();
    copy.credentialsPath = credentialsPath;
    copy.profileName = profileName;
    copy.accessKeyId = accessKeyId;
    copy.secretAccessKey = secretAccessKey;
    copy.bucketName = bucketName;
    copy.prefix = prefix;
    copy.region = region;
    copy.storageClass = storageClass;
    copy.serverSideEncryption = serverSideEncryption;
    copy.endpoint = endpoint;
    return copy;
  }

  public synchronized String getCredentialsPath() {
    return credentialsPath;
  }

  public synchronized void setCredentialsPath(String credentialsPath) {
    this.credentialsPath = credentialsPath;
  }

  public synchronized String getProfileName() {
    return profileName;
  }

  public synchronized void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public synchronized String getAccessKeyId() {
    return accessKeyId;
  }

  public synchronized void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  public synchronized String getSecretAccessKey() {
    return secretAccessKey;
  }

  public synchronized void setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;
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

  public synchronized String getRegion() {
    return region;
  }

  public synchronized void setRegion(String region) {
    this.region = region;
  }

  public synchronized String getStorageClass() {
    return storageClass;
  }

  public synchronized void setStorageClass(String storageClass) {
    this.storageClass = storageClass;
  }

  public synchronized String getServerSideEncryption() {
    return serverSideEncryption;
  }

  public synchronized void setServerSideEncryption(String serverSideEncryption) {
    this.serverSideEncryption = serverSideEncryption;
  }

  public synchronized String getEndpoint() {
    return endpoint;
  }

  public synchronized void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }
}
