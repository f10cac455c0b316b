/*
 * Storage configuration for a Rackspace container: credentials, region, container name and an
 * optional prefix. Validation requires every field except prefix to be non-empty, and fields
 * serialize in the propOrder sequence. description renders the container, optionally followed by
 * the prefix, and the two clone methods produce independent copies, one pointed at a different
 * container.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.NotEmpty;

import com.ixtetra.qbackup.util.Strings;

@XmlType(name = "RackspaceStorageConfig", propOrder = {"userName", "apiKey", "regionId", "containerName", "prefix"})
public class RackspaceStorageConfig implements StorageConfig {
	public static RackspaceStorageConfig template() {
		// The empty strings still fail @NotEmpty, so a template fails validation until filled in;
		// prefix stays null.
		final RackspaceStorageConfig config = new RackspaceStorageConfig();
		config.setUserName("");
		config.setApiKey("");
		config.setRegionId("");
		config.setContainerName("");
		return config;
	}

	@NotEmpty(message = "{serialize.RackspaceStorageConfig.userName.NotEmpty}")
	private String userName;
	@NotEmpty(message = "{serialize.RackspaceStorageConfig.apiKey.NotEmpty}")
	private String apiKey;
	@NotEmpty(message = "{serialize.RackspaceStorageConfig.regionId.NotEmpty}")
	private String regionId;
	@NotEmpty(message = "{serialize.RackspaceStorageConfig.containerName.NotEmpty}")
	private String containerName;
	private String prefix;

	@Override
	public synchronized String description() {
		// When Strings.isEmpty reports the prefix empty, only the container is shown, e.g.
		// "backups". Otherwise it is joined with a slash, e.g. "backups/daily".
		if (Strings.isEmpty(prefix)) {
			return containerName;
		}
		return String.format("%s/%s", containerName, prefix);
	}

	@Override
	public StorageConfig clone(final String containerName) {
		final RackspaceStorageConfig copy = clone();
		copy.setContainerName(containerName);
		return copy;
	}

	@Override
	public synchronized RackspaceStorageConfig clone() {
		// A field-by-field copy without Object.clone. Sharing the String values is enough because
		// strings are immutable.
		final RackspaceStorageConfig copy = new RackspaceStorageConfig();
		copy.userName = userName;
		copy.apiKey = apiKey;
		copy.regionId = regionId;
		copy.containerName = containerName;
		copy.prefix = prefix;
		return copy;
	}

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getApiKey() {
		return apiKey;
	}

	public synchronized void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public synchronized String getRegionId() {
		return regionId;
	}

	public synchronized void setRegionId(String regionId) {
		this.regionId = regionId;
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
