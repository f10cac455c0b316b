/*
 * Keeps a local H2 index database in a temporary directory consistent with a backup storage's
 * index data. The constructor opens three tables. When the storage's spec id is not yet recorded
 * in the hash table, it empties the other two tables and records the id. synchronize then rebuilds
 * the secondary table from the storage's index batches. It does so only when the spec has not just
 * been created and either the id changed or an earlier run left its marker file behind. Callers
 * read the tables through the getters and must close the instance to close the database.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.IndexCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IndexSynchronizer implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(IndexSynchronizer.class);

  /**
   * The marker file exists only while a rescan is running, so finding it means an earlier rescan
   * did not finish.
   */
  private final Path synchronizeMarker;
  private final BackupStorage dataSource;
  private final int batchSize;
  private final TransferObserver observer;
  private final H2Database indexStore;
  private final IndexTable primaryIndex;
  private final BlockSyncIndex secondaryIndex;
  private final boolean hashChanged;

  IndexSynchronizer(
    Path tempDir,
    BackupStorage dataSource,
    int batchSize,
    TransferObserver observer
  ) throws QBackupException {
    this.synchronizeMarker = tempDir.resolve("synchronize");
    this.dataSource = dataSource;
    this.batchSize = batchSize;
    this.observer = observer;

    this.indexStore = new H2Database(tempDir.resolve("index"));
    this.primaryIndex = new IndexTable(indexStore.getConnection(), "t2");
    this.secondaryIndex = new BlockSyncIndex(indexStore.getConnection(), "t3");
    HashIndexTable hashIndex = new HashIndexTable(indexStore.getConnection(), "t1");

    // A new spec id invalidates both index tables, so they are truncated before the id is
    // recorded, and hashChanged forces a rescan.
    if (hashIndex.hasHash(dataSource.getSpecId())) {
      hashChanged = false;
    } else {
      logger.debug("storageHash updated");
      primaryIndex.truncate();
      this.secondaryIndex.truncate();
      hashIndex.insertHash(dataSource.getSpecId());
      hashChanged = true;
    }
  }

  void synchronize() throws QBackupException {
    boolean incomplete = Files.exists(synchronizeMarker);
    try {
      if (dataSource.isSpecCreated()) {
        // spec created, skip scan
        if (incomplete) {
          Files.delete(synchronizeMarker);
        }
      } else if (incomplete || hashChanged) {
        observer.onStart();
        try {
          // On a resumed run the marker already exists; creating it again would throw
          // FileAlreadyExistsException.
          if (!incomplete) {
            Files.createFile(synchronizeMarker);
          }
          // Index batches arrive through a callback, so checked exceptions are rethrown unchecked
          // through Errors.unwrap.
          dataSource.forEachIndex(batchSize, (buffer) -> {
            try {
              IndexCodec.readIndex(dataSource.getSpecId(), buffer, (key, entry) -> {
                try {
                  secondaryIndex.putEntry(key, entry, true);
                } catch (QBackupException e) {
                  throw Errors.unwrap(e);
                }
              });
            } catch (QBackupException | FormatException e) {
              throw Errors.unwrap(e);
            }
          });
          // The marker is deleted only after every batch has been applied, so any failure leaves
          // it and forces a rescan next time.
          Files.delete(synchronizeMarker);
        } finally {
          // onFinish runs in finally, so it follows onStart even when the scan fails.
          observer.onFinish();
        }
      }
    } catch (IOException e) {
      throw new QBackupException(ErrorCode.ERROR_INDEX_SYNCHRONIZE, e);
    }
  }

  IndexTable getPrimaryIndex() {
    return this.primaryIndex;
  }

  BlockSyncIndex getSecondaryIndex() {
    return this.secondaryIndex;
  }

  @Override
  public void close() {
    logger.debug("");
    this.indexStore.close();
  }
}
