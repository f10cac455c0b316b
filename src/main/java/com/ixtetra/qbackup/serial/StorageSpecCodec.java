/*
 * Serializes a StorageSpec into a ByteBuffer and back, optionally encrypting it with a password.
 * write first turns the spec's fields into a plain byte block through StorageSpecData and hashes
 * it. It then writes a frame of encryption flag, digest, and either salt, IV and ciphertext or the
 * plain block. read consumes the same frame in the same order, decrypts if flagged, checks the
 * digest and rebuilds the spec. The encryption flag lives only in the frame, not in the block, so
 * read takes it from there.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.crypto.Aes;
import com.ixtetra.qbackup.storage.StorageException;
import com.ixtetra.qbackup.storage.StorageSpec;
import com.ixtetra.qbackup.util.Strings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/*
 * Encode and decode {@link StorageSpec}s into/from binary buffers.
 */
public final class StorageSpecCodec {
    public static void write(StorageSpec spec, String password, ByteBuffer out) throws QBackupException {
        // Whether a password is required comes from the spec itself. With encrypt set, a blank
        // password fails with ERROR_STORAGE_SPEC_WRITE_ENCRYPTION_PASSWORD_MISSING; with encrypt
        // unset, a non-blank one fails with
        // ERROR_STORAGE_SPEC_WRITE_ENCRYPTION_PASSWORD_UNNECESSARY. Both checks run before
        // anything is written to out.
        boolean passwordProtected = spec.isEncrypt();
        if (passwordProtected) {
            if (Strings.isBlank(password)) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_WRITE_ENCRYPTION_PASSWORD_MISSING);
            }
        } else {
            if (!Strings.isBlank(password)) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_WRITE_ENCRYPTION_PASSWORD_UNNECESSARY);
            }
        }

        try {
            byte[] specData = StorageSpecData.toBytes(spec);
            // The digest covers the plaintext block, not the ciphertext, so read can verify it
            // only after decrypting.
            Digest digest = Digest.fromBytes(specData);

            ValueWriter writer = ValueWriter.wrapBuffer(out);
            writer.writeBoolean(passwordProtected);
            writer.writeBytes(digest.getBytes());
            if (passwordProtected) {
                try {
                    byte[] salt = Aes.newSalt();
                    Cipher cipher = Aes.createCipher(Cipher.ENCRYPT_MODE, password, salt);
                    byte[] cipherText = cipher.doFinal(specData);
                    // The IV is read back from the cipher after encryption and stored next to the
                    // salt, so read can rebuild an identical cipher with the same password.
                    byte[] iv = cipher.getIV();
                    writer.writeBytes(salt);
                    writer.writeBytes(iv);
                    writer.writeBytes(cipherText);
                } catch (IllegalBlockSizeException
                         | BadPaddingException e) {
                    throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_ENCRYPTION, e);
                }
            } else {
                writer.writeBytes(specData);
            }
        } catch (QBackupException
                 | FormatException e) {
            // Every failure inside this try, including the encryption error above, is rewrapped
            // with the single code ERROR_STORAGE_SPEC_WRITE, with the original exception kept as
            // the cause.
            throw new StorageException(ErrorCode.ERROR_STORAGE_SPEC_WRITE, e);
        }
    }

    public static StorageSpec read(ByteBuffer in, String password) throws StorageException {
        try {
            ValueReader reader = ValueReader.wrapBuffer(in);
            // Only the flag has been consumed when the password rules are checked, and they mirror
            // those in write.
            boolean passwordProtected = reader.readBoolean();
            if (passwordProtected) {
                if (Strings.isBlank(password)) {
                    throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_READ_ENCRYPTION_PASSWORD_MISSING);
                }
            } else {
                if (!Strings.isBlank(password)) {
                    throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_READ_ENCRYPTION_PASSWORD_UNNECESSARY);
                }
            }

            Digest digest = Digest.copyOf(reader.readBytes());
            byte[] specData;
            if (passwordProtected) {
                // Salt, IV and ciphertext must be read in the order write emitted them.
                byte[] salt = reader.readBytes();
                byte[] iv = reader.readBytes();
                byte[] cipherText = reader.readBytes();

                Cipher cipher;
                try {
                    cipher = Aes.createCipher(Cipher.DECRYPT_MODE, password, salt, iv);
                    specData = cipher.doFinal(cipherText);
                } catch (IllegalBlockSizeException
                         | BadPaddingException e) {
                    throw new StorageException(ErrorCode.ERROR_STORAGE_SPEC_DECRYPTION, e);
                }
            } else {
                specData = reader.readBytes();
            }
            // Any block whose digest differs from the stored one, whether from corruption or from
            // a decryption that produced other bytes, fails here before parsing.
            verifyHash(digest, specData);
            StorageSpecData specHelper = StorageSpecData.fromBytes(specData);
            // The encrypt flag of the rebuilt spec comes from the frame header, since the block
            // itself never stores it.
            return new StorageSpec(
                    specHelper.version,
                    specHelper.minorVersion,
                    specHelper.id,
                    specHelper.timestamp,
                    specHelper.blockSize,
                    specHelper.compress,
                    passwordProtected,
                    specHelper.salt
            );
        } catch (QBackupException
                 | FormatException e) {
            // Codes carried by QBackupExceptions, such as those from the password and hash checks,
            // are kept; format errors get ERROR_STORAGE_SPEC_READ.
            throw new StorageException(
                    e instanceof QBackupException
                            ? ((QBackupException) e).getCode()
                            : ErrorCode.ERROR_STORAGE_SPEC_READ,
                    e
            );
        }
    }

    private static void verifyHash(Digest digest, byte[] data) throws QBackupException {
        if (!Digest.fromBytes(data).equals(digest)) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_HASH_MISMATCH);
        }
    }

    /**
     * Holds the spec fields in their serialized form; toBytes and readFrom define the block layout
     * and must list the fields in the same order.
     */
    private static class StorageSpecData {
        private final int version;
        private final int minorVersion;
        private final Digest id;
        private final long timestamp;
        private final int blockSize;
        private final boolean compress;
        private final byte[] salt;

        private StorageSpecData(int version, int minorVersion, Digest id, long timestamp, int blockSize, boolean compress, byte[] salt) {
            this.version = version;
            this.minorVersion = minorVersion;
            this.id = id;
            this.timestamp = timestamp;
            this.blockSize = blockSize;
            this.compress = compress;
            this.salt = salt;
        }

        public static byte[] toBytes(StorageSpec spec) throws FormatException {
            // 256 is only the starting capacity; the stream grows for larger ids or salts.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
            ValueWriter writer = ValueWriter.wrapStream(buffer);
            writer.writeInt(spec.getVersion());
            writer.writeInt(spec.getMinorVersion());
            writer.writeBytes(spec.getId().getBytes());
            writer.writeLong(spec.getTimestamp());
            writer.writeInt(spec.getBlockSize());
            writer.writeBoolean(spec.isCompress());
            writer.writeBytes(spec.getSalt());
            return buffer.toByteArray();
        }

        public static StorageSpecData fromBytes(byte[] specData) throws FormatException {
            ValueReader reader = ValueReader.wrapBuffer(ByteBuffer.wrap(specData));
            return readFrom(reader);
        }

        private static StorageSpecData readFrom(ValueReader reader) throws FormatException {
            int version = reader.readInt();
            int minorVersion = reader.readInt();
            Digest id = Digest.copyOf(reader.readBytes());
            long timestamp = reader.readLong();
            int blockSize = reader.readInt();
            boolean compress = reader.readBoolean();
            byte[] salt = reader.readBytes();
            return new StorageSpecData(version, minorVersion, id, timestamp, blockSize, compress, salt);
        }
    }
}
