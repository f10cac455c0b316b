/*
 * Adapts an S3-style object store to the StorageBackend interface, keeping every key under a
 * configured prefix within one bucket. Keys go through the PathPrefixer field on the way in (toKey
 * for objects, toDir for listing prefixes) and through stripPrefix on the way out. Multi-object
 * work uses listPages, a lazy iterator that sends one listObjects request per page and advances a
 * shared marker. deleteRecursively hands the listed keys to a BoundedTaskRunner bounded by the
 * same thread count the client gets. Client failures are wrapped in a QBackupException with a code
 * for each operation.
 */
package com.ixtetra.qbackup.storage;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.S3CompatibleConfig;
import com.ixtetra.qbackup.util.Strings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixtetra.qbackup.ErrorCode.*;

class S3CompatibleStorage implements StorageBackend {

	private static final Logger log = LoggerFactory.getLogger(S3CompatibleStorage.class);

	/**
	 * Passed to the S3Client constructor and also used as the bound of the delete runner in
	 * deleteRecursively.
	 */
	private final int threads;

	private final S3Client client;

	private final String bucket;

	/**
	 * Maps between caller keys and full object keys under the configured prefix.
	 */
	private final PathPrefixer keys;

	S3CompatibleStorage(int threads, S3CompatibleConfig config) throws QBackupException {
		this.threads = threads;
		AWSCredentialsProvider credentialsProvider = S3Storage.credentialsProvider(
				config.getCredentialsPath(),
				config.getProfileName(),
				config.getAccessKeyId(),
				config.getSecretAccessKey()
		);
		// Credentials are read from the provider once here, so the client holds that one set of
		// credentials rather than the provider.
		this.client = new S3Client(config.getEndpoint(), credentialsProvider.getCredentials(), threads);
		this.bucket = config.getBucketName();
		this.keys = new PathPrefixer(config.getPrefix());
	}

