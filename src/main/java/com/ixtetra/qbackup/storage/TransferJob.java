package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.FileResult;

/**
 * Immutable record of one file transfer: the result of storing it, its byte length and the
 * status stored for it.
 */
public class TransferJob {

  private final FileResult result;
  private final long length;
  private final EntryStatus status;

  public TransferJob(FileResult result, long length, EntryStatus status) {
    this.result = result;
    this.length = length;
    this.status = status;
  }

  public FileResult getResult() {
    return result;
  }

  public long getLength() {
    return length;
  }

  public EntryStatus getStatus() {
    return status;
  }
}
