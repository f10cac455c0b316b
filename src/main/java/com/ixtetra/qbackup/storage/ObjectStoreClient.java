/*
 * Wraps an object store REST API that authenticates with an X-Auth-Token header, giving blocking
 * calls to list, check, create, read, write and delete containers and objects. Each public
 * operation builds a URI from baseUrl and sends it through execute, which adds the token and
 * repeats the request once after a 401. The status code is then mapped to a return value, or to an
 * exception from buildError. Transport IOExceptions and URI syntax errors become QBackupException
 * through Errors.classify. The client owns the RetryingHttpClient and closes it in close.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.config.SwiftApiModels.ContainerInfo;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectDeleteResult;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectInfo;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectListRequest;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectListResult;
import com.ixtetra.qbackup.util.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All three fields are set once in the constructor, and nothing in this class changes them
 * afterwards.
 */
public class ObjectStoreClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ObjectStoreClient.class);

    /**
     * Root URL of the account. Container and object URIs are built below it, while the container
     * list and bulk delete go to it directly.
     */
    private final String baseUrl;
    private final RetryingHttpClient transport;
    /**
     * Supplies the X-Auth-Token value. execute asks it with false for the first attempt and with
     * true after a 401.
     */
    private final Describable tokenSupplier;

    public ObjectStoreClient(String baseUrl, RetryingHttpClient transport, Describable tokenSupplier) {
        this.baseUrl = baseUrl;
        this.transport = transport;
        this.tokenSupplier = tokenSupplier;
    }

    // On a 401 the token is refreshed and the request is sent once more.
    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException, QBackupException {
        // The token is set before the loop, so the first attempt uses the value obtained with
        // false.
        request.setHeader("X-Auth-Token", tokenSupplier.getAuthToken(false));
        CloseableHttpResponse response = null;
        // At most two attempts are made: one with the current token and one after a refresh.
        for (int i = 0; i < 2; i++) {
            // ok marks a response that will be handed to the caller, and only such a response
            // leaves the finally block unclosed.
            boolean ok = false;
            log.debug("{}", request);
            response = transport.executeWithRetry(request);
            try {
                // Any status other than 401, errors included, counts as a final answer, and the
                // calling method decides what it means.
                if (response.getStatusLine().getStatusCode() != 401) {
                    ok = true;
                    break;
                }
            } finally {
                // A refused response is closed to free its connection, and the request is reset so
                // it can be sent again. If reading the status throws, ok stays false and the
                // response is closed as well.
                if (!ok) {
                    response.close();
                    request.reset();
                }
            }
            // Only after the refused response is closed: the sign-in uses the same connection pool.
            request.setHeader("X-Auth-Token", tokenSupplier.getAuthToken(true));
        }
        // The returned response is open, and every caller in this class closes it with
        // try-with-resources.
        return response;

    }

    public List<ContainerInfo> listBuckets() throws QBackupException {
        URI uri;
        try {
            // Lists containers at the account root, and format=json asks for a JSON array of
            // entries.
            URIBuilder builder = new URIBuilder(UrlUtil.buildUri(baseUrl));
            builder.setParameter("format", "json");
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw Errors.classify(e);
        }
        HttpGet get = new HttpGet(uri);
        try (CloseableHttpResponse response = execute(get)) {
            // A 200 carries a JSON array of containers, while a 204 yields an empty list.
            if (response.getStatusLine().getStatusCode() == 200) {
                try (InputStream content = response.getEntity().getContent()) {
                    // Any failure while parsing, not only an IOException, is routed through
                    // Errors.classify.
                    ContainerInfo[] containers = JsonMapper.fromJson(content, ContainerInfo[].class);
                    return Arrays.asList(containers);
                } catch (Exception e) {
                    throw Errors.classify(e);
                }
            } else if (response.getStatusLine().getStatusCode() == 204) {
                return Collections.emptyList();
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * Returns true on 204 and false on 404. Any other status, such as a 401 that survives the
     * refresh or a 500, throws.
     */
    public boolean containerExists(String containerName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName);
        // A HEAD request returns only the status and headers, so no body has to be read.
        HttpHead get = new HttpHead(uri);
        try (CloseableHttpResponse response = execute(get)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 204) {
                return true;
            } else if (statusCode == 404) {
                return false;
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public void createContainer(String containerName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName);
        HttpPut put = new HttpPut(uri);
        try (CloseableHttpResponse response = execute(put)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Both 201 and 202 are treated as success, so calling this for an existing container
            // does not throw.
            if (statusCode == 201 || statusCode == 202) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public void deleteContainer(String containerName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName);
        HttpDelete delete = new HttpDelete(uri);
        try (CloseableHttpResponse response = execute(delete)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 204 counts as success, and any other status, such as 404 for a missing
            // container, throws.
            if (statusCode == 204) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public boolean objectExists(String containerName, String objectName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName, objectName);
        HttpHead head = new HttpHead(uri);
        try (CloseableHttpResponse response = execute(head)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Objects are expected to answer HEAD with 200, unlike containerExists, which expects
            // 204.
            if (statusCode == 200) {
                return true;
            } else if (statusCode == 404) {
                return false;
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public void downloadObject(String containerName, String objectName, ByteBuffer destination) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName, objectName);
        HttpGet get = new HttpGet(uri);
        try (CloseableHttpResponse response = execute(get)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                try (InputStream content = response.getEntity().getContent()) {
                    // Only a 200 body is copied into destination, and any other status, including
                    // 404, throws before anything is copied.
                    StreamCopier.copy(content, destination);
                }
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public void uploadObject(ByteBuffer source, String containerName, String objectName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName, objectName);
        HttpPut put = new HttpPut(uri);
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        // The buffer is sent as an application/octet-stream body through ByteBufferHttpEntity.
        put.setEntity(new ByteBufferHttpEntity(source, contentType));
        try (CloseableHttpResponse response = execute(put)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 201 counts as a stored object.
            if (statusCode == 201) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public void deleteObject(String containerName, String objectName) throws QBackupException {
        URI uri = UrlUtil.buildUri(baseUrl, containerName, objectName);
        HttpDelete delete = new HttpDelete(uri);
        try (CloseableHttpResponse response = execute(delete)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // 404 is accepted, so deleting an object that is already absent succeeds, and
            // repeating a delete is harmless.
            if (statusCode == 204 || statusCode == 404) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    /**
     * HttpDelete in this HTTP client cannot carry a body. This subclass keeps HttpPost's entity
     * support but reports DELETE as its method name.
     */
    private class BulkDeleteRequest extends HttpPost {
        public BulkDeleteRequest(URI uri) {
            super(uri);
        }

        @Override
        public String getMethod() {
            return HttpDelete.METHOD_NAME;
        }
    }

    public void deleteObjects(String containerName, List<String> objectNames) throws QBackupException {
        URI uri;
        try {
            URIBuilder uriBuilder = new URIBuilder(baseUrl);
            // A null value adds the bulk-delete parameter with no value.
            uriBuilder.setParameter("bulk-delete", null);
            uri = uriBuilder.build();
        } catch (URISyntaxException e) {
            throw Errors.classify(e);
        }
        HttpPost request = new BulkDeleteRequest(uri);
        // Asks for a JSON reply, which the 200 branch below parses.
        request.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        // Each object becomes one line in the form container/name, then URL-encoded. For container
        // c and names a and b, the body before encoding is c/a, a newline, then c/b.
        String body = objectNames.stream()
            .map(s -> containerName + "/" + s)
            .map(s -> UrlUtil.urlEncode(s, true))
            .collect(Collectors.joining("\n"));
        request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                try (InputStream content = response.getEntity().getContent()) {
                    ObjectDeleteResult result = JsonMapper.fromJson(content, ObjectDeleteResult.class);
                    log.debug(result.getResponseStatus());
                    String responseStatus = result.getResponseStatus();
                    // Success needs both the HTTP 200 and the body's own status equal to 200 OK.
                    // Any other body status becomes a RuntimeException carrying that text.
                    if (!"200 OK".equals(responseStatus)) {
                        throw new RuntimeException(responseStatus);
                    }
                } catch (IOException e) {
                    log.error("{}", e.getMessage());
                }
            } else if (statusCode == 204) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
    }

    public ObjectListResult listObjects(ObjectListRequest listRequest) throws QBackupException {
        // The prefix and delimiter filter runs locally after the fetch, because the request sends
        // the prefix and marker but not the delimiter.
        Function<String, Boolean> filter = UrlUtil.prefixAwareFilter(listRequest.getPrefix(), listRequest.getDelimiter());
        // Caps the page at 10000 names. For example, maxKeys 500 gives a limit of 500, and maxKeys
        // 20000 or null gives 10000.
        int limit = listRequest.getMaxKeys() == null ? 10000 : Math.min(10000, listRequest.getMaxKeys());
        URI uri;
        try {
            URIBuilder builder = new URIBuilder(UrlUtil.buildUri(baseUrl, listRequest.getBucketName()));
            UrlUtil.setParamIfPresent(builder, "prefix", listRequest.getPrefix());
            UrlUtil.setParamIfPresent(builder, "marker", listRequest.getMarker());
            builder.setParameter("limit", Integer.toString(limit));
            builder.setParameter("format", "json");
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw Errors.classify(e);
        }
        HttpGet get = new HttpGet(uri);
        List<ObjectInfo> objectInfos = new ArrayList<>();
        try (CloseableHttpResponse response = execute(get)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                try (InputStream content = response.getEntity().getContent()) {
                    ObjectInfo[] deserialized = JsonMapper.fromJson(content, ObjectInfo[].class);
                    objectInfos.addAll(Arrays.asList(deserialized));
                } catch (Exception e) {
                    throw Errors.classify(e);
                }
            } else if (statusCode == 204) {
                // good
            } else {
                throw buildError(response);
            }
        } catch (IOException e) {
            throw Errors.classify(e);
        }
        // Filtering can drop entries, so filteredList may be shorter than the page the server
        // returned.
        List<ObjectInfo> filteredList = objectInfos.stream()
            .filter(object -> filter.apply(object.getName()))
            .collect(Collectors.toList());
        // Truncation and the next marker come from the unfiltered page. With limit 500 and 500
        // entries returned, isTruncated is true and nextMarker is the 500th name even if the
        // filter dropped it, so the next call resumes after that name.
        boolean isTruncated = limit <= objectInfos.size();
        String nextMarker = objectInfos.isEmpty() ? null : objectInfos.get(objectInfos.size() - 1).getName();
        return new ObjectListResult(filteredList, isTruncated, nextMarker);
    }

    @Override
    public void close() {
        try {
            // Any Throwable from closing the transport is swallowed, so close never throws.
            transport.close();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Turns an unexpected response into a RuntimeException whose message is the status line, for
     * example 404 Not Found. The body is not read.
     */
    static RuntimeException buildError(CloseableHttpResponse response) {
        return new RuntimeException(describeStatus(response));
    }

    static String describeStatus(CloseableHttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        return String.format("%d %s", statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

}
