/*
 * Transfers the project configurations of a workspace as one message, optionally encrypted with a
 * password. write uses WorkspaceFileCodec to pack every project's name and config file bytes into
 * a block, hashes it, and frames it as encryption flag, digest, then salt, IV and ciphertext or
 * the plain block. read reverses the frame, verifies the digest and unpacks the block into the
 * given workspace. Unpacking creates only projects whose config file does not exist yet.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.ProjectBrief;
import com.ixtetra.qbackup.crypto.Aes;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.storage.StorageException;
import com.ixtetra.qbackup.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/*
 * Encodes and decodes workspace messages, optionally encrypted
 */
public final class WorkspaceMessageCodec {
    public static void write(Workspace workspace, String password, OutputStream out) throws QBackupException {
        // Unlike the storage spec codec, encryption here is chosen solely by whether a non-blank
        // password was given, so write has no password mismatch errors.
        boolean passwordProtected = !Strings.isBlank(password);
        try {
            byte[] data = WorkspaceFileCodec.packFiles(workspace);
            Digest digest = Digest.fromBytes(data);

            ValueWriter writer = ValueWriter.wrapStream(out);
            writer.writeBoolean(passwordProtected);
            writer.writeBytes(digest.getBytes());
            if (passwordProtected) {
                try {
                    byte[] salt = Aes.newSalt();
                    Cipher cipher = Aes.createCipher(Cipher.ENCRYPT_MODE, password, salt);
                    byte[] cipherText = cipher.doFinal(data);
                    // The IV is taken from the cipher after encryption and stored with the salt,
                    // so read can rebuild the same cipher.
                    byte[] iv = cipher.getIV();
                    writer.writeBytes(salt);
                    writer.writeBytes(iv);
                    writer.writeBytes(cipherText);
                } catch (IllegalBlockSizeException
                         | BadPaddingException e) {
                    throw new QBackupException(ErrorCode.ERROR_WORKSPACE_MESSAGE_ENCRYPTION, e);
                }
            } else {
                writer.writeBytes(data);
            }
        } catch (QBackupException
                 | FormatException e) {
            // Encryption and file read errors are rewrapped with ERROR_WORKSPACE_MESSAGE_WRITE and
            // kept as the cause.
            throw new StorageException(ErrorCode.ERROR_WORKSPACE_MESSAGE_WRITE, e);
        }
    }

    public static void read(InputStream in, String password, Workspace workspace) throws StorageException {
        try {
            ValueReader reader = ValueReader.wrapStream(in);
            // Only the flag is consumed before the password rules run: a flagged message needs a
            // non-blank password, and an unflagged one must get none.
            boolean passwordProtected = reader.readBoolean();
            if (passwordProtected) {
                if (Strings.isBlank(password)) {
                    throw new QBackupException(ErrorCode.ERROR_WORKSPACE_MESSAGE_READ_ENCRYPTION_PASSWORD_MISSING);
                }
            } else {
                if (!Strings.isBlank(password)) {
                    throw new QBackupException(ErrorCode.ERROR_WORKSPACE_MESSAGE_READ_ENCRYPTION_PASSWORD_UNNECESSARY);
                }
            }

            Digest digest = Digest.copyOf(reader.readBytes());
            byte[] data;
            if (passwordProtected) {
                byte[] salt = reader.readBytes();
                byte[] iv = reader.readBytes();
                byte[] cipherText = reader.readBytes();

                Cipher cipher;
                try {
                    cipher = Aes.createCipher(Cipher.DECRYPT_MODE, password, salt, iv);
                    data = cipher.doFinal(cipherText);
                } catch (IllegalBlockSizeException
                         | BadPaddingException e) {
                    // Thrown directly as a StorageException, so it bypasses the outer catch and
                    // keeps the decryption code.
                    throw new StorageException(ErrorCode.ERROR_WORKSPACE_MESSAGE_DECRYPTION, e);
                }
            } else {
                data = reader.readBytes();
            }
            // The digest is checked before any project is created, so a corrupt or wrongly
            // decrypted block leaves the workspace untouched.
            verifyHash(digest, data);
            WorkspaceFileCodec.unpackFiles(data, workspace);
        } catch (QBackupException
                 | FormatException e) {
            // QBackupException codes, including those from the name check and from I/O errors
            // while unpacking, are kept; format errors become ERROR_WORKSPACE_MESSAGE_READ.
            throw new StorageException(
                    e instanceof QBackupException
                            ? ((QBackupException) e).getCode()
                            : ErrorCode.ERROR_WORKSPACE_MESSAGE_READ,
                    e
            );
        }
    }

    private static void verifyHash(Digest digest, byte[] data) throws QBackupException {
        if (!Digest.fromBytes(data).equals(digest)) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_MESSAGE_HASH_MISMATCH);
        }
    }

    private static class WorkspaceFileCodec {
        public static byte[] packFiles(Workspace workspace) throws FormatException, QBackupException {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ValueWriter writer = ValueWriter.wrapStream(byteOut);
            // The outer array has one element, the project list; unpackFiles requires at least one
            // and skips any later elements.
            writer.writeArrayHeader(1);
            List<ProjectBrief> briefList = workspace.getProjectBriefs();
            // Each project then contributes two flat values, its name and its config bytes, with
            // no array of its own, so this count is of projects rather than values.
            writer.writeArrayHeader(briefList.size());
            for (ProjectBrief brief : briefList) {
                Path file = Project.configPath(workspace.projectPath(brief.getName()));
                writer.writeString(brief.getName());
                try {
                    // The whole config file is held in memory, and an unreadable file aborts the
                    // pack with ERROR_IO.
                    writer.writeBytes(Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new QBackupException(ErrorCode.ERROR_IO, e);
                }
            }
            return byteOut.toByteArray();
        }

        public static void unpackFiles(byte[] data, Workspace workspace) throws FormatException, QBackupException {
            ValueReader reader = ValueReader.wrapBuffer(ByteBuffer.wrap(data));
            int maxIndex = reader.readArrayHeaderMin(1, false);
            int projectCount = reader.readArrayHeader();
            for (int i = 0; i < projectCount; i++) {
                String name = reader.readString();
                byte[] config = reader.readBytes();
                // A name that is not a single relative path element is rejected before it is
                // passed to projectPath, aborting the whole import.
                if (!isSingleName(name)) {
                    throw new QBackupException(ErrorCode.ERROR_WORKSPACE_MESSAGE_READ);
                }

                // existing project configurations are never overwritten
                Path file = Project.configPath(workspace.projectPath(name));
                if (!Files.exists(file)) {
                    try {
                        FileUtils.createParentDirectories(file);
                        Files.write(file, config);
                        // A project is registered only after its file is written; projects
                        // imported earlier in the loop remain if a later one fails.
                        workspace.addProject(name);
                    } catch (IOException e) {
                        throw new QBackupException(ErrorCode.ERROR_IO, e);
                    }
                }
            }
            // Runs after all projects are read, discarding any outer elements beyond the project
            // list.
            reader.skipValues(maxIndex - 1);
        }

        /**
         * Accepts a name only if it is non-empty, is not . or .., has no slash or backslash, and
         * parses as one relative path with no root whose file name is the unchanged string. For
         * example, logs passes while a/b fails the separator check, and a name the parser alters
         * or cannot parse is rejected.
         */
        private static boolean isSingleName(String name) {
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                return false;
            }
            try {
                Path p = Paths.get(name);
                return !p.isAbsolute() && p.getRoot() == null && p.getNameCount() == 1
                        && name.equals(p.getFileName().toString());
            } catch (InvalidPathException e) {
                return false;
            }
        }
    }
}
