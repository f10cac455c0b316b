package com.ixtetra.qbackup.process;

/**
 * Kind of run. The name is the folder of its logs and history under the project's logs path.
 */
public enum ProcessType {

    BACKUP("backup"), RESTORE("restore");

    private final String name;

    ProcessType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
