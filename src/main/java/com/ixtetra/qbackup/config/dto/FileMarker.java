package com.ixtetra.qbackup.config.dto;

/**
 * Position in a file listing: the name and id of the first file of the next page. Both may be
 * null.
 */
public class FileMarker {
    /**
     * Both null marks the start of a listing, as in ListFilesRequest's default.
     */
    private final String fileName;
    private final String fileId;

    public FileMarker(String fileName, String fileId) {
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
