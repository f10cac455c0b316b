/*
 * Connects to an OpenStack Swift object store. It asks the identity service for a token, takes the
 * storage endpoint for the requested region from the service catalog in the reply, and builds an
 * ObjectStoreClient on that endpoint. The retrying HTTP client and the token provider created here
 * are both handed to the ObjectStoreClient, so later requests share the same executor and can
 * obtain new tokens. TokenProvider caches one token and contacts the identity service only when
 * none is cached or a refresh is forced.
 */
package com.ixtetra.qbackup.storage;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.SwiftApiModels.AuthRequest;
import com.ixtetra.qbackup.config.SwiftApiModels.AuthTokenResponse;
import com.ixtetra.qbackup.util.JsonMapper;
import com.ixtetra.qbackup.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwiftAuth {
    private static final Logger logger = LoggerFactory.getLogger(SwiftAuth.class);

    public static ObjectStoreClient connect(
            String authUrl,
            String projectId,
            String regionId,
            String userId,
            String password,
            int threads) throws QBackupException {
        URI authUri;
        try {
            // Any path already in authUrl is replaced rather than appended to, so the token
            // request always goes to /v3/auth/tokens on that host.
            authUri = new URIBuilder(authUrl)
                    .setPath("/v3/auth/tokens")
                    .build();
        } catch (URISyntaxException err) {
            throw Errors.unwrap(err);
        }

        RetryingHttpClient httpExecutor = new RetryingHttpClient(threads);
        TokenProvider tokenProvider = new TokenProvider(
                authUri, projectId, userId, password, httpExecutor);
        // The provider is new and holds no cached token, so this call always sends the request;
        // that guarantees a non-null catalog response here.
        Pair<String, AuthTokenResponse> result = tokenProvider.authenticate(false);
        AuthTokenResponse response = result.getSecond();
        // Returns null when the catalog has no endpoint for this region, and that case becomes an
        // initialization error below.
        String storageUrl = response.getEndpointUrl(regionId);
        if (storageUrl == null) {
            throw new QBackupException(
                    ERROR_STORAGE_SWIFT_INITIALIZE,
                    "Unable to find endpoint for the region ID " + regionId);
        }

        logger.debug(storageUrl);

        // A storage URL without a scheme gets https before the client is built.
        storageUrl = UrlUtil.ensureScheme(storageUrl);

        return new ObjectStoreClient(storageUrl, httpExecutor, tokenProvider);
    }

    private static class TokenProvider implements Describable {
        private final URI authUri;
        private final String projectId;
        private final String userId;
        private final String password;
        private final RetryingHttpClient httpExecutor;
        /**
         * Cached token shared by all callers; null means the next authenticate call must request a
         * new one.
         */
        private String authToken;

        public TokenProvider(
                URI authUri,
                String projectId,
                String userId,
                String password,
                RetryingHttpClient httpExecutor) {
            this.authUri = authUri;
            this.projectId = projectId;
            this.userId = userId;
            this.password = password;
            this.httpExecutor = httpExecutor;
        }

        @Override
        public synchronized String getAuthToken(boolean forceRefresh) throws QBackupException {
            // Only the token is returned, because callers of getAuthToken do not need the catalog.
            return authenticate(forceRefresh).getFirst();
        }

        /**
         * Synchronized like getAuthToken, so concurrent threads wait for a single request instead
         * of each authenticating, and then share the cached token.
         */
        public synchronized Pair<String, AuthTokenResponse> authenticate(
                boolean forceRefresh) throws QBackupException {
            // Dropping the cached token makes the block below request a fresh one.
            if (forceRefresh) {
                authToken = null;
            }

            // Stays null when a cached token is reused, so only calls that force a refresh or
            // start without a token return the catalog.
            AuthTokenResponse authResponse = null;

            if (authToken == null) {
                HttpPost httpPost = new HttpPost(authUri);

                AuthRequest authRequest = new AuthRequest(projectId, userId, password);
                HttpEntity entity = new ByteArrayEntity(
                        JsonMapper.toJsonBytes(authRequest, false, false),
                        ContentType.APPLICATION_JSON);
                httpPost.setEntity(entity);

                logger.debug("{}", httpPost);

                try (CloseableHttpResponse response = httpExecutor.executeWithRetry(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Both 200 and 201 count as success. The token comes from the X-Subject-Token
                    // header, and the body carries the catalog.
                    if (statusCode == HttpURLConnection.HTTP_OK
                            || statusCode == HttpURLConnection.HTTP_CREATED) {
                        Header tokenHeader = response.getFirstHeader("X-Subject-Token");
                        if (tokenHeader == null) {
                            throw new QBackupException(ERROR_STORAGE_SWIFT_AUTHENTICATION, "Unable to get auth token");
                        }
                        authToken = tokenHeader.getValue();

                        InputStream contentInput = response.getEntity().getContent();
                        authResponse = JsonMapper.fromJson(contentInput, AuthTokenResponse.class);
                    } else {
                        // Any other status becomes an authentication error, with a message that
                        // ObjectStoreClient builds from the response.
                        throw new QBackupException(
                                ERROR_STORAGE_SWIFT_AUTHENTICATION, ObjectStoreClient.buildError(response));
                    }
                } catch (IOException err) {
                    throw Errors.unwrap(err);
                }
            }

            return Pair.of(authToken, authResponse);
        }
    }
}
