/*
 * Holds the paging query for the file listing calls; Jackson writes it through the getters and
 * drops null fields. Every field has a setter so a caller can fill them one by one before sending.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_list_file_names and b2_list_file_versions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListFilesQuery {
    private String bucketId;
    /**
     * Together with startFileId, sets where the page begins; null leaves the start out of the
     * JSON, so the listing starts at the first file.
     */
    private String startFileName;
    private String startFileId;
    /**
     * An int, so NON_NULL never drops it: a count that was never set is written as 0.
     */
    private int maxFileCount;
    /**
     * When set, only file names beginning with this text are listed; null omits the filter.
     */
    private String prefix;

    public ListFilesQuery() {
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getStartFileName() {
        return startFileName;
    }

    public void setStartFileName(String startFileName) {
        this.startFileName = startFileName;
    }

    public String getStartFileId() {
        return startFileId;
    }

    public void setStartFileId(String startFileId) {
        this.startFileId = startFileId;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
