/*
 * Holds the buckets that Jackson reads from a bucket listing.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of b2_list_buckets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListBucketsResponse {
    /**
     * Starts as an empty list, so a body without a buckets field gives an empty list rather than
     * null.
     */
    private List<Bucket> buckets = new ArrayList<>();

    public ListBucketsResponse() {
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<Bucket> buckets) {
        this.buckets = buckets;
    }
}
