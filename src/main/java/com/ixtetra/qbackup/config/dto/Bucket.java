/*
 * Maps one bucket entry of the bucket responses to its id and name; Jackson fills it through the
 * setters and drops every other field because unknown properties are ignored.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A bucket as returned by b2_create_bucket and b2_list_buckets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bucket {
    private String bucketId;
    private String bucketName;

    public Bucket() {
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
