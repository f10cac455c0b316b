/*
 * Adds start, running total, cancel and block-count completion callbacks.
 */
package com.ixtetra.qbackup.storage;

public interface ProgressListener extends EventListener {
  
  void onStart();
  
  void onProgress(long totalProgress);
  
  void onCancel();
  
  void onComplete(long blockCount);
}
