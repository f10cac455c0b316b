/*
 * Every hook defaults to a no-op, so implementers override only what they need.
 */
package com.ixtetra.qbackup.storage;

public interface TransferObserver {
   default void onStart() {}

  default void onFinish() {}

  default void onProgress(int bytes) {}
}
