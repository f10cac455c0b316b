/*
 * Names one file version to delete by both its name and its id, fixed at construction; Jackson
 * writes them through the getters and omits either one when it is null.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of b2_delete_file_version.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteFileVersionRequest {
    private final String fileName;
    private final String fileId;

    public DeleteFileVersionRequest(String fileName, String fileId) {
        this.fileName = fileName;
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileId() {
        return fileId;
    }
}
