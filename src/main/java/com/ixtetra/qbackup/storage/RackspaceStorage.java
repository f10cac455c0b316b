/*
 * Connects the Swift-based storage base to Rackspace Cloud Files. During construction it
 * authenticates against the identity service, takes the storage endpoint for the configured region
 * from the response, and passes an ObjectStoreClient to SwiftStorageBase. One RetryingHttpClient,
 * sized by the thread count, carries both the token requests and the later storage traffic.
 * SwiftAuthenticator caches the token behind synchronized methods, so concurrent callers share one
 * token and a forced refresh replaces it.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.RackspaceAuth;
import com.ixtetra.qbackup.config.RackspaceStorageConfig;
import com.ixtetra.qbackup.util.JsonMapper;
import com.ixtetra.qbackup.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RackspaceStorage extends SwiftStorageBase {

  private static final Logger logger = LoggerFactory.getLogger(RackspaceStorage.class);

  public enum Region {
    /**
     * NONE has a null code, so fromCode(null) returns it and its toString is null; it also stands
     * for any code not listed.
     */
    NONE(null, ""),
    NORTHERN_VIRGINIA("IAD", "Northern Virginia"),
    DALLAS("DFW", "Dallas"),
    CHICAGO("ORD", "Chicago"),
    LONDON("LON", "London"),
    HONG_KONG("HKG", "Hong Kong"),
    SYDNEY("SYD", "Sydney");

    private final String code;
    private final String label;

    /**
     * Codes are compared exactly, so lower-case "dfw" does not match DALLAS and yields NONE.
     */
    public static Region fromCode(String code) {
      for (Region region : values()) {
        if (Objects.equals(region.getCode(), code)) {
          return region;
        }
      }
      return NONE;
    }

    Region(String code, String label) {
      this.code = code;
      this.label = label;
    }

    public String getCode() {
      return code;
    }

    @Override
    public String toString() {
      // For example, DALLAS prints as "Dallas (DFW)".
      return this.code == null ? null : String.format("%s (%s)", this.label, this.code);
    }
  }


  /**
   * authenticate runs before the superclass constructor, so a bad credential or an unknown region
   * throws here and no storage object is built.
   */
  RackspaceStorage(int threads, RackspaceStorageConfig config) throws QBackupException {
    super(threads, config.getContainerName(), config.getPrefix(),
      authenticate(config.getUserName(), config.getApiKey(), config.getRegionId(), threads)
    );
  }

  private static ObjectStoreClient authenticate(String principal,
      String password,
      String region,
      int threads)
        throws QBackupException {
    URI uri;
    try {
      // The qbackup.rackspace.identityUrl system property can replace the identity address; a
      // malformed value surfaces through Errors.unwrap.
      uri = new URI(System.getProperty("qbackup.rackspace.identityUrl", "https://identity.api.rackspacecloud.com/v2.0/tokens"));
    } catch (URISyntaxException ex) {
      throw Errors.unwrap(ex);
    }

    RetryingHttpClient http = new RetryingHttpClient(threads);
    SwiftAuthenticator authenticator = new SwiftAuthenticator(uri, http, principal, password);
    // The authenticator is new, so requestToken(false) always sends a request here and returns its
    // AuthResponse, which holds the endpoint catalogue.
    String endpointUrl = authenticator.requestToken(false).getSecond().getEndpointUrl(region);
    if (endpointUrl == null) {
      Region regionParsed = Region.fromCode(region);
      // Known codes are shown with their label, such as "Dallas (DFW)"; any other code, such as
      // "XYZ", is shown as given.
      String regionName = regionParsed == Region.NONE ? region : regionParsed.toString();
      throw new QBackupException(ErrorCode.ERROR_STORAGE_SWIFT_INITIALIZE,
          "Unable to find endpoint for the region " + regionName);
    }
    logger.debug(endpointUrl);
    // An endpoint from the catalogue without a scheme gets https before any storage traffic.
    return new ObjectStoreClient(UrlUtil.ensureScheme(endpointUrl), http, authenticator);
  }


  private static class SwiftAuthenticator implements Describable {
    private final URI uri;
    private final RetryingHttpClient http;
    private final String principal;
    private final String password;
    /**
     * Null until the first successful request, and read and written only inside the synchronized
     * methods.
     */
    private String token;

    public SwiftAuthenticator(URI uri, RetryingHttpClient http, String principal, String password) {
      this.uri = uri;
      this.http = http;
      this.principal = principal;
      this.password = password;
    }

    @Override
    public synchronized String getAuthToken(boolean forceRefresh) throws QBackupException {
      return requestToken(forceRefresh).getFirst();
    }

    public synchronized Pair<String, RackspaceAuth.AuthResponse> requestToken(boolean forceRefresh)
        throws QBackupException {
      // Clearing the token makes the null check below send a new request.
      if (forceRefresh) {
        this.token = null;
      }
      // Stays null when the cached token is reused, so getSecond of the returned pair is only
      // present after a request.
      RackspaceAuth.AuthResponse result = null;
      if (this.token == null) {
        HttpPost post = new HttpPost(this.uri);
        RackspaceAuth.AuthRequest authRequest = new RackspaceAuth.AuthRequest(this.principal, this.password);
        // The body leaves out null properties and is written without indentation.
        byte[] authBody = JsonMapper.toJsonBytes(authRequest, false, false);
        post.setEntity(new ByteArrayEntity(authBody, ContentType.APPLICATION_JSON));

        logger.debug("{}", post);
        try (CloseableHttpResponse response = this.http.executeWithRetry(post)) {
          int statusCode = response.getStatusLine().getStatusCode();
          // Only 200 and 201 count as success; any other status throws with the response
          // described.
          if (statusCode != 200 && statusCode != 201) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_SWIFT_AUTHENTICATION,
                ObjectStoreClient.describeStatus(response));
          }
          result = JsonMapper.fromJson(response.getEntity().getContent(), RackspaceAuth.AuthResponse.class);
          this.token = result.getTokenId();
        } catch (IOException ex) {
          throw Errors.unwrap(ex);
        }
      }
      return Pair.of(this.token, result);
    }
  }
}
