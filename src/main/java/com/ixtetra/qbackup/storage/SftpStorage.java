/*
 * Stores keys as files under a root directory on an SFTP server, through one SftpClient session
 * shared by all operations. Keys are resolved by appending them to the slash-terminated root path.
 * Every remote call runs through withRetry, which backs off exponentially and stops retrying for
 * good once an interrupt or cancel is seen. Directory walks go through traverse and traverseLevel,
 * which list one directory per task on a BoundedTaskRunner. deleteRecursively removes files during
 * the walk and then removes the recorded directories, deepest level first. The bucket-level
 * methods do nothing, and flush removes the root directory once it is empty.
 */
package com.ixtetra.qbackup.storage;

import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.ixtetra.qbackup.CancelException;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.l.sftp.SftpClient;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixtetra.qbackup.ErrorCode.*;

final class SftpStorage implements StorageBackend {

	private static final Logger log = LoggerFactory.getLogger(SftpStorage.class);

	private final int threads;

	private final String rootPath;

	private final SftpClient session;

	/**
	 * Sticky abort flag, set by isInterrupted and read under its lock; once it is true, every
	 * later failure in withRetry is rethrown at once with no retry.
	 */
	private boolean aborted = false;

	public SftpStorage(int threads, SftpConfig config) throws QBackupException {
		this.threads = threads;
		String rootPath = config.getPath();
		// The trailing slash lets resolvePath join by plain concatenation: a path of "/data" with
		// key "a/b" resolves to "/data/a/b".
		if (!rootPath.endsWith("/")) {
			rootPath += "/";
		}
		this.rootPath = rootPath;
		// Signs in once up front, so a refused sign-in fails at once with its own code instead of being retried.
		SftpClient.testConnection(config);
		this.session = new SftpClient(config);
	}

	@Override
	public List<String> listBuckets() throws QBackupException {
		return Collections.emptyList();
	}

	@Override
	public boolean createBucket() throws QBackupException {
		return false;
	}

	@Override
	public void deleteBucketIfEmpty() throws QBackupException {
	}

