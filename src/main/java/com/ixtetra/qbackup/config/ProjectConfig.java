/*
 * Holds one backup project's settings as a JAXB-mapped object: source includes, excludes and
 * patterns, a polymorphic storage configuration, compression, encryption, block size, per-outcome
 * logging flags for backup and restore, error handling and thread limits. Instances come from
 * template, which seeds the storage section from a storage type, or from load, which reads XML
 * through XmlStore. save and toString write it back through the same store. Every accessor
 * synchronizes on the instance, and the three lists are synchronized lists handed out live, so
 * callers edit them in place. Bean Validation annotations check storage presence, password length,
 * block size and thread counts when validation runs.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupLogOptions;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.util.XmlStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectConfig",
		propOrder = {"includes", "excludes", "excludePatterns", "excludeHiddenFiles", "excludeSystemFiles", "storageConfig", "compress",
				"encrypt", "encryptionPassword", "blockSize", "logBackupCreatedFiles", "logBackupUpdatedFiles", "logBackupNotUpdatedFiles",
				"logBackupFailedFiles", "logRestoreCreatedFiles", "logRestoreUpdatedFiles", "logRestoreNotUpdatedFiles", "logRestoreFailedFiles",
				"continueOnError", "checkLoops", "maxLocalThreads", "maxStorageThreads"})
public final class ProjectConfig {
	/**
	 * Get a template for a project configuration. This template contains default values for the storage configuration.
	 *
	 * @param storageType Type of storage
	 * @return a project template
	 */
	public static ProjectConfig template(final StorageType storageType) {
		// Only the storage section comes from the storage type. Every other field keeps its
		// declared default: compression on, encryption off, a 5 MiB block size and all log flags
		// false.
		final ProjectConfig config = new ProjectConfig();
		config.setStorageConfig(storageType.createTemplate());
		return config;
	}

	/**
	 * Load project configuration from a file
	 *
	 * @param path File path
	 * @return a {@code ProjectConfig} object loaded from the file
	 * @throws QBackupException if the file does not exist or cannot be loaded
	 */
	public static ProjectConfig load(final Path path) throws QBackupException {
		// Existence is checked first so a missing file reports its own error code rather than the
		// generic load failure.
		if (!Files.exists(path)) {
			throw new QBackupException(ErrorCode.ERROR_PROJECT_CONFIG_NOT_FOUND, path.toString());
		}
		try {
			return XmlStore.load(path, ProjectConfig.class);
		} catch (QBackupException e) {
			// Any XmlStore failure is rethrown under the load error code with the path, keeping
			// the original exception as the cause.
			throw new QBackupException(ErrorCode.ERROR_PROJECT_CONFIG_UNABLE_TO_LOAD, path.toString(), e);
		}
	}

	// These are final and have no setters, so JAXB fills them through the getters. Callers also
	// receive the live list, not a copy.
	private final List<String> includes = Collections.synchronizedList(new ArrayList<>());
	private final List<String> excludes = Collections.synchronizedList(new ArrayList<>());
	private final List<String> excludePatterns = Collections.synchronizedList(new ArrayList<>());
	private boolean excludeHiddenFiles = false;
	private boolean excludeSystemFiles = false;
	// Required, and @Valid cascades validation into whichever concrete storage config is set.
	@NotNull(message = "{serialize.ProjectConfig.storageConfig.NotNull}")
	@Valid
	private StorageConfig storageConfig;
	private boolean compress = true;
	private boolean encrypt = false;
	// Under Bean Validation a null password passes @Length; a non-null one must be 8 to 1024
	// characters.
	@Length(min = 8, max = 1024, message = "{serialize.ProjectConfig.encryptionPassword.Length}")
	private String encryptionPassword;
	// Allowed range is 1,048,576 to 104,857,600 bytes (1 to 100 MiB). The default of 5 * 1024 *
	// 1024 is 5,242,880.
	@Range(min = 1024 * 1024, max = 100 * 1024 * 1024, message = "{serialize.ProjectConfig.blockSize.Range}")
	private int blockSize = 5 * 1024 * 1024;
	private boolean logBackupCreatedFiles = false;
	private boolean logBackupUpdatedFiles = false;
	private boolean logBackupNotUpdatedFiles = false;
	private boolean logBackupFailedFiles = false;
	private boolean logRestoreCreatedFiles = false;
	private boolean logRestoreUpdatedFiles = false;
	private boolean logRestoreNotUpdatedFiles = false;
	private boolean logRestoreFailedFiles = false;
	private boolean continueOnError = false;
	private boolean checkLoops = false;
	// Validation accepts zero and any positive int; a negative value fails.
	@Range(min = 0, max = Integer.MAX_VALUE, message = "{serialize.ProjectConfig.maxLocalThreads.Range}")
	private int maxLocalThreads = 0;
	@Range(min = 0, max = Integer.MAX_VALUE, message = "{serialize.ProjectConfig.maxStorageThreads.Range}")
	private int maxStorageThreads = 0;

	// Written as an includes element wrapping one include element per entry.
	@XmlElementWrapper(name = "includes")
	@XmlElement(name = "include")
	public synchronized List<String> getIncludes() {
		return includes;
	}

	@XmlElementWrapper(name = "excludes")
	@XmlElement(name = "exclude")
	public synchronized List<String> getExcludes() {
		return excludes;
	}

	@XmlElementWrapper(name = "excludePatterns")
	@XmlElement(name = "excludePattern")
	public synchronized List<String> getExcludePatterns() {
		return excludePatterns;
	}

	public synchronized boolean getExcludeHiddenFiles() {
		return excludeHiddenFiles;
	}

	public synchronized void setExcludeHiddenFiles(boolean excludeHiddenFiles) {
		this.excludeHiddenFiles = excludeHiddenFiles;
	}

	public synchronized boolean getExcludeSystemFiles() {
		return excludeSystemFiles;
	}

	public synchronized void setExcludeSystemFiles(boolean excludeSystemFiles) {
		this.excludeSystemFiles = excludeSystemFiles;
	}

	// On load the element name picks the concrete StorageConfig class, for example sftpStorage
	// gives an SftpConfig. On save the runtime class picks the name.
	@XmlElements({@XmlElement(name = "localStorage", type = LocalStorageConfig.class),
				  @XmlElement(name = "sftpStorage", type = SftpConfig.class),
				  @XmlElement(name = "s3Storage", type = S3Config.class),
				  @XmlElement(name = "googleCloudStorage", type = GoogleCloudStorageConfig.class),
				  @XmlElement(name = "azureStorage", type = AzureStorageConfig.class),
				  @XmlElement(name = "oracleCloudStorage", type = OracleCloudStorageConfig.class),
				  @XmlElement(name = "rackspaceStorage", type = RackspaceStorageConfig.class),
				  @XmlElement(name = "b2Storage", type = B2StorageConfig.class),
				  @XmlElement(name = "s3CompatibleStorage", type = S3CompatibleConfig.class),
				  @XmlElement(name = "swiftStorage", type = SwiftStorageConfig.class)})
	public synchronized StorageConfig getStorageConfig() {
		return storageConfig;
	}

	public synchronized void setStorageConfig(final StorageConfig storageConfig) {
		this.storageConfig = storageConfig;
	}

	// Derived from the runtime class of the storage config and null when none is set. It has no
	// setter and is absent from propOrder, so it is not part of the XML.
	public synchronized StorageType getStorageType() {
		return storageConfig == null ? null : StorageType.fromConfigClass(storageConfig.getClass());
	}

	public synchronized boolean getCompress() {
		return compress;
	}

	public synchronized void setCompress(boolean compress) {
		this.compress = compress;
	}

	public synchronized boolean getEncrypt() {
		return encrypt;
	}

	public synchronized void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public synchronized String getEncryptionPassword() {
		return encryptionPassword;
	}

	public synchronized void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public synchronized int getBlockSize() {
		return blockSize;
	}

	public synchronized void setBlockSize(final int blockSize) {
		this.blockSize = blockSize;
	}

	public synchronized boolean getLogBackupCreatedFiles() {
		return logBackupCreatedFiles;
	}

	public synchronized void setLogBackupCreatedFiles(boolean logBackupCreatedFiles) {
		this.logBackupCreatedFiles = logBackupCreatedFiles;
	}

	public synchronized boolean getLogBackupUpdatedFiles() {
		return logBackupUpdatedFiles;
	}

	public synchronized void setLogBackupUpdatedFiles(boolean logBackupUpdatedFiles) {
		this.logBackupUpdatedFiles = logBackupUpdatedFiles;
	}

	public synchronized boolean getLogBackupNotUpdatedFiles() {
		return logBackupNotUpdatedFiles;
	}

	public synchronized void setLogBackupNotUpdatedFiles(boolean logBackupNotUpdatedFiles) {
		this.logBackupNotUpdatedFiles = logBackupNotUpdatedFiles;
	}

	public synchronized boolean getLogBackupFailedFiles() {
		return logBackupFailedFiles;
	}

	public synchronized void setLogBackupFailedFiles(boolean logBackupFailedFiles) {
		this.logBackupFailedFiles = logBackupFailedFiles;
	}

	// Builds a new BackupLogOptions from the current four backup flags on each call. Changing a
	// flag afterwards does not alter an object already returned.
	public synchronized BackupLogOptions getBackupLogOptions() {
		return new BackupLogOptions(logBackupCreatedFiles, logBackupUpdatedFiles, logBackupNotUpdatedFiles, logBackupFailedFiles);
	}

	public synchronized boolean getLogRestoreCreatedFiles() {
		return logRestoreCreatedFiles;
	}

	public synchronized void setLogRestoreCreatedFiles(boolean logRestoreCreatedFiles) {
		this.logRestoreCreatedFiles = logRestoreCreatedFiles;
	}

	public synchronized boolean getLogRestoreUpdatedFiles() {
		return logRestoreUpdatedFiles;
	}

	public synchronized void setLogRestoreUpdatedFiles(boolean logRestoreUpdatedFiles) {
		this.logRestoreUpdatedFiles = logRestoreUpdatedFiles;
	}

	public synchronized boolean getLogRestoreNotUpdatedFiles() {
		return logRestoreNotUpdatedFiles;
	}

	public synchronized void setLogRestoreNotUpdatedFiles(boolean logRestoreNotUpdatedFiles) {
		this.logRestoreNotUpdatedFiles = logRestoreNotUpdatedFiles;
	}

	public synchronized boolean getLogRestoreFailedFiles() {
		return logRestoreFailedFiles;
	}

	public synchronized void setLogRestoreFailedFiles(boolean logRestoreFailedFiles) {
		this.logRestoreFailedFiles = logRestoreFailedFiles;
	}

	// Same as getBackupLogOptions but from the four restore flags, reusing the BackupLogOptions
	// type.
	public synchronized BackupLogOptions getRestoreLogOptions() {
		return new BackupLogOptions(logRestoreCreatedFiles, logRestoreUpdatedFiles, logRestoreNotUpdatedFiles, logRestoreFailedFiles);
	}

	public synchronized boolean getContinueOnError() {
		return continueOnError;
	}

	public synchronized void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	public synchronized boolean getCheckLoops() {
		return checkLoops;
	}

	public synchronized void setCheckLoops(boolean checkLoops) {
		this.checkLoops = checkLoops;
	}

	public synchronized int getMaxLocalThreads() {
		return maxLocalThreads;
	}

	public synchronized void setMaxLocalThreads(final int maxLocalThreads) {
		this.maxLocalThreads = maxLocalThreads;
	}

	public synchronized int getMaxStorageThreads() {
		return maxStorageThreads;
	}

	public synchronized void setMaxStorageThreads(final int maxStorageThreads) {
		this.maxStorageThreads = maxStorageThreads;
	}

	// Holding the lock keeps this instance's synchronized setters from running while XmlStore
	// writes it out.
	public synchronized void save(final Path path) throws QBackupException {
		XmlStore.save(this, path);
	}

	@Override
	public synchronized String toString() {
		// A serialization failure yields null instead of an exception, so callers printing a
		// config must allow for null.
		try {
			return XmlStore.toXmlString(this);
		} catch (QBackupException e) {
			return null;
		}
	}

	@Override
	public synchronized ProjectConfig clone() {
		// Builds a fresh instance instead of calling Object.clone. The copy therefore gets its own
		// synchronized lists and does not share them with the original.
		final ProjectConfig copy = new ProjectConfig();
		// The new ArrayList snapshot reads the source through the synchronized wrapper before
		// adding to the copy's empty list.
		copy.includes.addAll(new ArrayList<>(includes));
		copy.excludes.addAll(new ArrayList<>(excludes));
		copy.excludePatterns.addAll(new ArrayList<>(excludePatterns));
		copy.excludeHiddenFiles = excludeHiddenFiles;
		copy.excludeSystemFiles = excludeSystemFiles;
		// The storage config is null on a plain new ProjectConfig, so the copy only clones it when
		// present and otherwise leaves it null.
		if (storageConfig != null) {
			copy.storageConfig = storageConfig.clone();
		}
		copy.compress = compress;
		copy.encrypt = encrypt;
		copy.encryptionPassword = encryptionPassword;
		copy.blockSize = blockSize;
		copy.logBackupCreatedFiles = logBackupCreatedFiles;
		copy.logBackupUpdatedFiles = logBackupUpdatedFiles;
		copy.logBackupNotUpdatedFiles = logBackupNotUpdatedFiles;
		copy.logBackupFailedFiles = logBackupFailedFiles;
		copy.logRestoreCreatedFiles = logRestoreCreatedFiles;
		copy.logRestoreUpdatedFiles = logRestoreUpdatedFiles;
		copy.logRestoreNotUpdatedFiles = logRestoreNotUpdatedFiles;
		copy.logRestoreFailedFiles = logRestoreFailedFiles;
		copy.continueOnError = continueOnError;
		copy.checkLoops = checkLoops;
		copy.maxLocalThreads = maxLocalThreads;
		copy.maxStorageThreads = maxStorageThreads;
		return copy;
	}
}
