package com.ixtetra.qbackup.gui;

/**
 * What the user chose to delete in the ProjectDeleteConfirmDialog.
 */
public final class ProjectDeleteResult {

    /**
     * Set from the dialog's project checkbox; the constructor takes the three flags in checkbox
     * order: project, storage, bucket.
     */
    private final boolean deleteWorkspace;
    private final boolean deleteStorage;
    /**
     * When built by the dialog, true only if deleteStorage is true as well.
     */
    private final boolean deleteEmptyBucket;

    public ProjectDeleteResult(boolean deleteWorkspace, boolean deleteStorage, boolean deleteEmptyBucket) {
        this.deleteWorkspace = deleteWorkspace;
        this.deleteStorage = deleteStorage;
        this.deleteEmptyBucket = deleteEmptyBucket;
    }

    /**
     * Whether the projects are removed from the workspace.
     */
    public boolean isDeleteWorkspace() {
        return deleteWorkspace;
    }

    /**
     * Whether the backup data in each project's storage is deleted.
     */
    public boolean isDeleteStorage() {
        return deleteStorage;
    }

    /**
     * Whether a bucket or container left empty by the storage delete is deleted too.
     */
    public boolean isDeleteEmptyBucket() {
        return deleteEmptyBucket;
    }
}
