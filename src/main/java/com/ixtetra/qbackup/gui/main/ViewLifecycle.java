/*
 * Lifecycle callbacks for main-window views; every one defaults to doing nothing.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.gui.UiHelper;

interface ViewLifecycle extends UiHelper {

    default void onReady() {
    }

    default void onHidden() {
    }

    default void onDispose() {
    }
}
