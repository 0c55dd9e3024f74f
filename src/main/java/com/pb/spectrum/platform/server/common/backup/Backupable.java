package com.pb.spectrum.platform.server.common.backup;

import java.io.File;

/**
 * A service whose state can be backed up
 */
public interface Backupable {

    /**
     * Backs up the current state
     */
    void backup() throws Exception;

    /**
     * @return the file holding the backup, or null if there is none
     */
    File getZipFile() throws Exception;
}
