/*
 * Holds the immutable settings a storage was created with: format version, random id, creation
 * time in epoch milliseconds, block size, compression and encryption flags, and a salt. create
 * stamps version 1.0 and generates a salt only when encryption is on, so unencrypted specs carry a
 * null salt. The salt array is cloned on the way in and on the way out, so callers never share the
 * stored array. checkVersion accepts any minor version under major version 1 and rejects every
 * other major version.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.crypto.Aes;

import java.time.Instant;

public final class StorageSpec {

	static StorageSpec create(int blockSize, boolean compress, boolean encrypt)
			throws QBackupException {
		Digest identifier = Digest.random();
		long created = Instant.now().toEpochMilli();
		byte[] salt = encrypt ? Aes.generateKey() : null;
		return new StorageSpec(1, 0, identifier, created, blockSize, compress, encrypt, salt);
	}
	
	private final int version;
	private final int minorVersion;
	private final Digest hashId;
	private final long timestamp;
	private final int blockSize;
	private final boolean compress;
	private final boolean encrypt;
	private final byte[] salt;
	
	public StorageSpec(int version, int minorVersion, Digest hashId,
			long timestamp, int blockSize, boolean compress, boolean encrypt, byte[] salt) {
		this.version = version;
		this.minorVersion = minorVersion;
		this.hashId = hashId;
		this.timestamp = timestamp;
		this.blockSize = blockSize;
		this.compress = compress;
		this.encrypt = encrypt;
		this.salt = salt != null ? salt.clone() : null;
	}

	public int getVersion() {
		return version;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public Digest getId() {
		return hashId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public boolean isCompress() {
		return compress;
	}
	
	public boolean isEncrypt() {
		return encrypt;
	}

	public byte[] getSalt() {
		return salt!=null ? salt.clone() : null;
	}

	public void checkVersion() throws QBackupException {
		if(version!=1) {
			// Example: version 2 with minor 0 reports "2.0".
			String versionStr = String.format("%d.%d", version, minorVersion);
			throw new QBackupException(ErrorCode.ERROR_STORAGE_UNSUPPORTED_VERSION, versionStr);
		}
	}

}
