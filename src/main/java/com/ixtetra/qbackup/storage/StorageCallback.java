/*
 * A listener with start, finish, chunk, per-file result and error events; each method defaults to
 * doing nothing, so implementers override only the ones they need.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.process.FileResult;

public interface StorageCallback {
    default void onStart() { }

    default void onFinish() { }

    default void onChunk(final ChunkRange key, final long size) { }

    default void onResult(final FileResult file) { }

    default void onError(final Throwable error) { }
}
