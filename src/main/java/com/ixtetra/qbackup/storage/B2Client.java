/*
 * Talks to the B2 storage HTTP API to manage buckets and to list, download, upload and delete
 * files. JSON calls go through callApi, which takes an account authorization from authorize
 * (cached, and refreshed once after a 401) and posts to the authorized API URL; downloads follow
 * the same two-try pattern against the download URL. Bucket names map to handles that hold the
 * bucket id and a per-bucket pool of upload URLs; the handles are cached in the buckets map and
 * filled lazily by looking each bucket up by name. Uploads borrow a pooled URL, post the buffer
 * with its SHA-1 hex, and return the URL only on success. Error responses become RuntimeExceptions
 * whose messages start with the status and error code, which the delete methods match to ignore
 * targets that are already gone.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.WrappedException;
import com.ixtetra.qbackup.config.dto.AccountAuthorization;
import com.ixtetra.qbackup.config.dto.AccountIdHolder;
import com.ixtetra.qbackup.config.dto.Bucket;
import com.ixtetra.qbackup.config.dto.CreateBucketRequest;
import com.ixtetra.qbackup.config.dto.DeleteBucketRequest;
import com.ixtetra.qbackup.config.dto.DeleteFileVersionRequest;
import com.ixtetra.qbackup.config.dto.ErrorResponse;
import com.ixtetra.qbackup.config.dto.FileInfo;
import com.ixtetra.qbackup.config.dto.FileMarker;
import com.ixtetra.qbackup.config.dto.GetUploadUrlRequest;
import com.ixtetra.qbackup.config.dto.ListBucketsRequest;
import com.ixtetra.qbackup.config.dto.ListBucketsResponse;
import com.ixtetra.qbackup.config.dto.ListFilesPage;
import com.ixtetra.qbackup.config.dto.ListFilesQuery;
import com.ixtetra.qbackup.config.dto.ListFilesRequest;
import com.ixtetra.qbackup.config.dto.ListFilesResponse;
import com.ixtetra.qbackup.config.dto.UploadUrlResponse;
import com.ixtetra.qbackup.crypto.Sha1;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.util.HexCodec;
import com.ixtetra.qbackup.util.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for the Backblaze B2 Cloud Storage.
 */