	@Override
	public boolean isEmpty() throws QBackupException {
		try {
			return withRetry(() -> session.list(rootPath).isEmpty());
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_IS_EMPTY, cause);
		}
	}

	@Override
	public boolean exists(final String key) throws QBackupException {
		final String path = resolvePath(key);
		try {
			return withRetry(() -> session.exists(path));
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_EXISTS, cause);
		}
	}

	@Override
	public void get(final String key, final ByteBuffer buf) throws QBackupException {
		final String path = resolvePath(key);
		// The mark lets each retry rewind buf to its starting position, so the next attempt
		// overwrites a failed partial download instead of appending to it.
		buf.mark();
		try {
			withRetry(() -> {
				buf.reset();
				session.download(path, buf);
				return null;
			});
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_GET, cause);
		}
	}

	@Override
	public void put(final ByteBuffer buf, String key) throws QBackupException {
		final String path = resolvePath(key);
		// Uploading to a ".tmp" sibling and renaming afterwards means the final name only appears
		// for a completely written file. A retry rewinds buf and repeats both steps.
		final String tpath = path + ".tmp";
		buf.mark();
		try {
			withRetry(() -> {
				buf.reset();
				session.upload(buf, tpath);
				session.rename(tpath, path);
				return null;
			});
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_PUT, cause);
		}
	}

	@Override
	public void delete(String key, Consumer<String> onDelete) throws QBackupException {
		final String path = resolvePath(key);
		try {
			// onDelete sits inside the retried block, so it is called again for the same path on
			// every retry.
			withRetry(() -> {
				onDelete.accept(path);
				session.delete(path);
				return null;
			});
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_DELETE, cause);
		}
	}

	@Override
	public void deleteRecursively(String key, Consumer<String> onDelete) throws QBackupException {
		log.debug("{}", key);
		final String path = resolvePath(key);
		Map<Integer, List<String>> hierarcy = new ConcurrentHashMap<>();
		try {
			traverse(path, true, (dir, depth) -> {
				List<String> l = hierarcy.get(depth);
				if (l == null) {
					l = Collections.synchronizedList(new ArrayList<>());
					hierarcy.put(depth, l);
				}
				l.add(dir);
				onDelete.accept(dir);
			}, (file, _attr) -> {
				withRetry(() -> {
					onDelete.accept(file);
					session.delete(file);
					return null;
				});
			});
			BoundedTaskRunner<Void> deleter = new BoundedTaskRunner<>(threads);
			try {
				hierarcy.keySet().stream()
						.sorted(Collections.reverseOrder())
						.forEach(depth -> {
							log.debug("deleting hierarcy {}", depth);
							List<String> dirs = hierarcy.get(depth);
							for (final String dir : dirs) {
								deleter.submit(new Task<Void>() {
									@Override
									public Void call() throws QBackupException {
										return withRetry(() -> {
											onDelete.accept(dir);
											session.deleteDirectory(dir);
											return null;
										});
									}

									@Override
									public void onError(Throwable cause) {
										throw Errors.unwrap(cause);
									}
								});
							}
							deleter.drain();
						});
			} finally {
				deleter.shutdown();
			}
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_DELETE_RECURSIVELY, cause);
		}
	}

	@Override
	public void deleteRecursivelyIf(String key, BiPredicate<String, Boolean> filter) throws QBackupException {
		throw new AssertionError("Not implemented");
	}

	@Override
	public void flush() throws QBackupException {
		try {
			withRetry(() -> {
				List<LsEntry> lsEntries = session.list(rootPath);
				if (lsEntries.isEmpty()) {
					// Strips the trailing slash the constructor added, so "/data/" becomes
					// "/data".
					session.deleteDirectory(rootPath.substring(0, rootPath.length() - 1));
				}
				return null;
			});
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_DELETE_ROOT_IF_EMPTY, cause);
		}
	}

	@Override
	public List<String> list(String key, boolean recursive) throws QBackupException {
		final String path = resolvePath(key);
		final List<String> keys = Collections.synchronizedList(new ArrayList<>());
		try {
			traverse(path, recursive, (dir, level) -> {}, (file, _attr) -> keys.add(relativize(file)));
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_LIST, cause);
		}
		return keys;
	}

	@Override
	public void collectStats(TransferStats stats, Runnable onProgress) throws QBackupException {
		try {
			// Directories only move the progress label; sizes come from file entries alone.
			traverse(rootPath, true, (dir, level) -> {
				stats.setLabel(dir);
				onProgress.run();
			}, (file, attr) -> {
				stats.addObject(attr.getAttrs().getSize());
				stats.setLabel(file);
				onProgress.run();
			});
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_SFTP_GET_STORAGE_INFO, cause);
		} finally {
			stats.setLabel(null);
			onProgress.run();
		}
	}

	private void traverse(String path, boolean recursive,
	                      BiConsumer<String, Integer> onDir, BiConsumer<String, LsEntry> onFile) {
		BoundedTaskRunner<List<String>> traverser = new BoundedTaskRunner<>(threads);
		try {
			traverseLevel(path, recursive, 0, onDir, onFile, traverser);
			traverser.drain();
		} finally {
			traverser.shutdown();
		}
	}

	/**
	 * Task: traverse the path recursively
	 * Result: return sub-directories under the path
	 */
	private void traverseLevel(String path, boolean recursive, int level,
	                           BiConsumer<String, Integer> onDir, BiConsumer<String, LsEntry> onFile,
	                           BoundedTaskRunner<List<String>> traverser) {
		log.debug("{} recursive={}", path, recursive);
		// onDir is called for a directory before its listing is submitted, so callbacks see
		// parents before children.
		onDir.accept(path, level);
		traverser.submit(new Task<List<String>>() {
			@Override
			public List<String> call() throws QBackupException {
				// Ensures exactly one separator when building child paths, whether or not path
				// already ends with "/".
				String dirPath = path.endsWith("/") ? path : path + "/";
				List<String> dirs = new ArrayList<>();
				withRetry(() -> session.list(path)).forEach(entry -> {
					String key = dirPath + entry.getFilename();
					if (entry.getAttrs().isDir()) {
						if (recursive) {
							dirs.add(key);
						}
					} else {
						onFile.accept(key, entry);
					}
				});
				return Collections.synchronizedList(dirs);
			}

			@Override
			public void onResult(List<String> result) {
				// Each returned subdirectory becomes its own task one level deeper, so the walk
				// spreads across the runner as listings complete.
				result.forEach(dir ->
						traverseLevel(dir, recursive, level + 1, onDir, onFile, traverser));
			}

			@Override
			public void onError(Throwable cause) {
				throw Errors.unwrap(cause);
			}
		});
	}

	private String resolvePath(String key) {
		// A null key addresses the root directory itself.
		return key == null ? rootPath : rootPath + key;
	}

	private String relativize(String path) {
		if (path.startsWith(rootPath)) {
			return path.substring(rootPath.length());
		}
		throw new AssertionError("path doesn't starts with rootPath");
	}

	private <T> T withRetry(Supplier<T> f) {
		// Delays double starting from 1 second, and the failure that arrives when the delay has
		// reached 128 is thrown. That gives eight attempts, with at most 1+2+4+...+64 = 127
		// seconds of sleep before the last failure escapes. An interrupt or cancel anywhere in the
		// cause chain closes the shared session and is rethrown at once.
		for (int delaySeconds = 1; ; delaySeconds *= 2) {
			try {
				return f.get();
			} catch (Throwable cause) {
				log.error("", cause);
				if (isInterrupted(cause)) {
					log.debug("aborted");
					session.close();
					throw cause;
				}
				if (64 < delaySeconds) {
					log.debug("give up: delay is too long");
					throw cause;
				}
				log.debug("retry");
				sleepSeconds(delaySeconds);
			}
		}
	}

	private synchronized boolean isInterrupted(Throwable cause) {
		if (aborted) {
			return true;
		}
		// Searches the cause chain for any of the three types and latches the result into aborted.
		return aborted = Stream.of(InterruptedIOException.class, CancelException.class, InterruptedException.class)
				.anyMatch(type -> Errors.findCause(type, cause) != null);
	}

	private static void sleepSeconds(int second) {
		log.debug("{} seconds", second);
		try {
			// The sleep runs inside withRetry's catch block, so an interrupt during it leaves
			// withRetry directly without setting aborted; the longest sleep here is 64 seconds.
			Thread.sleep(second * 1000);
		} catch (InterruptedException cause) {
			throw Errors.unwrap(cause);
		}
	}

	@Override
	public void close() {
		session.close();
	}
}
