/*
 * Carries the account fields that Jackson reads from an authorization response through the
 * no-argument constructor and setters. Any other fields in the body are skipped because unknown
 * properties are ignored, so extra response fields do not make parsing fail.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response of b2_authorize_account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountAuthorization {
    private String accountId;
    /**
     * Token for the API calls made under this authorization, as distinct from the upload token of
     * an upload URL.
     */
    private String authorizationToken;
    private String apiUrl;
    private String downloadUrl;

    public AccountAuthorization() {
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
