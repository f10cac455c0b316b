package com.ixtetra.qbackup.config.dto;

import java.util.List;

/**
 * One page of a file listing, as B2Client hands it to B2Storage. Not sent as JSON.
 */
public class ListFilesPage {
    private final List<FileInfo> b2Objects;
    /**
     * True means another page follows, starting at nextListObjectsMarker.
     */
    private final boolean truncated;
    private final FileMarker nextListObjectsMarker;

    /**
     * The list is kept as passed in.
     */
    public ListFilesPage(List<FileInfo> b2Objects, boolean truncated, FileMarker nextListObjectsMarker) {
        this.b2Objects = b2Objects;
        this.truncated = truncated;
        this.nextListObjectsMarker = nextListObjectsMarker;
    }

    public List<FileInfo> getB2Objects() {
        return b2Objects;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public FileMarker getNextListObjectsMarker() {
        return nextListObjectsMarker;
    }
}
