/*
 * Contract for project dialog pages: an optional activation hook that does nothing by default,
 * plus a status message.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.gui.UiHelper;

interface ProjectDialogPane extends UiHelper {

   default void setActive(boolean active) {}

   String getStatusMessage();

}
