/*
 * Keeps an append-only file of path and entry records: add encodes one record at the end, and
 * forEach passes every record, from the start, to a consumer one at a time. The methods are
 * synchronized because they share one file pointer.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.PathAndEntry;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.PathRecordCodec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileInfoStore implements AutoCloseable {
	private final static Logger LOG = LoggerFactory.getLogger(FileInfoStore.class);
	private final RandomAccessFile file;
	
	FileInfoStore(Path path) throws QBackupException {
		try {
			FileUtils.createParentDirectories(path);
			file = new RandomAccessFile(path.toFile(), "rw");
		}
		catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_CREATE_FILE);
		}
	}
	
	synchronized void add(Path path, BaseEntry entry) throws QBackupException {
		try {
			file.seek(file.length());
			PathRecordCodec.write(path, entry, file);
		}
		catch (IOException | FormatException e) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_ADD);
		}
	}
	
	synchronized void forEach(Consumer<PathAndEntry> c) {
		try {
			// The length is read once, before the loop, so the pass stops at the end of what was
			// written when it began. Records are decoded back to back, so each read must leave the
			// pointer at the start of the next record.
			var end = file.length();
			file.seek(0);
			while (file.getFilePointer() < end) {
				c.accept(PathRecordCodec.read(file));
			}
		}
		catch (IOException | FormatException e) {
			throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_LIST, e));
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
