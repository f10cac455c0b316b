/*
 * Navigation actions that ShortcutBindings looks up in a command map.
 */
package com.ixtetra.qbackup.gui;

public enum NavigationCommand {
    HOME, BACK, FORWARD, NEW_PROJECT, EDIT_PROJECT, DELETE_PROJECT, COPY_PROJECT, BACKUP, STORAGE, LOG, MERGE_PROCESS_INFO, PREFERENCES, LICENSE
}
