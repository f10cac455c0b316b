/*
 * connect derives the account and auth address from the config, signs in once through
 * TokenProvider, and hands the storage URL, one retrying HTTP client and the token provider to
 * ObjectStoreClient, which the superclass pairs with the container and prefix. TokenProvider
 * caches a token and storage URL under its own lock, and getAuthToken(true) drops the token so the
 * next call signs in again.
 */
package com.ixtetra.qbackup.storage;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.OracleCloudStorageConfig;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle Cloud Storage (Classic), a Swift-style store signed in with Swift v1 auth against the
 * configured endpoint. It shares the Swift error codes.
 */
class OracleCloudStorage extends SwiftStorageBase {
    private static final Logger logger = LoggerFactory.getLogger(OracleCloudStorage.class);

    OracleCloudStorage(int threads, OracleCloudStorageConfig config) throws QBackupException {
        // connect runs before the superclass constructor, so a failed sign-in throws and no
        // storage object is built.
        super(threads, config.getContainerName(), config.getPrefix(), connect(config, threads));
    }

    /**
     * The account is "{service instance}-{identity domain}", the service instance defaulting to
     * "Storage". Any path in the endpoint is replaced with the auth path.
     */
    private static ObjectStoreClient connect(OracleCloudStorageConfig config, int threads) throws QBackupException {
        // With a blank service instance and identity domain "abc", the account is "Storage-abc".
        String serviceName = Strings.defaultIfBlank(config.getServiceInstanceName(), "Storage");
        String account = serviceName + "-" + config.getIdentityDomainId();
        URI authUri;
        String defaultStorageUrl;
        try {
            URI endpoint = new URI(UrlUtil.ensureScheme(config.getEndpoint()));
            authUri = new URIBuilder(endpoint).setPath("/auth/v1.0").build();
            defaultStorageUrl = new URIBuilder(endpoint).setPath("/v1/" + account).build().toString();
        } catch (URISyntaxException err) {
            throw Errors.unwrap(err);
        }

        RetryingHttpClient httpExecutor = new RetryingHttpClient(threads);
        // The user sent is "account:user name", e.g. "Storage-abc:" followed by the configured
        // user.
        TokenProvider tokenProvider = new TokenProvider(
                authUri, account + ":" + config.getUserName(), config.getPassword(), httpExecutor);
        // The first call always signs in, because no token is cached yet.
        tokenProvider.getAuthToken(false);
        String storageUrl = tokenProvider.getStorageUrl();
        // The sign-in response may lack X-Storage-Url; the address built from the endpoint is then
        // used.
        if (storageUrl == null) {
            storageUrl = defaultStorageUrl;
        }

        logger.debug(storageUrl);

        return new ObjectStoreClient(UrlUtil.ensureScheme(storageUrl), httpExecutor, tokenProvider);
    }

    /**
     * Both getters are synchronized, so threads that need a token at once wait for a single
     * sign-in instead of each making their own.
     */
    private static class TokenProvider implements Describable {
        private final URI authUri;
        private final String storageUser;
        private final String password;
        private final RetryingHttpClient httpExecutor;
        private String authToken;
        /**
         * Holds the last X-Storage-Url seen; a later sign-in without that header leaves it
         * unchanged.
         */
        private String storageUrl;

        TokenProvider(URI authUri, String storageUser, String password, RetryingHttpClient httpExecutor) {
            this.authUri = authUri;
            this.storageUser = storageUser;
            this.password = password;
            this.httpExecutor = httpExecutor;
        }

        synchronized String getStorageUrl() {
            return storageUrl;
        }

        @Override
        public synchronized String getAuthToken(boolean forceRefresh) throws QBackupException {
            if (forceRefresh) {
                authToken = null;
            }
            if (authToken == null) {
                HttpGet httpGet = new HttpGet(authUri);
                httpGet.setHeader("X-Storage-User", storageUser);
                httpGet.setHeader("X-Storage-Pass", password);

                logger.debug("{}", httpGet);

                try (CloseableHttpResponse response = httpExecutor.executeWithRetry(httpGet)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Integer division keeps the status class: 201 / 100 is 2 and passes, 401 /
                    // 100 is 4 and throws, leaving authToken null so the next call signs in again.
                    if (statusCode / 100 != 2) {
                        throw new QBackupException(
                                ERROR_STORAGE_SWIFT_AUTHENTICATION, ObjectStoreClient.describeStatus(response));
                    }
                    Header tokenHeader = response.getFirstHeader("X-Auth-Token");
                    if (tokenHeader == null) {
                        throw new QBackupException(ERROR_STORAGE_SWIFT_AUTHENTICATION, "Unable to get auth token");
                    }
                    authToken = tokenHeader.getValue();
                    Header urlHeader = response.getFirstHeader("X-Storage-Url");
                    if (urlHeader != null) {
                        storageUrl = urlHeader.getValue();
                    }
                } catch (IOException err) {
                    throw Errors.unwrap(err);
                }
            }
            return authToken;
        }
    }
}
