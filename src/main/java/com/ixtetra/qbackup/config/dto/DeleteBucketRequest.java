/*
 * Holds the body for deleting a bucket by id, with null fields left out of the JSON. The bucket id
 * is fixed at construction, while accountId stays settable through AccountIdHolder.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_delete_bucket.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteBucketRequest implements AccountIdHolder {
    private String accountId;
    private final String bucketId;

    public DeleteBucketRequest(String accountId, String bucketId) {
        this.accountId = accountId;
        this.bucketId = bucketId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBucketId() {
        return bucketId;
    }
}
