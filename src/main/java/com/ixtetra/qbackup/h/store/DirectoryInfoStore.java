/*
 * Keeps a growing file of path and file-metadata pairs in one random-access file: add encodes one
 * entry at the end, and list rereads the whole file from the start into PathRecord objects. The
 * methods are synchronized because they all move the one shared file pointer.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.serial.FileEntryCodec;
import com.ixtetra.qbackup.serial.FormatException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DirectoryInfoStore implements AutoCloseable {
	private final static Logger LOG = LoggerFactory.getLogger(DirectoryInfoStore.class);
	private final RandomAccessFile file;
	
	/**
	 * The parent directories are created first. The file is then opened for reading and writing,
	 * and an existing file is not truncated, so its earlier entries stay and are listed.
	 */
	DirectoryInfoStore(Path path) throws QBackupException {
		try {
			FileUtils.createParentDirectories(path);
			file = new RandomAccessFile(path.toFile(), "rw");
		}
		catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_DIRECTORY_INFOS_CREATE_FILE);
		}
	}
	
	synchronized void add(Path path, FileMetadata attr) throws QBackupException {
		try {
			// Seeking to the current length makes every write an append, even after list has left
			// the pointer elsewhere.
			file.seek(file.length());
			FileEntryCodec.writeEntry(path, attr, file);
		}
		catch (IOException | FormatException e) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_DIRECTORY_INFOS_ADD);
		}
	}
	
	synchronized List<PathRecord> list() throws QBackupException {
		List<PathRecord> list = new ArrayList<>();
		try {
			file.seek(0);
			var end = file.length();
			while (file.getFilePointer() < end) {
				var e = FileEntryCodec.readEntry(file);
				list.add(new PathRecord(e.getFirst(), e.getSecond()));
			}
			return list;
		}
		catch (IOException | FormatException e) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_DIRECTORY_INFOS_LIST, e);
		}
	}
	
	@Override
	synchronized public void close() {
		try {
			file.close();
		}
		catch (IOException e) {
			LOG.error("", e);
		}
	}
}
