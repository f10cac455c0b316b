/*
 * Holds one page of a file listing as Jackson reads it, ignoring unknown fields.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of b2_list_file_names and b2_list_file_versions. nextFileName is null on the last page;
 * nextFileId is only sent by b2_list_file_versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListFilesResponse {
    /**
     * Empty by default, so a body without a files field yields an empty list rather than null.
     */
    private List<FileInfo> files = new ArrayList<>();
    /**
     * Together with nextFileId, gives the start of the next page; passing them back as
     * startFileName and startFileId of a ListFilesQuery continues the listing where this page
     * ended.
     */
    private String nextFileName;
    private String nextFileId;

    public ListFilesResponse() {
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public String getNextFileName() {
        return nextFileName;
    }

    public void setNextFileName(String nextFileName) {
        this.nextFileName = nextFileName;
    }

    public String getNextFileId() {
        return nextFileId;
    }

    public void setNextFileId(String nextFileId) {
        this.nextFileId = nextFileId;
    }
}
