package com.ixtetra.qbackup.config.dto;

/**
 * What B2Storage asks B2Client to list. Not sent as JSON: B2Client turns it into a ListFilesQuery.
 */
public class ListFilesRequest {
    private String bucketName;
    private String prefix;
    private String delimiter;
    private Integer maxFileCount;
    /**
     * Never null: B2Client reads the start name and id from it on every request.
     */
    private FileMarker listObjectsMarker = new FileMarker(null, null);

    public ListFilesRequest() {
    }

    /**
     * Each with-method changes this object and returns it for chaining.
     */
    public ListFilesRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public ListFilesRequest withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public ListFilesRequest withDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    /**
     * Pass new FileMarker(null, null) to start over; a null marker breaks the never-null rule on
     * the field.
     */
    public ListFilesRequest withListObjectsMarker(FileMarker listObjectsMarker) {
        setListObjectsMarker(listObjectsMarker);
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Null means the largest page B2Client asks for.
     */
    public Integer getMaxFileCount() {
        return maxFileCount;
    }

    public FileMarker getListObjectsMarker() {
        return listObjectsMarker;
    }

    /**
     * Same rule as the field: callers must not pass null.
     */
    public void setListObjectsMarker(FileMarker listObjectsMarker) {
        this.listObjectsMarker = listObjectsMarker;
    }
}
