/*
 * Holds the settings for an S3-compatible object store: a credentials file path and profile, or an
 * access key pair, plus endpoint, bucket and key prefix. JAXB maps the bean properties to XML in
 * the order given by the XmlType, and Bean Validation requires a non-empty endpoint and bucket.
 * Every accessor, description and clone() lock the instance, so a copy is read under the same
 * monitor that guards the setters.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.util.Strings;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The propOrder entries must match the bean property names exactly, and marshalled XML follows
 * this order; renaming a property means updating this list too.
 */
@XmlType(name = "S3CompatibleStorageConfig", propOrder = {
    "credentialsPath",
    "profileName",
    "accessKeyId",
    "secretAccessKey",
    "endpoint",
    "bucketName",
    "prefix"
})
public class S3CompatibleConfig implements StorageConfig {

  /**
   * Creates a template instance with empty credentials, endpoint and bucket.
   * 
   * @return template config
   */
  public static S3CompatibleConfig template() {
    // Empty strings make these four properties show up as empty elements when the template is
    // marshalled, while the fields left null (credentials path, profile, prefix) are omitted; the
    // empty endpoint and bucket then fail validation until filled in.
    S3CompatibleConfig config = new S3CompatibleConfig();
    config.setAccessKeyId("");
    config.setSecretAccessKey("");
    config.setEndpoint("");
    config.setBucketName("");
    return config;
  }

  private String credentialsPath;

  private String profileName;

  private String accessKeyId;

  private String secretAccessKey;


  // NotEmpty rejects both null and ""; the braced message is a key resolved from the validation
  // resource bundle.
  @NotEmpty(message = "{serialize.S3CompatibleStorageConfig.endpoint.NotEmpty}")
  private String endpoint;

  @NotEmpty(message = "{serialize.S3CompatibleStorageConfig.bucketName.NotEmpty}")
  private String bucketName;

  private String prefix;

  @Override
  public synchronized String description() {
    // With bucket "backups" and prefix "daily" this yields "backups/daily"; with an empty prefix
    // it yields just "backups".
    if (Strings.isEmpty(prefix)) {
      return bucketName;
    }
    return String.format("%s/%s", bucketName, prefix);
  }

  @Override
  public StorageConfig clone(String containerName) {
    // The copy is taken under this instance's lock, then the container name replaces the bucket on
    // the new object only, leaving this config unchanged.
    S3CompatibleConfig copy = clone();
    copy.setBucketName(containerName);
    return copy;
  }

  @Override
  public synchronized S3CompatibleConfig clone() {
    // Field-by-field copy of immutable Strings gives an independent instance; any new field must
    // be added here or clones will silently drop it.
    S3CompatibleConfig copy = new S3CompatibleConfig();
    copy.credentialsPath = credentialsPath;
    copy.profileName = profileName;
    copy.accessKeyId = accessKeyId;
    copy.secretAccessKey = secretAccessKey;
    copy.endpoint = endpoint;
    copy.bucketName = bucketName;
    copy.prefix = prefix;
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

  public synchronized String getEndpoint() {
    return endpoint;
  }

  public synchronized void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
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
