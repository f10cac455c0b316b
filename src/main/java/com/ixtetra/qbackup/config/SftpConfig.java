/*
 * Holds SFTP storage settings and serves both as a storage config and as the connection settings
 * interface of the sftp package, whose getters it overrides. Host and path must be non-empty, and
 * the port must fall in 0 to 65535. setDefaults fills the known-hosts path from the workspace when
 * none is given, so it should run before the connection settings are read. Accessors, description
 * and clone() lock the instance.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.Path;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

/**
 * Element order for marshalled XML; each entry must match a bean property name.
 */
@XmlType(name = "SftpStorageConfig", propOrder = {
    "host",
    "port",
    "path",
    "user",
    "password",
    "privateKeyPath",
    "passphrase",
    "strictHostKeyChecking",
    "knownHostsPath"
})
public final class SftpConfig implements StorageConfig, com.ixtetra.qbackup.l.sftp.SftpConfig {
  
  /**
   * Creates a template instance with the default port and empty host, path,
   * user and private key path.
   * 
   * @return template config
   */
  public static SftpConfig template() {
    // Host, path, user and private key path become empty placeholder elements; password,
    // passphrase and host-key settings stay null and are omitted.
    SftpConfig config = new SftpConfig();
    config.setHost("");
    config.setPort(22);
    config.setPath("");
    config.setUser("");
    config.setPrivateKeyPath("");
    return config;
  }
  
  @NotEmpty(message = "{serialize.SftpStorageConfig.host.NotEmpty}")
  private String host;
  
  // Port 0 passes this range check; the initializer means any instance built by the no-arg
  // constructor, such as one unmarshalled without a port element, gets 22.
  @Range(min = 0, max = 65535, message = "{serialize.SftpStorageConfig.port.Range}")
  private int port = 22;
  
  @NotEmpty(message = "{serialize.SftpStorageConfig.path.NotEmpty}")
  private String path;
  
  private String user;
  
  private String password;
  
  private String privateKeyPath;
  
  private String passphrase;
  
  // Kept as a String rather than a boolean and passed through unchanged to the sftp settings
  // interface.
  private String strictHostKeyChecking;
  
  private String knownHostsPath;
  
  
  @Override
  public synchronized String description() {
    // Host "h", port 22, path "data" gives "h:22/data"; path "/srv" gives "h:22/srv" without a
    // doubled slash; a null host gives only the path, and both null give "".
    StringBuilder builder = new StringBuilder();
    if (host != null) {
      builder.append(host).append(":").append(port);
    }
    if (path != null) {
      if (!path.startsWith("/")) {
        builder.append("/");
      }
      builder.append(path);
    }
    return builder.toString();
  }
  
  @Override
  public StorageConfig clone(String containerName) {
    // There is no bucket for SFTP, so the container name is ignored and a plain copy is returned.
    return clone();
  }

  @Override
  public synchronized SftpConfig clone() {
    SftpConfig copy = new SftpConfig();
    copy.host = host;
    copy.port = port;
    copy.path = path;
    copy.user = user;
    copy.password = password;
    copy.privateKeyPath = privateKeyPath;
    copy.passphrase = passphrase;
    copy.strictHostKeyChecking = strictHostKeyChecking;
    copy.knownHostsPath = knownHostsPath;
    return copy;
  }

  @Override
  public void setDefaults(Path workspace) {
    if (Strings.isEmpty(knownHostsPath)) {
      knownHostsPath = Workspace.knownHostsOf(workspace).toString();
    }
  }

  @Override
  public synchronized String getHost() {
    return host;
  }

  public synchronized void setHost(String host) {
    this.host = host;
  }

  @Override
  public synchronized int getPort() {
    return port;
  }

  public synchronized void setPort(int port) {
    this.port = port;
  }

  public synchronized String getPath() {
    return path;
  }

  public synchronized void setPath(String path) {
    this.path = path;
  }

  @Override
  public synchronized String getUser() {
    return user;
  }

  public synchronized void setUser(String user) {
    this.user = user;
  }

  @Override
  public synchronized String getPassword() {
    return password;
  }

  public synchronized void setPassword(String password) {
    this.password = password;
  }

  @Override
  public synchronized String getPrivateKeyPath() {
    return privateKeyPath;
  }

  public synchronized void setPrivateKeyPath(String privateKeyPath) {
    this.privateKeyPath = privateKeyPath;
  }

  @Override
  public synchronized String getPassphrase() {
    return passphrase;
  }

  public synchronized void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  @Override
  public synchronized String getStrictHostKeyChecking() {
    return strictHostKeyChecking;
  }

  public synchronized void setStrictHostKeyChecking(String strictHostKeyChecking) {
    this.strictHostKeyChecking = strictHostKeyChecking;
  }

  @Override
  public synchronized String getKnownHostsPath() {
    return knownHostsPath;
  }

  public synchronized void setKnownHostsPath(String knownHostsPath) {
    this.knownHostsPath = knownHostsPath;
  }
}