class B2Client implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(B2Client.class);

    /**
     * Basic credentials header, sent only to the authorize URL; every other request carries a
     * token from the authorization.
     */
    private final String authHeader;
    private final RetryingHttpClient httpClient;
    /**
     * Bounds the upload loop to threads + 5 attempts.
     */
    private final int threads;
    /**
     * Maps bucket names to cached handles and is also the lock used by createBucket, deleteBucket
     * and getBucketHandle.
     */
    private Map<String, BucketHandle> buckets = new HashMap<>();

    /**
     * Makes no network call; authorization is fetched lazily by the first request that needs it.
     */
    public B2Client(String accountId, String applicationKey, int threads) {
        authHeader = basicAuth(accountId, applicationKey);
        httpClient = new RetryingHttpClient(threads);
        this.threads = threads;
    }

    /**
     * Keeps a bucket id together with its upload URL pool, so uploads to one bucket share URLs
     * while the handle stays cached.
     */
    private class BucketHandle {
        public BucketHandle(String bucketId, UploadUrlPool uploadUrlPool) {
            this.bucketId = bucketId;
            this.uploadUrlPool = uploadUrlPool;
        }

        public String getBucketId() {
            return bucketId;
        }

        public UploadUrlPool getUploadUrlPool() {
            return uploadUrlPool;
        }

        private final String bucketId;
        private final UploadUrlPool uploadUrlPool;
    }

    public void createBucket(String bucketName) {
        synchronized (buckets) {
            // The null account id is filled in by callApi when the request is an AccountIdHolder.
            String bucketId = callApi(Endpoint.CREATE_BACKET,
                new CreateBucketRequest(null, bucketName, "allPrivate"),
                Bucket.class).getBucketId();
            // Replaces any cached handle for this name, starting with an empty upload URL pool.
            buckets.put(bucketName, new BucketHandle(bucketId,
                    new UploadUrlPool(bucketId)));
        }
    }

    public void deleteBucket(String bucketName) {
        synchronized (buckets) {
            // May call list_buckets when the name is not cached; null means the server has no
            // bucket with that name.
            BucketHandle handle = getBucketHandle(bucketName);
            if (handle == null) {
                throw new RuntimeException(ErrorCode.ErrorMessage.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());
            }
            try {
                callApi(Endpoint.DELETE_BUCKET,
                        new DeleteBucketRequest(null, handle.getBucketId()),
                        null);
            } catch (Throwable exception) {
                String message = exception.getMessage();
                // buildError formats JSON errors as "400 bad_bucket_id: ...", so this prefix means
                // the bucket is already gone; that case is treated as success and the cache entry
                // is still removed.
                if (message != null && message.startsWith("400 bad_bucket_id")) {
                    logger.debug("400 bad_bucket_id");
                } else {
                    throw exception;
                }
            }

            buckets.remove(bucketName);
        }
    }

    /**
     * Only found buckets are cached, so every lookup of a missing name repeats the list_buckets
     * call.
     */
    private BucketHandle getBucketHandle(String bucketName) {
        synchronized (buckets) {
            BucketHandle handle = buckets.get(bucketName);
            if (handle == null) {
                Bucket bucket = findBucket(bucketName);
                if (bucket == null) {
                    return null;
                }
                String bucketId = bucket.getBucketId();

                handle = new BucketHandle(bucketId, new UploadUrlPool(bucketId));
                buckets.put(bucketName, handle);
            }
            return handle;
        }
    }

    /**
     * A null name lists every bucket of the account.
     */
    public List<String> listBucketNames() {
        return listBuckets(null).stream()
            .map(Bucket::getBucketName)
            .collect(Collectors.toList());
    }

    public boolean hasBucket(String bucketName) {
        return findBucket(bucketName) != null;
    }

    /**
     * Always asks the server, unlike getBucketHandle; the name is compared again client-side, and
     * the result is null when nothing matches.
     */
    public Bucket findBucket(String bucketName) {
        return listBuckets(bucketName).stream()
                .filter(bucket -> bucketName.equals(bucket.getBucketName()))
                .findFirst()
                .orElse(null);
    }

    private List<Bucket> listBuckets(String bucketName) {
        return callApi(Endpoint.LIST_BACKETS,
            new ListBucketsRequest(null, bucketName),
            ListBucketsResponse.class).getBuckets();
    }

    /**
     * The handle check turns a missing bucket into false, because findFileVersion goes through
     * listFiles, which throws for an unknown bucket.
     */
    public boolean hasFile(String bucketName, String fileName) {
        BucketHandle handle = getBucketHandle(bucketName);
        if (handle == null) {
            return false;
        }
        return findFileVersion(bucketName, fileName) != null;
    }

    public void downloadFile(String bucketName, String fileName, ByteBuffer buffer) {
        // The path "file/<bucket>/<name>" is URL-encoded with slashes kept and then appended to
        // the download URL.
        final String encodedFileName = urlEncode("file/" + bucketName + "/" + fileName);

        RuntimeException lastException = new RuntimeException();
        AccountAuthorization authorization = null;
        for (int i = 0; i < 2; i++) { // Two tries: the first with a cached authorization and just in case, with a new one
            // The first pass uses the cached authorization; the second passes the one just used
            // with force set, so authorize discards it only if no other thread has already
            // replaced it.
            authorization = authorize(authorization, i > 0);
            String baseUrl = authorization.getDownloadUrl();
            // Makes sure exactly one slash separates the base URL from the file path.
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            final String url = baseUrl + encodedFileName;
            final HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, authorization.getAuthorizationToken());
            try (CloseableHttpResponse response = httpClient.executeWithRetry(httpGet)) {
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    try (InputStream stream = response.getEntity().getContent()) {
                        StreamCopier.copy(stream, buffer);
                    }
                    return;
                }
                // Only a 200 response returns normally. Any other status becomes lastException,
                // and only a 401 goes on to a second try; two 401s in a row throw the second
                // error.
                lastException = parseError(response);
                logger.debug("{}", lastException.getMessage());
                if (statusCode != 401) {
                    // Only one retry with the new authorization
                    break;
                }
            } catch (IOException exception) {
                // IOExceptions are not retried here beyond whatever executeWithRetry does.
                throw Errors.classify(exception);
            }
        }
        throw lastException;
    }

    public void uploadFile(ByteBuffer buffer, String bucketName, String fileName) {
        BucketHandle handle = getBucketHandle(bucketName);
        if (handle == null) {
            throw new RuntimeException(ErrorCode.ErrorMessage.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());
        }
        UploadUrlPool pool = handle.getUploadUrlPool();

        final String encodedFileName = urlEncode(fileName);
        // Computed before any attempt; sha1Hex restores the buffer position, so the entity still
        // sees every byte that is to be hashed and sent.
        final String contentSha1Hex = sha1Hex(buffer);
        final ByteBufferHttpEntity entity = new ByteBufferHttpEntity(buffer, ContentType.APPLICATION_OCTET_STREAM);

        // A few more attempts than the thread count
        RuntimeException exception = new RuntimeException();
        // Each attempt acquires its own upload URL, because a failed URL is forgotten rather than
        // reused. With threads = 3 this gives up to 8 attempts.
        for (int i = 0; i < threads + 5; i++) {
            // Returns either a URL handed back by an earlier successful upload or a new one
            // fetched from get_upload_url.
            final UploadUrlResponse uploadUrlResponse = pool.acquireUploadUrl();
            final HttpPost httpPost = new HttpPost(uploadUrlResponse.getUploadUrl());
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, uploadUrlResponse.getAuthorizationToken());
            httpPost.setHeader("X-Bz-File-Name", encodedFileName);
            httpPost.setHeader("X-Bz-Content-Sha1", contentSha1Hex);
            httpPost.setEntity(entity);
            // Read by the outer finally: on every path except a 200 the URL is forgotten instead
            // of pooled.
            boolean urlSuccess = false;
            try {
                CloseableHttpResponse response;
                try {
                    logger.debug("{}", httpPost);
                    // Uses plain execute rather than executeWithRetry, so retries happen in this
                    // loop, each with a fresh upload URL.
                    response = httpClient.execute(httpPost);
                } catch (IOException ioException) {
                    // The response was never assigned, so the inner finally is skipped; continue
                    // still runs the outer finally, which forgets the URL.
                    exception = new WrappedException(ioException);
                    logger.debug("{}", exception.getMessage());
                    continue;
                }
                try {
                    final int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        // The inner finally closes the response before the method returns, and the
                        // outer finally then sees urlSuccess true and keeps the URL.
                        pool.returnUploadUrl(uploadUrlResponse);
                        urlSuccess = true;
                        return;
                    }
                    exception = parseError(response);
                    logger.debug("{}", exception.getMessage());
                    // After waiting as the Retry-After header asks, the next attempt uses another
                    // URL, because this one is forgotten.
                    if (statusCode == 429) {
                        RetryingHttpClient.sleepRetryAfter(response);
                        continue;
                    }
                    // 401 (expired upload token), 408 and any 5xx are retried; every other status
                    // breaks out and is thrown.
                    if (statusCode == 401 || statusCode == 408 || (500 <= statusCode && statusCode <= 599)) {
                        continue;
                    }
                    break;
                } finally {
                    try {
                        response.close();
                    } catch (IOException closeException) {
                        throw Errors.classify(closeException);
                    }
                }
            } finally {
                if (!urlSuccess) {
                    pool.forgetUploadUrl(uploadUrlResponse);
                }
            }
        }
        // Carries the last recorded error, either after all attempts are used up or after a status
        // that is not retried.
        throw exception;
    }

    /**
     * Example: "dir/a b+c.txt" becomes "dir%2Fa+b%2Bc.txt" from URLEncoder, then
     * "dir/a+b%2Bc.txt", then "dir/a%20b%2Bc.txt". A literal plus is already %2B, so only blanks
     * turn into %20.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8")
                // Keep the slashes unencoded
                .replace("%2F", "/")
                // Encode a blank as %20 instead of '+'
                .replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Will not happen: UTF-8 encoding must be supported
            throw Errors.classify(e);
        }
    }

    /**
     * mark and reset put the position back where it was before hashing; this replaces any mark the
     * caller had set on the buffer.
     */
    private static String sha1Hex(ByteBuffer buffer) {
        buffer.mark();
        String value = HexCodec.toHexString(Sha1.sha1(buffer));
        buffer.reset();
        return value;
    }

    /**
     * Deletes only the single version that findFileVersion returns; nothing happens when the name
     * is not found.
     */
    public void deleteFile(String bucketName, String fileName) {
        FileInfo fileVersion = findFileVersion(bucketName, fileName);
        if (fileVersion != null) {
            deleteFileVersion(fileVersion);
        }
    }

    public void deleteFileVersion(FileInfo fileVersion) {
        try {
            callApi(Endpoint.DELETE_FILE_VERSION,
                    new DeleteFileVersionRequest(fileVersion.getFileName(), fileVersion.getFileId()),
                    null);
        } catch (Throwable exception) {
            String message = exception.getMessage();
            // Treats a version that is already gone as deleted, matching the "400
            // file_not_present: ..." format built by buildError.
            if (message != null && message.startsWith("400 file_not_present")) {
                logger.debug("400 file_not_present");
            } else {
                throw exception;
            }
        }
    }

    /**
     * Returns the first listed file starting at the given name if its name matches, otherwise null.
     */
    private FileInfo findFileVersion(String bucketName, String fileName) {
        // Listing starts at fileName, so if the first entry has a different name, no file with
        // that exact name exists.
        List<FileInfo> b2Objects = listFiles(
            new ListFilesRequest()
                .withBucketName(bucketName)
                .withListObjectsMarker(new FileMarker(fileName, null)))
                .getB2Objects();
        if (b2Objects.isEmpty()) {
            return null;
        }
        FileInfo result = b2Objects.get(0);
        return result.getFileName().equals(fileName) ? result : null;
    }

    /**
     * Only list current version of the files
     */
    public ListFilesPage listFiles(ListFilesRequest request) {
        return listFilesPage(request, false);
    }

    /**
     * Same as listFiles, but queries list_file_versions, so each stored version is returned as its
     * own entry.
     */
    public ListFilesPage listFileVersions(ListFilesRequest request) {
        return listFilesPage(request, true);
    }

    private ListFilesPage listFilesPage(ListFilesRequest request, boolean listVersions) {
        // Throws, rather than returning an empty page, when the bucket is unknown.
        BucketHandle handle = getBucketHandle(request.getBucketName());
        if (handle == null) {
            throw new RuntimeException(ErrorCode.ErrorMessage.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());
        }
        // Caps the page size per call: null gives 1000, 5000 gives 1000, and 20 stays 20.
        int maxFileCount = request.getMaxFileCount() == null
            ? 1000
            : Integer.min(1000, request.getMaxFileCount());

        ListFilesQuery query = new ListFilesQuery();
        query.setBucketId(handle.getBucketId());
        // The request must carry a marker, since it is dereferenced without a null check; a marker
        // with a null name starts from the beginning.
        query.setStartFileName(request.getListObjectsMarker().getFileName());
        query.setStartFileId(request.getListObjectsMarker().getFileId());
        query.setMaxFileCount(maxFileCount);
        query.setPrefix(request.getPrefix());

        ListFilesResponse response = callApi(
                listVersions ? Endpoint.LIST_FILE_VERSIONS : Endpoint.LIST_FILE_NAMES,
                query,
                ListFilesResponse.class);
        // Filtering happens client-side after the server responds, so a page can hold fewer than
        // maxFileCount entries even though more follow.
        Function<String, Boolean> prefixAwareFilter = UrlUtil.prefixAwareFilter(
                request.getPrefix(), request.getDelimiter());
        List<FileInfo> files = response.getFiles().stream()
                .filter(file -> prefixAwareFilter.apply(file.getFileName()))
                .collect(Collectors.toList());
        // A page counts as truncated only if the server returned entries and a next name. The
        // marker keeps both name and id, so a version listing resumes at the exact version.
        boolean truncated = !response.getFiles().isEmpty() && response.getNextFileName() != null;
        return new ListFilesPage(files,
                truncated,
                new FileMarker(response.getNextFileName(), response.getNextFileId()));
    }

    /**
     * A null responseClass means the body is ignored and null is returned on success.
     */
    private <T> T callApi(Endpoint endpoint,
                          Object requestDto,
                          Class<T> responseClass) {
        RuntimeException exception = new RuntimeException();
        AccountAuthorization authorization = null;
        for (int i = 0; i < 2; i++) { // Two tries: the first with a cached authorization and just in case - with a new one
            authorization = authorize(authorization, i > 0);
            // The account id is set again on each try because the new authorization supplies it.
            if (requestDto instanceof AccountIdHolder) {
                ((AccountIdHolder) requestDto).setAccountId(authorization.getAccountId());
            }
            final HttpPost httpPost = new HttpPost(authorization.getApiUrl() + "/" + endpoint.path);
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, authorization.getAuthorizationToken());
            // Serialized inside the loop, after the account id is set, so each try sends current
            // values.
            final ByteArrayEntity entity = new ByteArrayEntity(JsonMapper.toJsonBytes(requestDto, false, false),
                    ContentType.APPLICATION_JSON);
            httpPost.setEntity(entity);
            try (CloseableHttpResponse response = httpClient.executeWithRetry(httpPost)) {
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    if (responseClass != null) {
                        return JsonMapper.fromJson(response.getEntity().getContent(), responseClass);
                    }
                    return null;
                }
                exception = parseError(response);
                logger.debug("{}", exception.getMessage());
                // Only a 401 goes on to the second try; any other status falls through to the
                // break and is thrown.
                if (statusCode == 401) {
                    // Only one retry with the new authorization
                    continue;
                }
            } catch (IOException ioException) {
                throw Errors.classify(ioException);
            }
            break;
        }
        throw exception;
    }

    /**
     * Pool of upload URLs of one bucket.
     */
    private class UploadUrlPool {
        public UploadUrlPool(String bucketId) {
            this.bucketId = bucketId;
        }

        public UploadUrlResponse acquireUploadUrl() {
            // Reuse a pooled URL if there is one
            UploadUrlResponse response = urlQueue.pollFirst();
            if (response == null) {
                // Fetches until the server returns a URL the pool does not already hold; a
                // duplicate is discarded, and 1000 duplicates in a row end in an exception.
                for (int i = 0; i < 1000; i++) {
                    UploadUrlResponse value = fetchUploadUrl();
                    // Add to the inUseUrls before returning it
                    if (inUseUrls.add(value.getUploadUrl())) {
                        response = value;
                        break;
                    } else {
                        logger.debug("Upload URL already exists");
                    }
                }
                if (response == null) {
                    throw new RuntimeException("Unable to ge upload URL");
                }
            }
            return response;
        }

        /**
         * The URL stays in inUseUrls, so a later fetch that returns it again is rejected as a
         * duplicate while it sits in the queue.
         */
        public void returnUploadUrl(UploadUrlResponse uploadUrlResponse) {
            urlQueue.offerLast(uploadUrlResponse);
        }

        /**
         * Removes the URL only from the set; callers pass URLs they acquired and have not
         * returned, so the queue never holds a forgotten URL.
         */
        public void forgetUploadUrl(UploadUrlResponse uploadUrlResponse) {
            inUseUrls.remove(uploadUrlResponse.getUploadUrl());
        }

        /**
         * Goes through callApi, so an expired account token is refreshed like any other API call.
         */
        private UploadUrlResponse fetchUploadUrl() {
            return callApi(Endpoint.GET_UPLOAD_URL,
                    new GetUploadUrlRequest(bucketId),
                    UploadUrlResponse.class);
        }

        private final String bucketId;
        /**
         * The concurrent collections let several threads acquire and return URLs without a shared
         * lock.
         */
        private final Deque<UploadUrlResponse> urlQueue = new ConcurrentLinkedDeque<>();
        private final Set<String> inUseUrls = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Synchronized on the client, so only one authorization request runs at a time. Example:
     * threads A and B both fail with token T; A forces a refresh to T2, and B's force is ignored
     * because T no longer equals the cache, so B reuses T2.
     */
    private synchronized AccountAuthorization authorize(AccountAuthorization obsoleteAuthorization, boolean force) {
        if (force && Objects.equals(cachedAuthorization, obsoleteAuthorization)) {
            cachedAuthorization = null;
        }
        if (cachedAuthorization == null) {
            // The qbackup.b2.authorizeUrl system property can override the authorize endpoint.
            final HttpGet httpGet = new HttpGet(System.getProperty("qbackup.b2.authorizeUrl", "https://api.backblazeb2.com/b2api/v1/b2_authorize_account"));
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
            try (CloseableHttpResponse response = httpClient.executeWithRetry(httpGet)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    // A failed authorization is thrown at once, and the cache stays empty for the
                    // next call.
                    throw parseError(response);
                }
                cachedAuthorization = JsonMapper.fromJson(response.getEntity().getContent(), AccountAuthorization.class);
            } catch (IOException exception) {
                throw Errors.classify(exception);
            }
        }
        return cachedAuthorization;
    }

    /**
     * Consumes the body, trying to read a JSON ErrorResponse; any parse failure is only logged,
     * and the message then falls back to the status line.
     */
    private static RuntimeException parseError(CloseableHttpResponse response) {
        ErrorResponse errorResponse = null;
        try {
            errorResponse = JsonMapper.fromJson(response.getEntity().getContent(), ErrorResponse.class);
        } catch (Throwable exception) {
            logger.debug(exception.getMessage());
        }
        return buildError(response, errorResponse);
    }

    private static RuntimeException buildError(CloseableHttpResponse response,
                                               ErrorResponse errorResponse) {
        String message;
        // The JSON form yields "400 bad_bucket_id: <text>", while the fallback yields "503 Service
        // Unavailable"; the prefix checks in the delete methods rely on the first form.
        if (errorResponse != null) {
            message = String.format(
                    "%d %s: %s",
                    errorResponse.getStatus(),
                    errorResponse.getCode(),
                    errorResponse.getMessage());
        } else {
            StatusLine statusLine = response.getStatusLine();
            message = String.format("%d %s",
                    statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        }
        return new RuntimeException(message);
    }

    private static String basicAuth(String accountId, String applicationKey) {
        // getBytes here uses the platform default charset.
        return "Basic " + Base64.getEncoder().encodeToString(
                (accountId + ":" + applicationKey).getBytes());
    }

    /**
     * Each constant maps to "b2api/v1/b2_<name>"; LIST_FILE_NAMES, for example, becomes
     * "b2api/v1/b2_list_file_names", appended after the API URL and a slash.
     */
    private enum Endpoint {
        LIST_BACKETS("list_buckets"),
        CREATE_BACKET("create_bucket"),
        DELETE_BUCKET("delete_bucket"),
        LIST_FILE_NAMES("list_file_names"),
        LIST_FILE_VERSIONS("list_file_versions"),
        DELETE_FILE_VERSION("delete_file_version"),
        GET_UPLOAD_URL("get_upload_url");

        Endpoint(String name) {
            path = "b2api/v1/b2_" + name;
        }

        private final String path;
    }

    @Override
    public void close() {
        // Any failure while closing is logged rather than thrown.
        try {
            httpClient.close();
        } catch (Throwable e) {
            logger.error("", e);
        }
    }

    /**
     * Accessed only inside the synchronized authorize; it stays null until the first request and
     * again after a forced refresh clears it.
     */
    private AccountAuthorization cachedAuthorization;
}
