/*
 * Wraps the B2 storage HTTP API for bucket and file operations: creating, deleting and listing
 * buckets, uploading, downloading and deleting files, and listing pages of file names or versions.
 * Every JSON call goes through callApi, which gets an account authorization from authorize and
 * retries once with a fresh authorization after a 401. That authorization is cached and shared by
 * all threads. Bucket names are resolved to ids by listing, and cached in bucketCache together
 * with a per-bucket pool of upload URLs; uploads take a URL from that pool and give it back only
 * on success. Non-200 replies become RuntimeExceptions whose message starts with the status and
 * error code, and callers match that prefix to treat already-deleted items as done.
 */
package com.ixtetra.qbackup.b2;

import com.ixtetra.qbackup.ErrorCodes.ErrorCode;
import com.ixtetra.qbackup.UncheckedIo;
import com.ixtetra.qbackup.RetryableException;
import com.ixtetra.qbackup.buffer.ByteBufferUtils;
import com.ixtetra.qbackup.io.StreamUtils;
import com.ixtetra.qbackup.storage.b2.AuthorizeAccountResponse;
import com.ixtetra.qbackup.storage.b2.Bucket;
import com.ixtetra.qbackup.storage.b2.CreateBucketRequest;
import com.ixtetra.qbackup.storage.b2.DeleteBucketRequest;
import com.ixtetra.qbackup.storage.b2.DeleteFileVersionRequest;
import com.ixtetra.qbackup.storage.b2.ErrorResponse;
import com.ixtetra.qbackup.storage.b2.FileInfo;
import com.ixtetra.qbackup.storage.b2.FileMarker;
import com.ixtetra.qbackup.storage.b2.GetUploadUrlRequest;
import com.ixtetra.qbackup.storage.b2.ListBucketsRequest;
import com.ixtetra.qbackup.storage.b2.ListBucketsResponse;
import com.ixtetra.qbackup.storage.b2.ListFileNamesRequest;
import com.ixtetra.qbackup.storage.b2.ListFileNamesResponse;
import com.ixtetra.qbackup.storage.b2.ListFilesRequest;
import com.ixtetra.qbackup.storage.b2.ListFilesResult;
import com.ixtetra.qbackup.storage.b2.UploadUrl;
import com.ixtetra.qbackup.util.JsonMapper;
import com.ixtetra.qbackup.util.Sha1Hex;
import com.ixtetra.qbackup.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class B2Storage implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(B2Storage.class);

    private final String accountId;
    /**
     * Basic credential built once in the constructor; it is sent only on the authorize-account
     * request, and every later call uses the token that request returns.
     */
    private final String authHeader;
    private final RetryingHttpClient httpClient;
    /**
     * Bounds the extra upload attempts in uploadFile; these are on top of whatever retrying
     * RetryingHttpClient does per request.
     */
    private final int maxRetries;
    /**
     * Last authorize-account result, shared by all callers; it is read and replaced only inside
     * the synchronized authorize, and is null before the first call or after a 401 invalidates it.
     */
    private AuthorizeAccountResponse authorization;
    /**
     * Maps bucket name to id and upload-URL pool; guarded by synchronizing on the map itself,
     * filled lazily or by createBucket, and emptied per name by deleteBucket.
     */
    private Map<String, BucketHandle> bucketCache = new HashMap<>();

    private enum ApiMethod {

        LIST_BACKETS("list_buckets"),
        CREATE_BACKET("create_bucket"),
        DELETE_BUCKET("delete_bucket"),

        LIST_FILE_NAMES("list_file_names"),
        LIST_FILE_VERSIONS("list_file_versions"),
        DELETE_FILE_VERSION("delete_file_version"),

        GET_UPLOAD_URL("get_upload_url");

        private final String path;

        private ApiMethod(String name) {
            // The enum name's text is appended to a fixed prefix, e.g. "list_file_names" gives
            // "b2api/v1/b2_list_file_names", which callApi joins to the account's api URL with a
            // slash.
            path = "b2api/v1/b2_" + name;
        }

    }

    public B2Storage(String accountId, String keyId, String applicationKey, String downloadUrl, int maxRetries) {
        this.accountId = accountId;
        this.authHeader = basicAuth(accountId, keyId, applicationKey);
        this.httpClient = new RetryingHttpClient(maxRetries);
        this.maxRetries = maxRetries;
    }

    private static String basicAuth(String accountId, String keyId, String applicationKey) {
        // An empty keyId falls back to the account id as user name; e.g. user "acct" and key "k"
        // give "Basic " plus base64 of "acct:k", using the platform default charset for the bytes.
        String userName = StringUtils.isEmpty(keyId) ? accountId : keyId;
        String payload = userName + ":" + applicationKey;
        return "Basic " + Base64.getEncoder().encodeToString(payload.getBytes());
    }

    /*
     * Buckets.
     */

    public boolean bucketExists(String bucketName) {
        // Lists every bucket remotely on each call; the cache is neither read nor filled here.
        return findBucket(bucketName) != null;
    }

    public void createBucket(String bucketName) {
        synchronized (bucketCache) {
            // The new bucket is private, and its returned id seeds the cache so later uploads skip
            // the lookup.
            Bucket bucket = callApi(ApiMethod.CREATE_BACKET, new CreateBucketRequest(accountId, bucketName, "allPrivate"), Bucket.class);
            bucketCache.put(bucketName, new BucketHandle(bucket.getBucketId(), new UploadUrlPool(bucket.getBucketId())));
        }
    }

    public void deleteBucket(String bucketName) {
        synchronized (bucketCache) {
            // getOrFetchBucket locks the same map again; Java monitors are reentrant, so the
            // nesting does not block.
            BucketHandle bucket = getOrFetchBucket(bucketName);
            if (bucket == null) throw new RuntimeException(ErrorCode.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());
            try {
                callApi(ApiMethod.DELETE_BUCKET, new DeleteBucketRequest(accountId, bucket.getBucketId()), null);
            } catch (Throwable ex) {
                String msg = ex.getMessage();
                // buildError formats messages as "status code: message", so this prefix means the
                // bucket is already gone; that case is logged and the cache entry still removed,
                // while any other failure rethrows and leaves the entry in place.
                if (msg != null && msg.startsWith("400 bad_bucket_id")) {
                    log.debug("400 bad_bucket_id");
                } else {
                    throw ex;
                }
            }
            bucketCache.remove(bucketName);
        }
    }

    /**
     * On a cache miss, lists buckets remotely and caches a handle with an empty upload pool; an
     * unknown name returns null and caches nothing, so the next call lists again.
     */
    private BucketHandle getOrFetchBucket(String bucketName) {
        synchronized (bucketCache) {
            BucketHandle bucket = bucketCache.get(bucketName);
            if (bucket == null) {
                Bucket b2Bucket = findBucket(bucketName);
                if (b2Bucket == null) return null;
                String bucketId = b2Bucket.getBucketId();
                bucket = new BucketHandle(bucketId, new UploadUrlPool(bucketId));
                bucketCache.put(bucketName, bucket);
            }
            return bucket;
        }
    }

    public List<String> listBucketNames() {
        return listBuckets().stream()
                .map(Bucket::getBucketName)
                .collect(Collectors.toList());
    }

    public Bucket findBucket(String bucketName) {
        // Linear scan of the full list; the first exact name match wins, or null if none matches.
        return listBuckets().stream()
                .filter(b -> bucketName.equals(b.getBucketName()))
                .findFirst()
                .orElse(null);
    }

    private List<Bucket> listBuckets() {
        ListBucketsResponse response = callApi(ApiMethod.LIST_BACKETS, new ListBucketsRequest(accountId), ListBucketsResponse.class);
        return response.getBuckets();
    }

    /*
     * Files.
     */

    public boolean fileExists(String bucketName, String blobKey) {
        // The bucket check runs first, so an unknown bucket gives false rather than the not-found
        // exception listFilesPage would throw.
        return getOrFetchBucket(bucketName) != null && findFileVersion(bucketName, blobKey) != null;
    }

    /**
     * Makes at most two attempts: the first with the cached authorization, the second only after a
     * 401 and with a forced re-authorization; any other non-200 status stops at once and the
     * parsed error is thrown.
     */
    public void downloadFile(String bucketName, String key, ByteBuffer buf) {
        RuntimeException lastEx = new RuntimeException();
        AuthorizeAccountResponse authorization = null;
        for (int tryCounter = 0; tryCounter < 2; tryCounter++) {
            // Passing the authorization used on the last try lets authorize tell whether another
            // thread has already refreshed it.
            authorization = authorize(authorization, tryCounter > 0);
            String downloadUrl = authorization.getDownloadUrl();
            if (!downloadUrl.endsWith("/")) downloadUrl += "/";
            String path = "file/" + bucketName + "/" + key;
            // Example: bucket "bk" and key "dir/a b" give the suffix "file/bk/dir/a%20b", appended
            // after the slash ensured above.
            String url = downloadUrl + urlEncodePath(path);
            HttpGet req = new HttpGet(url);
            req.setHeader("Authorization", authorization.getAuthorizationToken());
            try (CloseableHttpResponse resp = httpClient.executeWithRetry(req)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    try (InputStream is = resp.getEntity().getContent()) {
                        // The body is read into buf; the stream is closed before returning so the
                        // connection is released.
                        StreamUtils.readFully(is, buf);
                    }
                    return;
                } else {
                    lastEx = toError(resp);
                    log.debug("{}", lastEx.getMessage());
                    if (statusCode != 401) {
                        break;
                    }
                }
            } catch (IOException ex) {
                throw UncheckedIo.wrap(ex);
            }
        }
        throw lastEx;
    }

    public void uploadFile(ByteBuffer bb, String bucketName, String key) {
        BucketHandle bucket = getOrFetchBucket(bucketName);
        if (bucket == null) throw new RuntimeException(ErrorCode.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());
        UploadUrlPool uploadUrls = bucket.getUploadUrls();

        String urlEncodedKey = urlEncodePath(key);
        // Hashed once before the loop; sha1Of leaves the buffer position unchanged, so the entity
        // built next covers the same bytes that were hashed.
        String sha1Hex = sha1Of(bb);
        ByteBufferEntity body = new ByteBufferEntity(bb, ContentType.APPLICATION_OCTET_STREAM);
        RuntimeException lastEx = new RuntimeException();

        // Example: maxRetries 3 allows up to 4 posts, each taking a URL from the pool.
        for (int tryCounter = 0; tryCounter < 1 + maxRetries; tryCounter++) {
            UploadUrl uploadUrl = uploadUrls.takeUploadUrl();
            HttpPost req = new HttpPost(uploadUrl.getUploadUrl());
            req.setHeader("Authorization", uploadUrl.getAuthorizationToken());
            req.setHeader("X-Bz-File-Name", urlEncodedKey);
            req.setHeader("X-Bz-Content-Sha1", sha1Hex);
            req.setEntity(body);
            log.debug("{}", req);
            CloseableHttpResponse resp;
            try {
                // Plain execute rather than executeWithRetry: retries happen in this loop, so a
                // failing upload URL is dropped and a different or freshly fetched one is used on
                // the next attempt.
                resp = httpClient.execute(req);
            } catch (IOException ex) {
                // The URL is not returned to the pool after an I/O failure, so it is discarded.
                lastEx = new RetryableException(ex);
                log.debug("{}", lastEx.getMessage());
                continue;
            }
            try {
                int statusCode = resp.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Only a URL that just succeeded goes back to the pool; URLs from failed
                    // attempts are never reused.
                    uploadUrls.returnUploadUrl(uploadUrl);
                    return;
                } else {
                    lastEx = toError(resp);
                    log.debug("{}", lastEx.getMessage());
                    // 429 waits as the response's Retry-After asks, then tries again; 401, 408 and
                    // any 5xx try again at once with another URL; any other status, e.g. 400,
                    // stops and is thrown.
                    if (statusCode == 429) {
                        RetryingHttpClient.waitRetryAfter(resp);
                    } else if (statusCode != 401 && statusCode != 408 && !(500 <= statusCode && statusCode <= 599)) {
                        break;
                    }
                }
            } finally {
                try {
                    // Closing in finally releases the connection on every path, including the
                    // success return.
                    resp.close();
                } catch (IOException ex) {
                    throw UncheckedIo.wrap(ex);
                }
            }
        }

        // If every attempt hit an I/O error, this is the last RetryableException.
        throw lastEx;
    }

    public static String urlEncodePath(String path) {
        try {
            // URLEncoder does form encoding, so slashes are put back to keep path separators and
            // "+" (an encoded space) becomes "%20"; e.g. "a b/c+d" becomes "a+b%2Fc%2Bd" and then
            // "a%20b/c%2Bd".
            return URLEncoder.encode(path, "UTF-8")
                    .replace("%2F", "/")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw UncheckedIo.wrap(ex);
        }
    }

    private static String sha1Of(ByteBuffer bb) {
        // mark and reset bracket the read, so the position is restored to where it was before,
        // whatever toBytes consumes.
        bb.mark();
        String sha1Hex = Sha1Hex.of(ByteBufferUtils.toBytes(bb));
        bb.reset();
        return sha1Hex;
    }

    private class BucketHandle {

        private final String bucketId;
        private final UploadUrlPool uploadUrls;

        public BucketHandle(String bucketId, UploadUrlPool uploadUrls) {
            this.bucketId = bucketId;
            this.uploadUrls = uploadUrls;
        }

        public String getBucketId() {
            return bucketId;
        }

        public UploadUrlPool getUploadUrls() {
            return uploadUrls;
        }

    }

    /**
     * Per-bucket queue of idle upload URLs; pollFirst removes an entry, so concurrent uploads
     * never share one, and an empty queue makes the caller fetch a new URL through the enclosing
     * callApi.
     */
    private class UploadUrlPool {

        private final String bucketId;
        private final Deque<UploadUrl> idleUrls = new ConcurrentLinkedDeque<>();

        public UploadUrlPool(String bucketId) {
            this.bucketId = bucketId;
        }

        private UploadUrl fetchUploadUrl() {
            return callApi(ApiMethod.GET_UPLOAD_URL, new GetUploadUrlRequest(bucketId), UploadUrl.class);
        }

        public UploadUrl takeUploadUrl() {
            UploadUrl poolUrl = idleUrls.pollFirst();
            if (poolUrl == null) {
                poolUrl = fetchUploadUrl();
            }
            return poolUrl;
        }

        public void returnUploadUrl(UploadUrl uploadUrl) {
            // Adding at the tail while taking from the head rotates the idle URLs in first-in,
            // first-out order.
            idleUrls.offerLast(uploadUrl);
        }

    }

    public void deleteFile(String bucketName, String blobKey) {
        // Only the single version found by findFileVersion is deleted; a key with no match is a
        // no-op.
        FileInfo version = findFileVersion(bucketName, blobKey);
        if (version != null) {
            deleteFileVersion(bucketName, version);
        }
    }

    public void deleteFileVersion(String bucketName, FileInfo fileVersion) {
        try {
            callApi(ApiMethod.DELETE_FILE_VERSION, new DeleteFileVersionRequest(fileVersion.getFileName(), fileVersion.getFileId()), null);
        } catch (Throwable ex) {
            String msg = ex.getMessage();
            // Same prefix match as in deleteBucket: a version that is already gone counts as
            // deleted.
            if (msg != null && msg.startsWith("400 file_not_present")) {
                log.debug("400 file_not_present");
            } else {
                throw ex;
            }
        }
    }

    private FileInfo findFileVersion(String bucketName, String blobKey) {
        // Starts the listing at blobKey itself; names come back from that point on, so the key is
        // present only if it heads the page. E.g. key "b" with files "a" and "c": the first entry
        // is "c", which does not match, so the result is null.
        ListFilesResult page = listFiles(new ListFilesRequest()
                .withBucketName(bucketName)
                .withListObjectsMarker(new FileMarker(blobKey, null))
        );
        List<FileInfo> files = page.getB2Objects();
        if (!files.isEmpty()) {
            FileInfo first = files.get(0);
            if (first.getFileName().equals(blobKey)) {
                return first;
            }
        }
        return null;
    }

    /*
     * Listing.
     */

    public ListFilesResult listFiles(ListFilesRequest request) {
        return listFilesPage(request, false);
    }

    public ListFilesResult listFileVersions(ListFilesRequest request) {
        return listFilesPage(request, true);
    }

    private ListFilesResult listFilesPage(ListFilesRequest request, boolean versions) {
        BucketHandle bucket = getOrFetchBucket(request.getBucketName());
        if (bucket == null) throw new RuntimeException(ErrorCode.ERROR_STORAGE_BUCKET_NOT_FOUND.toString());

        // The page size is capped at 1000: a null request gives 1000, 5000 gives 1000 and 10 gives
        // 10.
        int remainingMaxKeys = request.getMaxFileCount() == null ? 1_000 : Math.min(1_000, request.getMaxFileCount());

        ListFileNamesRequest listFileNamesRequest = new ListFileNamesRequest();
        listFileNamesRequest.setBucketId(bucket.getBucketId());
        // The marker's name and id set the start position, so the request must carry a non-null
        // marker.
        listFileNamesRequest.setStartFileName(request.getListObjectsMarker().getFileName());
        listFileNamesRequest.setStartFileId(request.getListObjectsMarker().getFileId());
        listFileNamesRequest.setMaxFileCount(remainingMaxKeys);
        listFileNamesRequest.setPrefix(request.getPrefix());

        ListFileNamesResponse listFileNamesResponse = callApi(
                versions ? ApiMethod.LIST_FILE_VERSIONS : ApiMethod.LIST_FILE_NAMES,
                listFileNamesRequest,
                ListFileNamesResponse.class
        );

        // Prefix and delimiter filtering happens here, after the call, so a page can hold fewer
        // entries than requested, even none, while still being marked truncated.
        Function<String, Boolean> fileNameFilter = FileNameFilter.of(request.getPrefix(), request.getDelimiter());
        List<FileInfo> files = listFileNamesResponse.getFiles().stream()
                .filter(f -> fileNameFilter.apply(f.getFileName()))
                .collect(Collectors.toList());
        boolean anyFound = !listFileNamesResponse.getFiles().isEmpty();
        // Truncation depends on the unfiltered response: the page counts as truncated only when
        // the server returned files and a next name; the next marker is built even when both of
        // its fields are null.
        boolean truncated = anyFound && listFileNamesResponse.getNextFileName() != null;
        FileMarker nextMarker = new FileMarker(listFileNamesResponse.getNextFileName(), listFileNamesResponse.getNextFileId());

        return new ListFilesResult(files, truncated, nextMarker);
    }

    /*
     * API.
     */

    private <T> T callApi(ApiMethod apiMethod, Object body, Class<T> responseClass) {
        RuntimeException lastEx = new RuntimeException();
        AuthorizeAccountResponse authorization = null;
        for (int tryCounter = 0; tryCounter < 2; tryCounter++) {
            authorization = authorize(authorization, tryCounter > 0);
            HttpPost req = new HttpPost(authorization.getApiUrl() + "/" + apiMethod.path);
            req.setHeader("Authorization", authorization.getAuthorizationToken());
            req.setEntity(new ByteArrayEntity(JsonMapper.toJson(body, false, false), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse resp = httpClient.executeWithRetry(req)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    if (responseClass != null) {
                        return JsonMapper.fromJson(resp.getEntity().getContent(), responseClass);
                    } else {
                        return null;
                    }
                } else {
                    lastEx = toError(resp);
                    log.debug("{}", lastEx.getMessage());
                    if (statusCode != 401) {
                        break;
                    }
                }
            } catch (IOException ex) {
                throw UncheckedIo.wrap(ex);
            }
        }
        throw lastEx;
    }

    /**
     * Synchronized on this instance, not on bucketCache. When several threads hit a 401 with the
     * same token, only the first one's reauthorize clears it, because the stored value still
     * equals its previousCached; the others get the new token. A failed authorization is thrown at
     * once without a retry.
     */
    private synchronized AuthorizeAccountResponse authorize(AuthorizeAccountResponse previousCached, boolean reauthorize) {
        if (reauthorize && Objects.equals(authorization, previousCached)) {
            authorization = null;
        }
        if (authorization == null) {
            HttpGet req = new HttpGet("https://api.backblazeb2.com/b2api/v1/b2_authorize_account");
            req.setHeader("Authorization", authHeader);
            try (CloseableHttpResponse resp = httpClient.executeWithRetry(req)) {
                if (resp.getStatusLine().getStatusCode() == 200) {
                    authorization = JsonMapper.fromJson(resp.getEntity().getContent(), AuthorizeAccountResponse.class);
                    return authorization;
                } else {
                    throw toError(resp);
                }
            } catch (IOException ex) {
                throw UncheckedIo.wrap(ex);
            }
        } else {
            return authorization;
        }
    }

    /*
     * Error handling.
     */

    private static RuntimeException toError(CloseableHttpResponse resp) {
        ErrorResponse errorResponse = null;
        try {
            errorResponse = JsonMapper.fromJson(resp.getEntity().getContent(), ErrorResponse.class);
        } catch (Throwable ex) {
            log.debug(ex.getMessage());
        }
        return buildError(resp, errorResponse);
    }

    private static RuntimeException buildError(CloseableHttpResponse resp, ErrorResponse errorResponse) {
        String errorMsg;
        if (errorResponse != null) {
            // Gives messages like "400 file_not_present: ..."; the delete methods match on this
            // leading status and code.
            errorMsg = String.format("%d %s: %s", errorResponse.getStatus(), errorResponse.getCode(), errorResponse.getMessage());
        } else {
            StatusLine statusLine = resp.getStatusLine();
            errorMsg = String.format("%d %s", statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        return new RuntimeException(errorMsg);
    }

    @Override
    public void close() {
        // Closing failures are logged and swallowed, so close never throws.
        try {
            httpClient.close();
        } catch (Throwable t) {
            log.error("", t);
        }
    }

}
