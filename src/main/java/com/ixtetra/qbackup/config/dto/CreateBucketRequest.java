/*
 * Holds the body Jackson writes to create a bucket, leaving null fields out of the JSON. Only
 * accountId can change after construction, through the AccountIdHolder setter, so the request may
 * be built with a null id and filled in later.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_create_bucket.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateBucketRequest implements AccountIdHolder {
    private String accountId;
    private final String bucketName;
    private final String bucketType;

    public CreateBucketRequest(String accountId, String bucketName, String bucketType) {
        this.accountId = accountId;
        this.bucketName = bucketName;
        this.bucketType = bucketType;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getBucketType() {
        return bucketType;
    }
}
