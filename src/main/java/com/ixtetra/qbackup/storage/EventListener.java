/*
 * Receives a Throwable on failure and each TransferJob record reported.
 */
package com.ixtetra.qbackup.storage;

public interface EventListener {
  
  void onError(Throwable err);
  
  void onJob(TransferJob job);
}
