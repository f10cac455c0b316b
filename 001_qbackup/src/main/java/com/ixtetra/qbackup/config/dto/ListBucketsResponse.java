package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of b2_list_buckets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListBucketsResponse {
    private List<Bucket2> buckets = new ArrayList<>();

    public ListBucketsResponse() {
    }

    public List<Bucket2> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<Bucket2> buckets) {
        this.buckets = buckets;
    }
}
