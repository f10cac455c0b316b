package com.ixtetra.qbackup.process;

import com.ixtetra.qbackup.resources.I18n;

/**
 * Kind of run. The name is the folder of its logs and history under the project's logs path.
 */
public enum ProcessType {

    /**
     * These strings are folder names on disk; changing one leaves earlier logs and history unread.
     */
    BACKUP("backup"), RESTORE("restore");

    private final String name;

    ProcessType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The window shows the name from the enum resource bundle, e.g. "process.ProcessType.BACKUP".
        return I18n.getString(I18n.enumBundle, "process.ProcessType." + name());
    }
}
