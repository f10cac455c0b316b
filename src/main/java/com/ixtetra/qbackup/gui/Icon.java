/*
 * Holds the GUI's bitmap icons, each constant loading its PNG from the images resource folder once
 * when the enum class initialises and then handing out that same Image through getImage. Constants
 * are grouped by the prefixes XS, SM and LG, which match the subfolders xs, sm and lg, and file
 * names are given relative to /com/ixtetra/qbackup/gui/images/.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.Errors;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.image.Image;

public enum Icon {

    QBACKUP_LOGO_16("qbackup-logo-16.png"),
    QBACKUP_LOGO_48("qbackup-logo-48.png"),

    XS_QUESTION("xs/question4.png"),

    SM_STORAGE("sm/database3.png"),
    SM_RESTORE("sm/download4.png"),
    SM_LOG("sm/file-text2.png"),
    SM_WARNING("sm/warning.png"),
    SM_CANCEL("sm/stop.png"),
    SM_ARROW_DOWN("sm/arrow-down8.png"),
    SM_ARROW_UP("sm/arrow-up8.png"),
    SM_ARROW_LEFT("sm/arrow-left8.png"),
    SM_ARROW_RIGHT("sm/arrow-right8.png"),
    SM_EXPORT("sm/upload.png"),
    SM_IMPORT("sm/download.png"),
    SM_STORAGE_USAGE("sm/pie-chart5.png"),
    SM_SUCCEEDED("sm/checkmark3-green.png"),
    SM_CANCELLED("sm/cancelled.png"),
    SM_RUNNING("sm/play4.png"),
    SM_PLUS("sm/plus3.png"),
    SM_EDIT("sm/pencil7.png"),
    SM_FILE("sm/file-empty.png"),
    SM_FOLDER("sm/folder3.png"),
    SM_RELOAD("sm/loop3.png"),
    SM_INCLUDE("sm/stack-plus.png"),
    SM_EXCLUDE("sm/stack-minus.png"),
    SM_OPTIONS("sm/cog6.png"),
    SM_MAINTENANCE("sm/wrench.png"),

    /**
     * Same image as SM_FOLDER; FileIcons reads SM_FOLDER while it is initialised, so this constant
     * must not call back into FileIcons.
     */
    SM_STORAGE_TYPE_LOCAL("sm/folder3.png"),
    SM_STORAGE_TYPE_SFTP("sm/server.png"),
    SM_STORAGE_TYPE_S3("sm/amazon-s3.png"),
    SM_STORAGE_TYPE_GOOGLE_CLOUD("sm/google-cloud-storage.png"),
    SM_STORAGE_TYPE_AZURE("sm/microsoft-azure-storage.png"),
    SM_STORAGE_TYPE_ORACLE_CLOUD("sm/oracle-cloud-storage.png"),
    SM_STORAGE_TYPE_RACKSPACE("sm/rackspace-storage.png"),
    SM_STORAGE_TYPE_B2("sm/b2-storage.png"),
    SM_STORAGE_TYPE_S3_COMPATIBLE("sm/s3-compatible-storage.png"),
    SM_STORAGE_TYPE_SWIFT("sm/swift-storage.png"),
    SM_HOME("sm/home2.png"),
    SM_CHECKMARK("sm/checkmark3.png"),
    SM_ADD_FILES("sm/files-empty.png"),
    SM_ADD_PATHS("sm/file-text.png"),
    SM_DELETE("sm/cross2.png"),
    SM_SORT_ASC("sm/sort-alpha-asc.png"),

    LG_NEW_PROJECT("lg/file-plus.png"),
    LG_EDIT_PROJECT("lg/cog6.png"),
    LG_DELETE_PROJECT("lg/cross2.png"),
    LG_COPY_PROJECT("lg/copy3.png"),
    LG_BACKUP("lg/play3.png"),
    LG_STORAGE("lg/database3.png"),
    LG_LOG("lg/file-text2.png"),
    LG_MERGE_PROCESS_INFO("lg/database-refresh.png"),
    LG_PREFERENCES("lg/wrench.png"),
    LG_REGISTER_SERIAL_CODE("lg/key.png");

    /**
     * Loaded once per constant; constants that name the same file still each hold their own Image
     * object.
     */
    private final Image image;

    Icon(Image image) {
        this.image = image;
    }

    Icon(String name) {
        // The resource path is absolute on the classpath, so it does not depend on this class's
        // package. Try-with-resources closes the stream after the Image has read it.
        try (InputStream stream = Icon.class.getResourceAsStream("/com/ixtetra/qbackup/gui/images/" + name)) {
            image = new Image(stream);
        } catch (IOException e) {
            // A checked IOException here can only come from closing the stream. Errors.classify
            // turns it into what is thrown, so the failure surfaces while the enum class
            // initialises.
            throw Errors.classify(e);
        }
    }

    public Image getImage() {
        return image;
    }

}
