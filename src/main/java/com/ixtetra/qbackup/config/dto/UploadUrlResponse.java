package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response of b2_get_upload_url: the URL to post one file to and the token for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadUrlResponse {
    private String uploadUrl;
    /**
     * This token goes with uploadUrl only; it is separate from the account token in
     * AccountAuthorization.
     */
    private String authorizationToken;

    public UploadUrlResponse() {
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }
}
