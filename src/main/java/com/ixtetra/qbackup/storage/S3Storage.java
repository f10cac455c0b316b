/*
 * Stores and fetches byte buffers as objects in one S3 bucket, with each logical name turned into
 * an object key by a PathPrefixer built from the configured prefix. The constructor resolves
 * credentials, region or custom endpoint and the connection limit once, and every later call
 * shares the resulting client, bucket name, storage class and encryption setting. Methods that
 * list objects page through results with continuation tokens. deleteRecursively hands each listed
 * page to a bounded task runner as one batch delete. close shuts the shared client down, so it has
 * to be the last call.
 */
package com.ixtetra.qbackup.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.ixtetra.qbackup.AppDirs;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.S3Config;
import com.ixtetra.qbackup.io.ByteBufferInputStream;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Storage implements StorageBackend {
  private static final Logger LOG = LoggerFactory.getLogger(S3Storage.class);

  static {
    // SDK 1.12.7xx prints an end-of-support notice with a stack trace on stderr otherwise.
    System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
  }

  /**
   * Only these storage classes are accepted; storageClassOf rejects any other value, even one the
   * SDK itself recognises.
   */
  public static final List<StorageClass> STORAGE_CLASSES =
      Arrays.asList(
          StorageClass.Standard,
          StorageClass.StandardInfrequentAccess,
          StorageClass.OneZoneInfrequentAccess,
          StorageClass.GlacierInstantRetrieval,
          StorageClass.IntelligentTiering,
          StorageClass.ReducedRedundancy);

  /**
   * Sets both the HTTP connection pool size and the concurrency of the batch-delete runner in
   * deleteRecursively, so parallel deletes never need more connections than the pool holds.
   */
  private final int maxConnections;
  private final S3Config settings;
  private final AmazonS3 client;
  private final String bucketName;
  private final StorageClass storageClass;
  private final String serverSideEncryption;
  /**
   * toKey maps a single name to an object key, toDir maps a name (or null for the root) to a
   * listing prefix, and stripPrefix maps keys back; listInto drops keys for which stripPrefix
   * returns null.
   */
  private final PathPrefixer keyMapper;

  public static String credentialsFilePath() {
    return AppDirs.home.resolve(".aws").resolve("credentials").toString();
  }

  /**
   * Resolves the storage class before building a client, so an invalid value fails without opening
   * any connection.
   */
  static S3Storage create(int maxConnections, S3Config settings) throws QBackupException {
    StorageClass sc = storageClassOf(settings);
    return new S3Storage(maxConnections, settings, sc);
  }

  /**
   * Returns null for an empty setting, which makes put leave the storage class unset. An unknown
   * string (fromValue throws IllegalArgumentException) and a known class outside STORAGE_CLASSES
   * both fall through to the same error, which carries the raw setting.
   */
  private static StorageClass storageClassOf(S3Config settings) throws QBackupException {
    if (Strings.isEmpty(settings.getStorageClass())) {
      return null;
    } else {
      try {
        StorageClass sc = StorageClass.fromValue(settings.getStorageClass());

        if (STORAGE_CLASSES.contains(sc)) {
          return sc;
        }
      } catch (IllegalArgumentException e) {
        // ignore
      }

      throw new QBackupException(
          ErrorCode.ERROR_STORAGE_S3_INVALID_STORAGE_CLASS, settings.getStorageClass());
    }
  }

  private S3Storage(int maxConnections, S3Config settings, StorageClass storageClass)
      throws QBackupException {

    this.maxConnections = maxConnections;
    this.settings = settings;

    // Explicit access keys take precedence over a profile; see credentialsProvider.
    AWSCredentialsProvider provider =
        credentialsProvider(
            settings.getCredentialsPath(),
            settings.getProfileName(),
            settings.getAccessKeyId(),
            settings.getSecretAccessKey());

    ClientConfiguration configuration = clientConfiguration(maxConnections);

    AmazonS3ClientBuilder builder =
        AmazonS3ClientBuilder.standard()
            .withCredentials(provider)
            .withClientConfiguration(configuration);

    final String defaultRegion = "us-east-1";

    String region = null;

    if (!Strings.isEmpty(settings.getEndpoint())) {
      if (settings.getRegion() != null) {
        if (settings.getRegion().isEmpty()) {
          region = defaultRegion;
        } else {
          region = settings.getRegion();
        }
      }
      builder.setEndpointConfiguration(
          new AwsClientBuilder.EndpointConfiguration(settings.getEndpoint(), region));
    } else {
      if (Strings.isEmpty(settings.getRegion())) {
        region = defaultRegion;
      } else {
        region = settings.getRegion();
      }
      builder.setRegion(region);
    }

    client = builder.build();

    bucketName = settings.getBucketName();
    this.storageClass = storageClass;
    serverSideEncryption = settings.getServerSideEncryption();
    keyMapper = new PathPrefixer(settings.getPrefix());
  }

  /**
   * Uses static credentials only when both the key id and the secret are non-null; if either is
   * missing, it falls back to a profile, optionally read from a specific credentials file.
   */
  static AWSCredentialsProvider credentialsProvider(
      String credentialsPath, String profileName, String accessKeyId, String secretAccessKey)
      throws QBackupException {
    AWSCredentialsProvider provider;

    if (accessKeyId != null && secretAccessKey != null) {
      BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyId, secretAccessKey);
      provider = new AWSStaticCredentialsProvider(credentials);
    } else {
      String credentialsPathOrNull = Strings.orDefault(credentialsPath, null);
      String profileNameOrNull = Strings.orDefault(profileName, null);

      if (credentialsPathOrNull == null) {
        provider = new ProfileCredentialsProvider(profileNameOrNull);
      } else {
        provider = new ProfileCredentialsProvider(credentialsPathOrNull, profileNameOrNull);
      }

      // Loads the profile right away so that a missing file or profile fails here as
      // QBackupException, not at the first request; only IllegalArgumentException is translated.
      try {
        provider.getCredentials();
      } catch (IllegalArgumentException e) {
        throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_CREDENTIALS, e);
      }
    }
    return provider;
  }

  /**
   * Catches Throwable, so any failure, runtime errors included, is reported as
   * ERROR_STORAGE_S3_LIST_BUCKETS.
   */
  @Override
  public List<String> listBuckets() throws QBackupException {
    try {
      return client.listBuckets().stream().map(Bucket::getName).collect(Collectors.toList());
    } catch (Throwable e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_LIST_BUCKETS, e);
    }
  }

  /**
   * Synchronized so that two calls on this instance cannot both pass the existence check. Returns
   * false when the bucket already exists and true after creating it.
   */
  @Override
  public synchronized boolean createBucket() throws QBackupException {
    try {
      if (client.doesBucketExistV2(bucketName)) {
        return false;
      }
      CreateBucketRequest request = new CreateBucketRequest(bucketName);
      client.createBucket(request);
      return true;
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_CREATE_BUCKET, e);
    }
  }

  /**
   * Checks the whole bucket, not just the configured prefix, so the bucket is removed only when it
   * holds no objects at all.
   */
  @Override
  public void deleteBucketIfEmpty() throws QBackupException {
    try {
      if (isBucketEmpty()) {
        client.deleteBucket(settings.getBucketName());
        LOG.debug("bucket {} deleted", settings.getBucketName());
      }
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_DELETE_BUCKET_IF_EMPTY, e);
    }
  }

  /**
   * One key is enough to prove the bucket is not empty, so the listing is capped at one result.
   */
  private boolean isBucketEmpty() {
    ListObjectsV2Request request =
        new ListObjectsV2Request().withBucketName(bucketName).withMaxKeys(1);

    return client.listObjectsV2(request).getObjectSummaries().isEmpty();
  }

  private static ClientConfiguration clientConfiguration(int maxConnections) {
    return new ClientConfiguration().withMaxConnections(maxConnections);
  }

  /**
   * Unlike isBucketEmpty, this is scoped to the prefix root from toDir(null), so objects outside
   * the prefix do not count.
   */
  @Override
  public boolean isEmpty() throws QBackupException {
    String dir = keyMapper.toDir(null);
    ListObjectsV2Request request =
        new ListObjectsV2Request().withBucketName(bucketName).withPrefix(dir).withMaxKeys(1);

    try {
      return client.listObjectsV2(request).getObjectSummaries().isEmpty();
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_IS_EMPTY, e);
    }
  }

  @Override
  public boolean exists(String name) throws QBackupException {
    String key = keyMapper.toKey(name);

    try {
      return client.doesObjectExist(bucketName, key);
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_EXISTS, e);
    }
  }

  /**
   * try-with-resources closes the S3Object, and with it the response stream, both on success and
   * when the copy fails.
   */
  @Override
  public void get(String name, ByteBuffer buffer) throws QBackupException {
    String key = keyMapper.toKey(name);

    try (S3Object object = client.getObject(bucketName, key)) {
      StreamCopier.copy(object.getObjectContent(), buffer);
    } catch (AmazonClientException | IOException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_GET, e);
    }
  }

  /**
   * The content length comes from buffer.remaining(), which gives the SDK the exact size of a
   * stream that carries no length of its own.
   */
  @Override
  public void put(ByteBuffer buffer, String name) throws QBackupException {
    String key = keyMapper.toKey(name);

    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentLength(buffer.remaining());

    // The encryption algorithm and the storage class are added only when configured; otherwise the
    // bucket defaults apply.
    if (serverSideEncryption != null) {
      metadata.setSSEAlgorithm(serverSideEncryption);
    }

    ByteBufferInputStream content = new ByteBufferInputStream(buffer);
    PutObjectRequest request = new PutObjectRequest(bucketName, key, content, metadata);

    if (storageClass != null) {
      request.setStorageClass(storageClass);
    }

    try {
      client.putObject(request);
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_PUT, e);
    }
  }

  /**
   * The consumer receives the full object key before the request, so it is notified even when the
   * delete then fails.
   */
  @Override
  public void delete(String name, Consumer<String> consumer) throws QBackupException {
    String key = keyMapper.toKey(name);

    consumer.accept(key);

    try {
      client.deleteObject(bucketName, key);
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_DELETE, e);
    }
  }

  /**
   * Each listed page becomes one quiet DeleteObjects request, which reports only failed keys,
   * submitted to a runner capped at maxConnections. Listing continues while earlier batches run.
   * The consumer sees the first key of each batch as a progress marker. drain waits for every
   * batch, and shutdown in finally runs even when listing throws.
   */
  @Override
  public void deleteRecursively(String name, Consumer<String> consumer) throws QBackupException {
    String prefix = keyMapper.toDir(name);

    ListObjectsV2Request request =
        new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix);

    BoundedTaskRunner runner = new BoundedTaskRunner<>(maxConnections);

    try {
      ListObjectsV2Result result;
      do {
        result = client.listObjectsV2(request);

        List<DeleteObjectsRequest.KeyVersion> keys =
            result.getObjectSummaries().stream()
                .map(S3ObjectSummary::getKey)
                .map(DeleteObjectsRequest.KeyVersion::new)
                .collect(Collectors.toList());

        if (!keys.isEmpty()) {
          DeleteObjectsRequest deleteRequest =
              new DeleteObjectsRequest(bucketName).withKeys(keys).withQuiet(true);

          runner.submit(
              new Task() {
                public Void deleteBatch() throws QBackupException {
                  consumer.accept(keys.get(0).getKey());
                  client.deleteObjects(deleteRequest);
                  return null;
                }

                // Rethrows the unwrapped cause, so a failed batch surfaces as its original
                // exception.
                @Override
                public void onError(Throwable e) {
                  throw Errors.unwrap(e);
                }

                @Override
                public Object call() throws QBackupException {
                  return deleteBatch();
                }
              });
        }

        // Pages continue from this token until a result is no longer truncated.
        request.setContinuationToken(result.getNextContinuationToken());
      } while (result.isTruncated());

      runner.drain();
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_DELETE_RECURSIVELY, e);
    } finally {
      runner.shutdown();
    }
  }

  @Override
  public void deleteRecursivelyIf(String name, BiPredicate<String, Boolean> predicate) throws QBackupException {
    throw new AssertionError("Not implemented");
  }

  @Override
  public void flush() throws QBackupException {
    // nothing to do
  }

  @Override
  public List<String> list(String name, boolean recursive) throws QBackupException {
    ArrayList<String> list = new ArrayList<>();

    try {
      listInto(name, recursive, list::add);
    } catch (AmazonClientException e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_LIST, e);
    }

    return list;
  }

  /**
   * With recursive off, the "/" delimiter groups deeper keys into common prefixes, which are never
   * read, so only direct children are returned. Example: under dir "p/a/", keys "p/a/x" and
   * "p/a/b/y" yield only the mapped "p/a/x"; with recursive on, both are returned.
   */
  private void listInto(String name, boolean recursive, Consumer<String> consumer) {
    String dir = keyMapper.toDir(name);
    String delimiter = recursive ? null : "/";

    ListObjectsV2Request request =
        new ListObjectsV2Request().withBucketName(bucketName).withPrefix(dir).withDelimiter(
            delimiter);

    ListObjectsV2Result result;
    do {
      result = client.listObjectsV2(request);

      result.getObjectSummaries().stream()
          .map(S3ObjectSummary::getKey)
          .map(keyMapper::stripPrefix)
          .filter(Objects::nonNull)
          .forEach(consumer);

      request.setContinuationToken(result.getNextContinuationToken());
    } while (result.isTruncated());
  }

  /**
   * Adds each object's size under the prefix root to stats and labels it with the object's key.
   * The runnable runs once per page as a progress callback. finally clears the label and runs the
   * runnable once more, even after a failure; any Throwable is wrapped.
   */
  @Override
  public void collectStats(TransferStats stats, Runnable runnable) throws QBackupException {
    String prefix = keyMapper.toDir(null);

    ListObjectsV2Request request =
        new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix);

    try {
      ListObjectsV2Result result;
      do {
        result = client.listObjectsV2(request);
        result
            .getObjectSummaries()
            .forEach(
                summary -> {
                  stats.addObject(summary.getSize());
                  stats.setLabel(summary.getKey());
                });

        runnable.run();

        request.setContinuationToken(result.getNextContinuationToken());
      } while (result.isTruncated());
    } catch (Throwable e) {
      throw new QBackupException(ErrorCode.ERROR_STORAGE_S3_GET_STORAGE_INFO, e);
    } finally {
      stats.setLabel(null);
      runnable.run();
    }
  }

  /**
   * Releases the client's connection pool; no other method works after this.
   */
  @Override
  public void close() {
    LOG.debug("AmazonS3Client.shutdown");
    client.shutdown();
  }
}
