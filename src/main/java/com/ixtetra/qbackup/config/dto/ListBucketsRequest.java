/*
 * Body for listing buckets, with the account id settable later through AccountIdHolder and the
 * bucket name fixed at construction.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_list_buckets. A null bucketName lists all buckets of the account.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListBucketsRequest implements AccountIdHolder {
    private String accountId;
    /**
     * Left out of the JSON when null because of NON_NULL, which is how the listing of all buckets
     * is requested.
     */
    private final String bucketName;

    public ListBucketsRequest(String accountId, String bucketName) {
        this.accountId = accountId;
        this.bucketName = bucketName;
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
}
