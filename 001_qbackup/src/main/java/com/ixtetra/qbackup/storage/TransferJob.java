package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.FileResult;

/**
 * Immutable record of one file transfer: the result it reads from, its byte length and the status
 * it updates.
 */
public class TransferJob {

  private final FileResult source;
  private final long length;
  private final EntryStatus sink;

  public TransferJob(FileResult source, long length, EntryStatus sink) {
    this.source = source;
    this.length = length;
    this.sink = sink;
  }

  public FileResult getSource() {
    return source;
  }

  public long getLength() {
    return length;
  }

  public EntryStatus getSink() {
    return sink;
  }
}
