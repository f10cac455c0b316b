package com.ixtetra.qbackup.gui.model;

import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * JavaFX table row view of one BackupSummary, holding each field as an observable property so
 * cells update on refresh().
 */
public class ItemModel {

   private final BackupSummary source;

   private final ObjectProperty<ProcessType> entry = new SimpleObjectProperty<>();

   private final ObjectProperty<Long> size = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> fileCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> dirCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> totalBytes = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> deletedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> addedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> changedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> unchangedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> errorCount = new SimpleObjectProperty<>();
   private final ObjectProperty<EntryStatus> state = new SimpleObjectProperty<>();
   private final ObjectProperty<ProcessState> kind = new SimpleObjectProperty<>();

   /**
    * The source is kept, not copied; refresh() rereads it into the properties.
    */
   public ItemModel(ProcessType entry, BackupSummary source) {
      this.source = source;
      this.entryProperty().set(entry);
      this.refresh();
   }

   /**
    * The property names do not match the summary getters they receive; bind columns by the getter
    * noted here, not by the property name.
    */
   public void refresh() {
      // size holds the start time.
      this.size.set(source.getStartTime());
      // fileCount holds elapsed milliseconds.
      this.fileCount.set(source.getElapsedMillis());
      // dirCount holds total size and totalBytes holds written size in bytes.
      this.dirCount.set(source.getTotalSizeInBytes());
      this.totalBytes.set(source.getWrittenSizeInBytes());
      // deletedCount holds the total file count; the following counters hold created, updated,
      // not-updated and failed counts.
      this.deletedCount.set(source.getNumFiles());
      this.addedCount.set(source.getNumCreatedFiles());
      this.changedCount.set(source.getNumUpdatedFiles());
      this.unchangedCount.set(source.getNumNotUpdatedFiles());
      this.errorCount.set(source.getNumFailedFiles());
      this.state.set(source.getResult());
      this.kind.set(source.getStatus());
   }

   /**
    * Returns null when the summary is not a ProcessStatistics.
    */
   public ProcessStatistics asBackupItem() {
      return (source instanceof ProcessStatistics) ? (ProcessStatistics) source : null;
   }

   public ObjectProperty<ProcessType> entryProperty() {
      return entry;
   }

   public ObjectProperty<Long> sizeProperty() {
      return size;
   }

   public ObjectProperty<Long> fileCountProperty() {
      return fileCount;
   }

   public ObjectProperty<Long> dirCountProperty() {
      return dirCount;
   }

   public ObjectProperty<Long> totalBytesProperty() {
      return totalBytes;
   }

   public ObjectProperty<Long> deletedCountProperty() {
      return deletedCount;
   }

   public ObjectProperty<Long> addedCountProperty() {
      return addedCount;
   }

   public ObjectProperty<Long> changedCountProperty() {
      return changedCount;
   }

   public ObjectProperty<Long> unchangedCountProperty() {
      return unchangedCount;
   }

   public ObjectProperty<Long> errorCountProperty() {
      return errorCount;
   }

   public ObjectProperty<EntryStatus> stateProperty() {
      return state;
   }

   public ObjectProperty<ProcessState> kindProperty() {
      return kind;
   }

}
