/*
 * Holds the bucket whose upload URL is asked for; Jackson writes bucketId through the getter and
 * leaves it out when null.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_get_upload_url.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetUploadUrlRequest {
    private final String bucketId;

    public GetUploadUrlRequest(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketId() {
        return bucketId;
    }
}