	@Override
	public List<String> listBuckets() throws QBackupException {
		try {
			return client.listBuckets().stream()
					.map(Bucket::getName)
					.collect(Collectors.toList());
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_LIST_BUCKETS, cause);
		}
	}

	@Override
	public synchronized boolean createBucket() throws QBackupException {
		// set once the existence check succeeded and reported no bucket
		boolean checkedAbsent = false;
		try {
			if (client.bucketExists(bucket)) {
				return false;
			}
			checkedAbsent = true;
		} catch (Throwable cause) {
			log.debug("{}", cause.getMessage());
		}
		try {
			client.createBucket(bucket);
			return true;
		} catch (Throwable cause) {
			// ignore. assume bucket already exists.
			if (checkedAbsent) {
				throw cause;
			}
			log.debug("{}", cause.getMessage());
			return false;
		}
	}

	@Override
	public synchronized void deleteBucketIfEmpty() throws QBackupException {
		try {
			if (isBucketEmpty()) {
				client.deleteBucket(bucket);
			}
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_DELETE_BUCKET_IF_EMPTY, cause);
		}
	}

	/**
	 * A one-key listing is enough to decide: the bucket is empty when even that first page has no
	 * object summary.
	 */
	private boolean isBucketEmpty() {
		ListObjectsRequest request = new ListObjectsRequest()
				.withBucketName(bucket)
				.withMaxKeys(1);
		return client.listObjects(request).getObjectSummaries().isEmpty();
	}

	@Override
	public boolean isEmpty() throws QBackupException {
		final String prefix = keys.toDir(null);
		ListObjectsRequest request = new ListObjectsRequest()
				.withBucketName(bucket)
				.withPrefix(prefix)
				.withMaxKeys(1);
		try {
			return client.listObjects(request).getObjectSummaries().isEmpty();
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_IS_EMPTY, cause);
		}
	}

	@Override
	public boolean exists(String key) throws QBackupException {
		final String objectKey = keys.toKey(key);
		try {
			return client.objectExists(bucket, objectKey);
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_EXISTS, cause);
		}
	}

	@Override
	public void get(String key, ByteBuffer buf) throws QBackupException {
		final String objectKey = keys.toKey(key);
		try {
			client.downloadObject(bucket, objectKey, buf);
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_GET, cause);
		}
	}

	@Override
	public void put(ByteBuffer buf, String key) throws QBackupException {
		final String objectKey = keys.toKey(key);
		try {
			client.uploadObject(buf, bucket, objectKey);
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_PUT, cause);
		}
	}

	@Override
	public void delete(String key, Consumer<String> onDelete) throws QBackupException {
		final String objectKey = keys.toKey(key);
		onDelete.accept(objectKey);
		try {
			client.deleteObject(bucket, objectKey);
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_DELETE, cause);
		}
	}

	@Override
	public void deleteRecursively(String key, Consumer<String> onDelete) throws QBackupException {
		final String prefix = keys.toDir(key);
		BoundedTaskRunner<Void> deleter = new BoundedTaskRunner<>(threads);
		try {
			Iterator<List<S3ObjectSummary>> iter = listPages(bucket, prefix, null);
			while (iter.hasNext()) {
				// This local list shadows the keys field, so inside this loop keys means the
				// page's object keys, not the PathPrefixer.
				List<String> keys = iter.next().stream()
						.map(S3ObjectSummary::getKey)
						.collect(Collectors.toList());
				for (final String objectKey : keys) {
					// Each key becomes its own task on a runner bounded by the thread count; the
					// first failure is rethrown and surfaces as the recursive-delete error.
					deleter.submit(new Task<Void>() {
						@Override
						public Void call() throws QBackupException {
							onDelete.accept(objectKey);
							client.deleteObject(bucket, objectKey);
							return null;
						}

						@Override
						public void onError(Throwable cause) {
							throw Errors.unwrap(cause);
						}
					});
				}
			}
			deleter.drain();
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_DELETE_RECURSIVELY, cause);
		} finally {
			deleter.shutdown();
		}
	}

	@Override
	public void deleteRecursivelyIf(String key, BiPredicate<String, Boolean> filter) throws QBackupException {
		throw new AssertionError("Not implemented");
	}

	@Override
	public void flush() throws QBackupException {
		// no-op
	}

	@Override
	public List<String> list(String key, boolean recursive) throws QBackupException {
		final List<String> list = new ArrayList<>();
		try {
			collectKeys(key, recursive, list::add);
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_LIST, cause);
		}
		return list;
	}

	/**
	 * With "/" as the delimiter, an S3 listing returns only objects directly under the prefix and
	 * folds deeper keys into common prefixes, which are not read here. A non-recursive list
	 * therefore yields only objects directly under the prefix and no subdirectory names. Keys for
	 * which stripPrefix returns null are dropped.
	 */
	private void collectKeys(String key, boolean recursive, Consumer<String> consumer) {
		final String prefix = keys.toDir(key);
		final String delimiter = recursive ? null : "/";
		Iterator<List<S3ObjectSummary>> iter = listPages(bucket, prefix, delimiter);
		while (iter.hasNext()) {
			iter.next().stream()
					.map(S3ObjectSummary::getKey)
					.map(keys::stripPrefix)
					.filter(Objects::nonNull)
					.forEach(consumer);
		}
	}

	@Override
	public void collectStats(TransferStats stats, Runnable onProgress) throws QBackupException {
		final String prefix = keys.toDir(null);
		try {
			Iterator<List<S3ObjectSummary>> iter = listPages(bucket, prefix, null);
			while (iter.hasNext()) {
				iter.next().stream()
						.forEach(obj -> {
							stats.addObject(obj.getSize());
							stats.setLabel(obj.getKey());
						});
				onProgress.run();
			}
		} catch (Throwable cause) {
			throw new QBackupException(ERROR_STORAGE_S3_COMPATIBLE_GET_STORAGE_INFO, cause);
		} finally {
			stats.setLabel(null);
			onProgress.run();
		}
	}

	/**
	 * The returned iterator is single-use and changes its one request object, so it must not be
	 * shared across threads. hasNext is true before the first call, so the first next always sends
	 * a request, which may return an empty page.
	 */
	private Iterator<List<S3ObjectSummary>> listPages(String bucketName, String prefix, String delimiter) {
		final ListObjectsRequest request = new ListObjectsRequest()
				.withBucketName(bucketName)
				.withPrefix(prefix)
				.withDelimiter(delimiter);
		return new Iterator<List<S3ObjectSummary>>() {
			boolean hasMore = true;

			@Override
			public boolean hasNext() {
				return hasMore;
			}

			@Override
			public List<S3ObjectSummary> next() {
				if (!hasMore) {
					throw new NoSuchElementException();
				}
				ObjectListing results = client.listObjects(request);
				List<S3ObjectSummary> summaries = results.getObjectSummaries();
				// S3 fills NextMarker only for delimited listings, so without it a truncated page
				// continues after its own last key. For example, a truncated page ending in
				// "p/a/9" with no NextMarker makes the next request start after "p/a/9".
				String nextMarker = results.getNextMarker();
				if (Strings.isNullOrEmpty(nextMarker) && results.isTruncated() && !summaries.isEmpty()) {
					nextMarker = summaries.get(summaries.size() - 1).getKey();
				}
				request.setMarker(nextMarker);
				// Iteration stops once a page is not truncated, or when no marker could be
				// derived.
				hasMore = results.isTruncated() && nextMarker != null;
				return summaries;
			}
		};
	}

	@Override
	public void close() {
		client.close();
	}
}
