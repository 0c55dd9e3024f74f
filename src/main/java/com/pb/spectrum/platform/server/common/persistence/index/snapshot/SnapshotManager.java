package com.pb.spectrum.platform.server.common.persistence.index.snapshot;

import com.pb.spectrum.platform.server.common.backup.Backupable;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotRepositoryState;

/**
 * Service used to manage one or more snapshots of the elasticsearch server index
 */
public interface SnapshotManager extends Backupable {

    /**
     * Save a snapshot of the current state of the search index
     */
    public void takeSnapshot();

    /**
     * Reinitializes the index to the state saved in the latest snapshot.
     */
    public void restoreSnapshot();

    /**
     * Get status/configuration information on the snapshot repository
     * @return SnapshotRepositoryState
     */
    public SnapshotRepositoryState getState();

    /**
     * Deletes the saved snapshots from the snapshot repository
     */
    public void deleteSnapshot();
}
