/*
 * Base type for storage forms, each exposing the StorageConfig it edits.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.FormPane;

abstract class StoragePaneBase extends FormPane implements ProjectDialogPane {

    abstract StorageConfig getStorageConfig();

}
