/*
 * Exposes a BackupSummary as JavaFX object properties so tables and views can bind to them. The
 * constructor stores the process type and copies every summary value once. Calling refresh copies
 * the values again, which updates anything bound to the properties after the summary changes.
 * asProcessStatistics gives access to extra statistics only when the summary object also
 * implements ProcessStatistics.
 */
package com.ixtetra.qbackup.gui.model;

import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ItemModel {

   /**
    * This summary is kept so that refresh can re-read its values later.
    */
   private final BackupSummary source;

   /**
    * The process type is set only by the constructor or through its property, never by refresh.
    */
   private final ObjectProperty<ProcessType> processType = new SimpleObjectProperty<>();

   /**
    * The value properties are boxed Longs, so they can hold null.
    */
   private final ObjectProperty<Long> startTime = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> elapsedMillis = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> totalSize = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> writtenSize = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> fileCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> addedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> changedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> unchangedCount = new SimpleObjectProperty<>();
   private final ObjectProperty<Long> errorCount = new SimpleObjectProperty<>();
   /**
    * state holds the summary's result and processState holds its status; the names do not mirror
    * the getters.
    */
   private final ObjectProperty<EntryStatus> state = new SimpleObjectProperty<>();
   private final ObjectProperty<ProcessState> processState = new SimpleObjectProperty<>();

   public ItemModel(ProcessType processType, BackupSummary source) {
      this.source = source;
      this.processTypeProperty().set(processType);
      // The first refresh fills every value property so that bindings see data right away.
      this.refresh();
   }

   /**
    * Each call copies the summary's values again, one by one, into the properties. Listeners fire
    * only for values that changed.
    */
   public void refresh() {
      this.startTime.set(source.getStartTime());
      this.elapsedMillis.set(source.getElapsedMillis());
      this.totalSize.set(source.getTotalSizeInBytes());
      this.writtenSize.set(source.getWrittenSizeInBytes());
      // fileCount holds the total file count; the following counters hold created, updated,
      // not-updated and failed counts.
      this.fileCount.set(source.getNumFiles());
      this.addedCount.set(source.getNumCreatedFiles());
      this.changedCount.set(source.getNumUpdatedFiles());
      this.unchangedCount.set(source.getNumNotUpdatedFiles());
      this.errorCount.set(source.getNumFailedFiles());
      this.state.set(source.getResult());
      this.processState.set(source.getStatus());
   }

   /**
    * Returns null when the summary does not implement ProcessStatistics, so callers must check.
    */
   public ProcessStatistics asProcessStatistics() {
      return (source instanceof ProcessStatistics) ? (ProcessStatistics) source : null;
   }

   public ObjectProperty<ProcessType> processTypeProperty() {
      return processType;
   }

   public ObjectProperty<Long> startTimeProperty() {
      return startTime;
   }

   public ObjectProperty<Long> elapsedMillisProperty() {
      return elapsedMillis;
   }

   public ObjectProperty<Long> totalSizeProperty() {
      return totalSize;
   }

   public ObjectProperty<Long> writtenSizeProperty() {
      return writtenSize;
   }

   public ObjectProperty<Long> fileCountProperty() {
      return fileCount;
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

   public ObjectProperty<ProcessState> processStateProperty() {
      return processState;
   }

}
