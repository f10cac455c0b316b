/*
 * Holds localized user-facing strings for backup, restore and confirmation prompts, each looked up
 * once from the messages bundle when the class is initialised. Fields are read directly, so
 * changing a key here changes text everywhere the field is used.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.resources.I18n;

public class Messages {

    public static final String backupOpenStorage = lookup("backup.openStorage");
    public static final String backupSyncIndex = lookup("backup.startSynchronizeIndex");
    public static final String backupWalkFinished = lookup("backup.walkFinished");
    public static final String backupFinishingTree = lookup("backup.finishingTree");
    public static final String backupPutIndex = lookup("backup.startPutIndex");
    public static final String backupPutSnapshot = lookup("backup.startPutSnapshot");

    public static final String restoreOpenStorage = lookup("restore.openStorage");
    public static final String restoreStartFiles = lookup("restore.startFiles");
    public static final String restoreSymbolicLinks = lookup("restore.startSymbolicLinks");
    public static final String restoreHardLinks = lookup("restore.startHardLinks");
    public static final String restoreDirectoryAttributes = lookup("restore.settingDirectoryAttributes");

    public static final String confirmExitApplication = lookup("confirm.exitApplication");
    public static final String confirmDeleteProject = lookup("confirm.deleteProject");
    public static final String confirmCancelDeleteProject = lookup("confirm.cancelDeleteProject");

    /**
     * All lookups use the same messages bundle; a key's name does not always match its field name,
     * for example backupSyncIndex reads "backup.startSynchronizeIndex".
     */
    private static String lookup(String key) {
        return I18n.getString(I18n.messagesBundle, key);
    }

}
