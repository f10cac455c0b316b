/*
 * Defines the JSON shapes exchanged with the Swift object store and its token service, along with
 * plain result holders. AuthRequest builds a password-authentication body scoped to a project.
 * AuthTokenResponse holds the parsed token, and getEndpointUrl picks the public object-store URL
 * for a region out of its catalog. The other classes carry listing parameters, listing pages,
 * container and object metadata, and bulk-delete outcomes. Jackson maps their fields or getters,
 * and JsonProperty supplies JSON names that differ from the Java ones.
 */
package com.ixtetra.qbackup.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwiftApiModels {

    // ===== Authentication Request Models =====

    public static class AuthRequest {
        /**
         * Public fields are serialized by Jackson under their own names, so the nesting of these
         * classes fixes the JSON layout.
         */
        public AuthBody auth;

        /**
         * Produces
         * {"auth":{"identity":{"methods":["password"],"password":{"user":{"id":..,"password":..}}},"scope":{"project":{"id":..}}}},
         * so the token is scoped to the given project.
         */
        public AuthRequest(String projectId, String userId, String password) {
            this(new AuthBody(
                    new AuthIdentity(
                            Arrays.asList("password"),
                            new PasswordMethod(new UserCredentials(userId, password))),
                    new AuthScope(new ScopeProject(projectId))));
        }

        /**
         * Kept private so callers always build the request through the three-argument constructor.
         */
        private AuthRequest(AuthBody auth) {
            this.auth = auth;
        }

        public static class AuthBody {
            public AuthIdentity identity;
            public AuthScope scope;

            public AuthBody(AuthIdentity identity, AuthScope scope) {
                this.identity = identity;
                this.scope = scope;
            }
        }

        public static class AuthIdentity {
            public List<String> methods;
            public PasswordMethod password;

            public AuthIdentity(List<String> methods, PasswordMethod password) {
                this.methods = methods;
                this.password = password;
            }
        }

        public static class PasswordMethod {
            public UserCredentials user;

            public PasswordMethod(UserCredentials user) {
                this.user = user;
            }
        }

        public static class UserCredentials {
            public String id;
            public String password;

            public UserCredentials(String id, String password) {
                this.id = id;
                this.password = password;
            }
        }

        public static class AuthScope {
            public ScopeProject project;

            public AuthScope(ScopeProject project) {
                this.project = project;
            }
        }

        public static class ScopeProject {
            public String id;

            public ScopeProject(String id) {
                this.id = id;
            }
        }
    }

    // ===== Authentication Response Models =====

    public static class AuthTokenResponse {
        private static final String CATALOG_TYPE = "object-store";
        private static final String ENDPOINT_INTERFACE = "public";

        public TokenBody token;

        /**
         * Returns null when no token has been parsed. Otherwise it keeps catalog entries of type
         * "object-store", flattens their endpoints and keeps those whose interface is "public" and
         * whose region_id equals the argument. It returns the URL of the first match, or null. The
         * catalog and every matched entry's endpoint list must be non-null, and so must region.
         * Example: a public and an internal endpoint, both in "RegionOne", with region
         * "RegionOne", yield only the public URL.
         */
        public String getEndpointUrl(String region) {
            if (token == null)
                return null;

            return token.catalog.stream()
                    .filter(item -> CATALOG_TYPE.equals(item.type))
                    .flatMap(item -> item.endpoints.stream())
                    .filter(endpoint -> ENDPOINT_INTERFACE.equals(endpoint.interfaceField) &&
                            region.equals(endpoint.regionId))
                    .map(endpoint -> endpoint.url)
                    .findFirst().orElse(null);
        }

        public static class TokenBody {
            public List<String> methods;
            public List<Object> roles;

            // Use @JsonProperty because of underscore
            @JsonProperty("expires_at")
            public String expiresAt;

            /**
             * A catalog entry ties a service type to its list of endpoints; getEndpointUrl reads
             * these.
             */
            public TokenProject project;
            public List<CatalogEntry> catalog;
        }

        public static class TokenProject {
            public TokenDomain domain;
            public String id;
            public String name;
        }

        public static class TokenDomain {
            public String id;
            public String name;
        }

        public static class CatalogEntry {
            public List<CatalogEndpoint> endpoints;
            public String type;
            public String id;
            public String name;
        }

        public static class CatalogEndpoint {
            /**
             * Both region_id and region are mapped, but endpoint lookup matches region_id only.
             */
            @JsonProperty("region_id")
            public String regionId;
            public String url;
            public String region;
            @JsonProperty("interface")
            public String interfaceField; // interface is a reserved keyword
            public String id;
        }
    }

    // ===== Object List Models =====

    public static class ObjectListRequest {
        private String bucketName;  // Bucket name
        private String prefix;      // Prefix filter
        private String marker;      // Pagination marker
        private String delimiter;   // Delimiter
        /**
         * Boxed so that null can mean no limit was given.
         */
        private Integer maxKeys;     // Maximum number of keys to return

        public String getBucketName() {
            return bucketName;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        /**
         * Each with method calls the matching setter and returns this, so calls chain: new
         * ObjectListRequest().withBucketName("b").withPrefix("p").
         */
        public ObjectListRequest withBucketName(String bucketName) {
            setBucketName(bucketName);
            return this;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public ObjectListRequest withPrefix(String prefix) {
            setPrefix(prefix);
            return this;
        }

        public String getMarker() {
            return marker;
        }

        public void setMarker(String marker) {
            this.marker = marker;
        }

        public ObjectListRequest withMarker(String marker) {
            setMarker(marker);
            return this;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public void setDelimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        public ObjectListRequest withDelimiter(String delimiter) {
            setDelimiter(delimiter);
            return this;
        }

        public Integer getMaxKeys() {
            return maxKeys;
        }

        public void setMaxKeys(Integer maxKeys) {
            this.maxKeys = maxKeys;
        }

        public ObjectListRequest withMaxKeys(Integer maxKeys) {
            setMaxKeys(maxKeys);
            return this;
        }
    }

     /**
      * An immutable page of a listing; the list passed in is stored as given.
      */
     public static class ObjectListResult {
        private final List<ObjectInfo> swiftObjects;
        /**
         * Tells whether the listing was cut short, with nextMarker carrying the value from which
         * more results would follow.
         */
        private final boolean isTruncated;
        private final String nextMarker;

        public ObjectListResult(List<ObjectInfo> objects, boolean isTruncated, String nextMarker) {
            this.swiftObjects = objects;
            this.isTruncated = isTruncated;
            this.nextMarker = nextMarker;
        }

        public List<ObjectInfo> getSwiftObjects() {
            return swiftObjects;
        }

        public boolean isTruncated() {
            return isTruncated;
        }

        public String getNextMarker() {
            return nextMarker;
        }
    }

    // ===== Result Models =====

     public static class ContainerInfo {
        private String name;  // Container name
        private long count;   // Object count
        private long size;    // Total size in bytes

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        /**
         * Jackson applies the name on the getter to the whole property, so "bytes" is used both
         * when reading and when writing the size.
         */
        @JsonProperty("bytes")
        public long getSize() {
            return size;
        }

        public void setSize(long bytes) {
            this.size = bytes;
        }
    }

     public static class ObjectInfo {
        private String hash;
        private String lastModified;
        private long size;
        private String name;
        private String contentType;

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        /**
         * Kept as the raw string from the response; it is not parsed into a date.
         */
        @JsonProperty("last_modified")
        public String getLastModified() {
            return lastModified;
        }

        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        @JsonProperty("bytes")
        public long getSize() {
            return size;
        }

        public void setSize(long bytes) {
            this.size = bytes;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty("content_type")
        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    }

    /**
     * Its JSON names contain spaces and capitals, so every property is named explicitly through
     * JsonProperty on its getter.
     */
    public static class ObjectDeleteResult {
        private String responseStatus;
        private int numberDeleted;
        private int numberNotFound;
        private String responseBody;
        private List<List<String>> errors;

        public ObjectDeleteResult() {
            // Starts with an empty list, so getErrors is not null unless setErrors(null) is
            // called; each inner list holds the strings of one error entry.
            this.errors = new ArrayList<>();
        }

        @JsonProperty("Response Status")
        public String getResponseStatus() {
            return responseStatus;
        }

        public void setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        @JsonProperty("Number Deleted")
        public int getNumberDeleted() {
            return numberDeleted;
        }

        public void setNumberDeleted(int numberDeleted) {
            this.numberDeleted = numberDeleted;
        }

        @JsonProperty("Number Not Found")
        public int getNumberNotFound() {
            return numberNotFound;
        }

        public void setNumberNotFound(int numberNotFound) {
            this.numberNotFound = numberNotFound;
        }

        @JsonProperty("Response Body")
        public String getResponseBody() {
            return responseBody;
        }

        public void setResponseBody(String responseBody) {
            this.responseBody = responseBody;
        }

        @JsonProperty("Errors")
        public List<List<String>> getErrors() {
            return errors;
        }

        public void setErrors(List<List<String>> errors) {
            this.errors = errors;
        }
    }
}
