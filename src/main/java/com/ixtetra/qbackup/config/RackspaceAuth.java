/*
 * Declares the Jackson-mapped JSON shapes for Rackspace identity authentication. AuthRequest
 * builds a body that carries a username and API key under the RAX-KSKEY:apiKeyCredentials key.
 * AuthResponse receives the reply's access block with its token, tenant, service catalog and user.
 * Its helper methods pull out the token id, the tenant id and the cloudFiles public URL for a
 * region.
 */
package com.ixtetra.qbackup.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RackspaceAuth {
	public static class AuthRequest {
		public static class ApiKeyAuth {
			@JsonProperty("RAX-KSKEY:apiKeyCredentials")
			public ApiKeyCredentials credentials;

			public ApiKeyAuth(final ApiKeyCredentials credentials) {
				this.credentials = credentials;
			}
		}

		public static class ApiKeyCredentials {
			@JsonProperty("username")
			public String userName;
			public String apiKey;

			public ApiKeyCredentials(final String userName, final String apiKey) {
				this.userName = userName;
				this.apiKey = apiKey;
			}
		}

		public ApiKeyAuth auth;

		public AuthRequest(final String userName, final String apiKey) {
			// Nests the credentials inside auth, giving JSON shaped as auth, then
			// RAX-KSKEY:apiKeyCredentials, then username and apiKey.
			this(new ApiKeyAuth(new ApiKeyCredentials(userName, apiKey)));
		}

		private AuthRequest(final ApiKeyAuth auth) {
			this.auth = auth;
		}
	}

	public static class AuthResponse {
		private static final String CATALOG_NAME = "cloudFiles";
		public static class AccessInfo {
			public TokenInfo token;
			public List<ServiceEntry> serviceCatalog;
			public UserInfo user;
		}

		public static class TokenInfo {
			public String id;
			public String expires;
			public TenantInfo tenant;
			@JsonProperty("RAX-AUTH:authenticatedBy")
			public List<String> authenticatedBy;
		}

		public static class TenantInfo {
			public String id;
			public String name;
		}

		public static class ServiceEntry {
			public String name;
			public List<ServiceEndpoint> endpoints;
			public String type;
		}

		public static class ServiceEndpoint {
			public String publicURL;
			public String region;
			public String tenantId;
		}

		public static class UserInfo {
			public String id;
			public List<Object> roles;
			public String name;
			@JsonProperty("RAX-AUTH:defaultRegion")
			public String defaultRegion;
		}

		public AccessInfo access;

		public String getTokenId() {
			if (access == null) {
				return null;
			}
			// Returns null only when access itself is absent. Past that check, token must be
			// present, and for getTenantId its tenant too.
			return access.token.id;
		}

		public String getTenantId() {
			if (access == null) {
				return null;
			}
			return access.token.tenant.id;
		}

		public String getEndpointUrl(final String region) {
			if (access == null) {
				return null;
			}
			// Walks the endpoints of every catalog entry named cloudFiles in order and returns the
			// publicURL of the first whose region equals the argument exactly. For example, "DFW"
			// matches only an endpoint with region "DFW", and no match gives null.
			return access.serviceCatalog.stream().filter(entry -> CATALOG_NAME.equals(entry.name)).flatMap(entry -> entry.endpoints.stream())
										.filter(endpoint -> region.equals(endpoint.region)).map(endpoint -> endpoint.publicURL).findFirst()
										.orElse(null);
		}
	}
}
