/*
 * Talks to an S3-style HTTP storage endpoint: listing, checking, creating and deleting buckets,
 * and checking, downloading, uploading, deleting and paging through objects. Each public method
 * builds a URI with UrlUtil, wraps it in an Apache HttpClient request and passes it to execute.
 * execute stamps a GMT Date header and an HMAC-SHA1 Authorization header from the nested
 * RequestSigner, then hands the request to the shared retrying executor. Unaccepted statuses
 * become RuntimeExceptions whose text comes from the XML error body when one parses, and I/O
 * failures go through Errors.classify.
 */
package com.ixtetra.qbackup.storage;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.transform.Unmarshallers;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.crypto.Md5;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.util.Strings;
import com.ixtetra.qbackup.util.XmlStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class S3Client implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(S3Client.class);

    /**
     * The pattern has no zone field, so currentDate appends the literal zone name itself.
     * Locale.US keeps day and month names in English whatever the JVM's default locale is.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static final ZoneId GMT_ZONE = ZoneId.of("GMT");

    /**
     * Stored after UrlUtil.ensureScheme, so every URI built from it by the methods below starts
     * from the same normalized base.
     */
    private final String endpoint;
    private final RequestSigner signer;
    private final RetryingHttpClient executor;

    /**
     * parallelism is passed unchanged to RetryingHttpClient. The signer and executor built here
     * are shared by every request this instance sends.
     */
    public S3Client(String endpoint, AWSCredentials credentials, int parallelism) {
        this.endpoint = UrlUtil.ensureScheme(endpoint);
        this.signer = new RequestSigner(credentials);
        this.executor = new RetryingHttpClient(parallelism);
    }

    /**
     * Sends a GET to the endpoint root and parses the XML body with the AWS SDK bucket-list
     * unmarshaller. Any exception raised while opening or parsing the body, an IOException
     * included, goes through Errors.unwrap. Only a failure of the request itself, or of closing
     * the response, reaches Errors.classify.
     */
    public List<Bucket> listBuckets() {
        URI uri = UrlUtil.buildUri(endpoint);
        HttpGet request = new HttpGet(uri);

        try (CloseableHttpResponse response = execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw newServiceError(response);

            try (InputStream payload = response.getEntity().getContent()) {
                return new Unmarshallers.ListBucketsUnmarshaller().unmarshall(payload);
            } catch (Exception e) {
                throw Errors.unwrap(e);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * Uses HEAD, so no body is transferred. A 200 means true and a 404 means false; any other
     * status, such as 403, throws instead of being read as absent.
     */
    public boolean bucketExists(String name) {
        URI uri = UrlUtil.buildUri(endpoint, name);
        HttpHead request = new HttpHead(uri);

        try (CloseableHttpResponse response = execute(request)) {
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) return true;
            if (status == HttpStatus.SC_NOT_FOUND) return false;

            throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * Only a 200 counts as success here. Any other status, including 204, throws.
     */
    public void createBucket(String name) {
        URI uri = UrlUtil.buildUri(endpoint, name);
        HttpPut request = new HttpPut(uri);

        try (CloseableHttpResponse response = execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * Accepts 200 or 204. Deleting a bucket that does not exist therefore throws rather than being
     * ignored.
     */
    public void deleteBucket(String name) {
        URI uri = UrlUtil.buildUri(endpoint, name);
        HttpDelete request = new HttpDelete(uri);

        try (CloseableHttpResponse response = execute(request)) {
            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT)
                throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public boolean objectExists(String bucketName, String objectKey) {
        URI uri = UrlUtil.buildUri(endpoint, bucketName, objectKey);
        HttpHead request = new HttpHead(uri);

        try (CloseableHttpResponse response = execute(request)) {
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) return true;
            if (status == HttpStatus.SC_NOT_FOUND) return false;

            throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * The response body is copied by StreamCopier into the caller's buffer, starting at that
     * buffer's current position.
     */
    public void downloadObject(String bucketName, String objectKey, ByteBuffer data) {
        URI uri = UrlUtil.buildUri(endpoint, bucketName, objectKey);
        HttpGet request = new HttpGet(uri);

        try (CloseableHttpResponse response = execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw newServiceError(response);

            try (InputStream stream = response.getEntity().getContent()) {
                StreamCopier.copy(stream, data);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * The Content-Type and Content-MD5 headers must be set before execute runs, because execute
     * reads both of them into the string it signs.
     */
    public void uploadObject(ByteBuffer data, String bucketName, String objectKey) {
        URI uri = UrlUtil.buildUri(endpoint, bucketName, objectKey);
        HttpPut request = new HttpPut(uri);

        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        request.setHeader(HttpHeaders.CONTENT_TYPE, contentType.getMimeType());
        // The digest is taken over the bytes from the buffer's position to its limit. md5Base64
        // restores the position afterwards, so the entity built next sends the same bytes that
        // were hashed.
        request.setHeader("Content-MD5", md5Base64(data));
        request.setEntity(new ByteBufferHttpEntity(data, contentType));

        try (CloseableHttpResponse response = execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * Besides 200 and 204, a 404 is accepted, so deleting a key that is already gone counts as
     * success.
     */
    public void deleteObject(String bucketName, String objectKey) {
        URI uri = UrlUtil.buildUri(endpoint, bucketName, objectKey);
        HttpDelete request = new HttpDelete(uri);

        try (CloseableHttpResponse response = execute(request)) {
            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK &&
                status != HttpStatus.SC_NO_CONTENT &&
                status != HttpStatus.SC_NOT_FOUND)
                throw newServiceError(response);
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * The page size is capped at 1000 keys. For example, null becomes 1000, a request for 5000
     * becomes 1000, and a request for 200 stays 200.
     */
    public ObjectListing listObjects(ListObjectsRequest options) {
        int maxKeys = (options.getMaxKeys() == null) ? 1000 :
                      Math.min(1000, options.getMaxKeys());

        URI uri;
        try {
            URIBuilder builder = new URIBuilder(UrlUtil.buildUri(endpoint, options.getBucketName()));
            // Prefix, delimiter and marker become query parameters only when the request carries
            // them. max-keys is always sent.
            UrlUtil.setParamIfPresent(builder, "prefix", options.getPrefix());
            UrlUtil.setParamIfPresent(builder, "delimiter", options.getDelimiter());
            UrlUtil.setParamIfPresent(builder, "marker", options.getMarker());
            builder.setParameter("max-keys", Integer.toString(maxKeys));
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw Errors.unwrap(e);
        }

        HttpGet request = new HttpGet(uri);

        // Only the raw path is signed in execute, so the query parameters added above never enter
        // the signature.
        try (CloseableHttpResponse response = execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw newServiceError(response);

            try (InputStream payload = response.getEntity().getContent()) {
                return new Unmarshallers.ListObjectsUnmarshaller(false).unmarshall(payload);
            } catch (Exception e) {
                throw Errors.unwrap(e);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    @Override
    public void close() {
        // Any Throwable from shutting down the executor is discarded, so close itself never
        // throws.
        try { executor.close(); } catch (Throwable ignore) { }
    }

    /**
     * The headers are read before Date and Authorization are set. The same timestamp string goes
     * into both the signature and the Date header, and the two must match for the signature to
     * verify. getRawPath keeps percent-encoding exactly as it appears on the wire.
     */
    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        URI uri = request.getURI();
        String path = uri.getRawPath();

        String timestamp = currentDate();
        String contentType = getHeaderValue(request, HttpHeaders.CONTENT_TYPE);
        String contentMd5 = getHeaderValue(request, "Content-MD5");
        String signature = signer.sign(request.getMethod(), path, timestamp, contentType, contentMd5);

        request.setHeader(HttpHeaders.DATE, timestamp);
        request.setHeader(HttpHeaders.AUTHORIZATION, signature);

        logger.debug("{}", request);
        return executor.executeWithRetry(request);
    }

    /**
     * A missing header yields an empty string, so its line in the signed string is left blank. For
     * example, a GET with neither header signs "GET\n\n\n<date>\n/bucket".
     */
    private static String getHeaderValue(HttpRequestBase request, String headerName) {
        Header header = request.getFirstHeader(headerName);
        return header == null ? "" : header.getValue();
    }

    /**
     * Gives the form "EEE, dd MMM yyyy HH:mm:ss GMT": the current instant in GMT plus the literal
     * zone suffix.
     */
    private static String currentDate() {
        return Instant.now().atZone(GMT_ZONE).format(DATE_FORMATTER) + " GMT";
    }

    /**
     * mark records the position and reset returns to it, so whatever Md5.md5 does to the position,
     * the caller gets the buffer back where it was.
     */
    private static String md5Base64(ByteBuffer buffer) {
        buffer.mark();
        String md5 = Base64.getEncoder().encodeToString(Md5.md5(buffer));
        buffer.reset();
        return md5;
    }

    private static RuntimeException newServiceError(CloseableHttpResponse response) {
        return new RuntimeException(errorMessage(response));
    }

    /**
     * This reads and closes the response entity, so it can only be done once per response. With a
     * parsed message it yields text such as "403 AccessDenied: Access Denied". Otherwise, or on a
     * parse failure that is logged at debug level, it falls back to the status code and reason
     * phrase, such as "404 Not Found".
     */
    private static String errorMessage(CloseableHttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();

        if (entity != null)
            try (InputStream content = entity.getContent()) {
                ErrorResponse errorResponse = XmlStore.parse(content, ErrorResponse.class);

                if (!Strings.isNullOrEmpty(errorResponse.message))
                    return String.format("%d %s: %s",
                        statusLine.getStatusCode(), errorResponse.code, errorResponse.message);
            }
            catch (IOException | QBackupException e) {
                logger.debug(e.getMessage());
            }

        return String.format("%d %s", statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    /**
     * A Mac instance cannot be shared between threads, so each thread that signs gets its own
     * through MacThreadLocal. This lets parallel requests sign at the same time.
     */
    private static class RequestSigner {

        private final MacThreadLocal macHolder;
        private final String authPrefix;

        public RequestSigner(AWSCredentials credentials) {
            this.macHolder = new MacThreadLocal(credentials.getAWSSecretKey());
            // Signatures are prefixed with "AWS <accessKeyId>:", and the Base64 HMAC follows the
            // colon.
            this.authPrefix = "AWS " + credentials.getAWSAccessKeyId() + ":";
        }

        public String sign(String httpMethod, String path, String dateString, String contentType, String contentMd5) {
            // String to sign: method, MD5, content type, date, path
            StringBuffer stringToSign = new StringBuffer();
            stringToSign.append(httpMethod).append("\n");
            stringToSign.append(contentMd5).append("\n");
            stringToSign.append(contentType).append("\n");
            stringToSign.append(dateString).append("\n");
            stringToSign.append(path);

            return authPrefix + hmacBase64(stringToSign.toString());
        }

        /**
         * doFinal returns the digest and resets the Mac to its keyed state. That lets the same
         * per-thread instance sign the next request without being set up again.
         */
        private String hmacBase64(String string) {
            Mac mac = macHolder.get();
            byte[] rawHmac = mac.doFinal(string.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        }

        /**
         * The key spec is built once and shared. Each thread's Mac is created lazily on its first
         * get and is keyed with that spec.
         */
        private class MacThreadLocal extends ThreadLocal<Mac> {

            private final SecretKeySpec keySpec;

            public MacThreadLocal(String secretKey) {
                // The secret key is turned into bytes as UTF-8 and used as the raw HMAC-SHA1 key.
                this.keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
            }

            @Override
            protected Mac initialValue() {
                return createMac();
            }

            protected Mac createMac() {
                try {
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(keySpec);
                    return mac;
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw Errors.unwrap(e);
                }
            }
        }
    }

    /**
     * A JAXB mapping of the service's XML error body. Only the Code and Message child elements of
     * the Error root are bound, and errorMessage uses them only when Message is non-empty.
     */
    @XmlRootElement(name = "Error")
    public static class ErrorResponse {

        @XmlElement(name = "Code")
        public String code;

        @XmlElement(name = "Message")
        public String message;
    }
}
