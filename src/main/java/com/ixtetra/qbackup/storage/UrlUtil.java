/*
 * Helpers shared by the HTTP-based storage code. One builds an Apache HttpClient with 60-second
 * timeouts, URI normalization turned off, a connection cap and routing through the system proxy
 * selector. Others add https to bare hosts, join path segments into an encoded URI, and set query
 * parameters only when non-null. A last one builds a filter that keeps only keys directly under a
 * prefix.
 */
package com.ixtetra.qbackup.storage;

import com.amazonaws.util.SdkHttpUtils;
import com.ixtetra.qbackup.Errors;

import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.function.Function;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

class UrlUtil {
  static CloseableHttpClient createHttpClient(int maxConnections) {
    RequestConfig config = RequestConfig
      .custom()
      .setConnectionRequestTimeout(60*1000)
      .setConnectTimeout(60*1000)
      .setSocketTimeout(60*1000)
      .setNormalizeUri(false)
      .build();
    // route through the system default proxy settings
    SystemDefaultRoutePlanner planner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
    return HttpClients
        .custom()
        .setDefaultRequestConfig(config)
        .setMaxConnTotal(maxConnections)
        .setMaxConnPerRoute(maxConnections)
        .disableContentCompression()
        .setRoutePlanner(planner)
        .evictExpiredConnections()
        .build();
  }

  /**
   * A URL with no http or https scheme gets https; one trailing slash is dropped.
   */
  static String ensureScheme(String url) {
    url = stripTrailingSlash(url);
    if(!url.startsWith("https://") && !url.startsWith("http://")) {
      return "https://" + url;
    } else {
      return url;
    }
  }

  static URI buildUri(String baseUrl, String... path) {
    String trimmedBaseUrl = stripTrailingSlash(baseUrl);
    StringBuilder sb = new StringBuilder();
    for (String x : path) {
      sb.append("/");
      sb.append(x);
    }
    String joinedPath = sb.toString();
    if (joinedPath.isEmpty()) {
      joinedPath = "/";
    }
    try {
      return new URI(trimmedBaseUrl + urlEncodePath(joinedPath));
    } catch (URISyntaxException e) {
      throw Errors.unwrap(e);
    }
  }

  private static String stripTrailingSlash(String url) {
    if (url.endsWith("/")) {
      return url.substring(0, url.length() - 1);
    } else {
      return url;
    }
  }

  public static String urlEncodePath(String path) {
    try {
      // URLEncoder does form encoding, so the replaces restore slashes and turn "+" into "%20". A
      // literal plus was already "%2B", so "a b/c+d" ends as "a%20b/c%2Bd".
      return URLEncoder.encode(path, "UTF-8")
          .replace("%2F", "/")
          .replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw Errors.unwrap(e);
    }
  }

  static void setParamIfPresent(URIBuilder uriBuilder, String name, Object value) {
    if(value != null) {
      // URIBuilder.setParameter replaces any earlier value of the same name, and a null value
      // leaves the builder unchanged.
      uriBuilder.setParameter(name, value.toString());
    }
  }

  static String urlEncode(String value, boolean path) {
    // When path is true, the SDK encoder leaves "/" unescaped.
    return SdkHttpUtils.urlEncode(value, path);
  }

  /**
   * Keeps a key unless the text after the prefix contains delimiter. Keys must be at least as long
   * as the prefix, or substring throws.
   */
  static Function<String, Boolean> prefixAwareFilter(String prefix, String delimiter) {
    int prefixLen = prefix == null ? 0 : prefix.length();
    return (key) -> {
      if (delimiter == null) {
        return true;
      } else {
        // With prefix "a/" and delimiter "/", "a/b" is kept and "a/b/c" is dropped; a null prefix
        // checks the whole key, and a null delimiter keeps every key.
        return !key.substring(prefixLen).contains(delimiter);
      }
    };
  }
}
