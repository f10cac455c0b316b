package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One file version in the files list of b2_list_file_names and b2_list_file_versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {
    private String fileId;
    private String fileName;
    /**
     * A long, so sizes above 2 GiB fit. It stays 0 when neither contentLength nor size is present.
     */
    private long size;

    public FileInfo() {
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * API v2 names the size contentLength; the v1 listing calls it size.
     */
    @JsonProperty("contentLength")
    public long getSize() {
        return size;
    }

    /**
     * Reads either name but always writes contentLength.
     */
    @JsonProperty("contentLength")
    @JsonAlias("size")
    public void setSize(long size) {
        this.size = size;
    }
}
