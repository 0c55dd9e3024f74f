/*
 * Manages snapshots of the Elasticsearch index in a filesystem repository, keeping two rotating
 * generations under fixed names A and B. initialize must run after the setters and before any
 * other operation. When enabled, it registers the repository (creating the directory if needed)
 * and sets the initialized flag that gates most operations. When disabled, it unregisters the
 * repository. The newest snapshot is picked by end time, and takeSnapshot writes over the other
 * name so the previous generation survives; the operations are exposed over JMX and through the
 * backup hook.
 */
package com.pb.spectrum.platform.server.common.persistence.index.snapshot.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotRepositoryState;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotState;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotType;
import com.pb.spectrum.platform.server.common.persistence.index.snapshot.SnapshotManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Index Snapshot Manager JMX Bean
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.common:manager=IndexSnapshotManager",
        description = "Index Snapshot/Backup Manager")
public class SnapshotManagerImpl implements SnapshotManager {
    private static final Logger logger = LoggerFactory.getLogger(SnapshotManagerImpl.class);

    /**
     * All operations address this one repository name, so registration, lookup and deletion stay
     * consistent with each other.
     */
    private static final String SNAPSHOT_REPO_NAME = "spectrum_platform";
    /**
     * The two snapshot names alternate, so the repository never holds more than these two
     * generations.
     */
    private static final String SNAPSHOT_NAME_A = "latest_snapshot_a";
    private static final String SNAPSHOT_NAME_B  = "latest_snapshot_b";
    private static final String OBJECT_TYPE = "Index";

    private Client client;
    private boolean compressSnapshots;
    private String location;
    /**
     * Set only by initialize when enabled; while false, snapshot, restore and state queries do
     * nothing or return placeholders.
     */
    private boolean initialized;
    private boolean enabled;

    /**
     * @param client interface to elasticsearch
     */
    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * @param compressSnapshots if true,  compresses index snapshots
     */
    public void setCompressSnapshots(boolean compressSnapshots) {
        this.compressSnapshots = compressSnapshots;
    }

    /**
     * @param location of the index snapshots
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public void setEnabled(boolean enabled) {this.enabled = enabled;}

    /**
     * Completes the initialization of the object
     */
    public void initialize() throws IOException {
        if (enabled) {
            SnapshotRepositoryState state = client.getSnapshotRepositoryState(SNAPSHOT_REPO_NAME);
            // A null state means the repository is not yet registered; an existing registration is
            // reused as is, so location and compression settings only take effect on first
            // registration.
            if (state == null) {
                Path locationPath = Paths.get(location);
                if (!Files.exists(locationPath)) {
                    Files.createDirectories(locationPath);
                }
                logger.info("Registering index snapshot location at " + locationPath);
                client.registerSnapshotRepository(SNAPSHOT_REPO_NAME, locationPath, compressSnapshots, SnapshotType.fs);
                logger.info("Index backup repository status: " + client.getSnapshotRepositoryState(SNAPSHOT_REPO_NAME));
            } else {
                logger.info("Repository Status: " + state);
            }
            this.initialized = true;
        } else {
            // When disabled, any previously registered repository is removed so it no longer
            // appears as configured.
            client.unregisterSnapshotRepository(SNAPSHOT_REPO_NAME);
            logger.info("Index backups are disabled");
        }
    }

    /**
     * @return the snapshot repository configuration, or "unconfigured" if not initialized
     */
    @ManagedAttribute(description = "Configuration for index snapshot repository")
    public String getSnapshotRepository() {
        // Avoids calling the client for a repository that was never registered.
        if (!initialized) return "unconfigured";
        return client.getSnapshotRepository(SNAPSHOT_REPO_NAME);
    }

    @Override
    @ManagedOperation
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Create",
            exceptionConvertsToError = true,
            objectId = "Backup",
            objectType = OBJECT_TYPE)
    public void takeSnapshot() {
        if (!initialized) {
            logger.error("No backup location is configured.  Snapshots are disabled");
            return;
        }
        // Rotation picks the name not held by the newest snapshot: no snapshot gives A, latest B
        // gives A, and latest A gives B.
        String latestSnapshotName = getLatestSnapshotName();
        //Keep 2 generations of backups
        String oldestSnapshotName = (latestSnapshotName == null || SNAPSHOT_NAME_B.contentEquals(latestSnapshotName)) ?
                SNAPSHOT_NAME_A : SNAPSHOT_NAME_B;
        logger.debug("Latest {}", latestSnapshotName);
        logger.debug("Deleting {}", oldestSnapshotName);
        // Deletes the older generation so its name can be reused, while the newest snapshot stays
        // untouched until the new one is written.
        client.deleteSnapshot(SNAPSHOT_REPO_NAME, oldestSnapshotName);
        logger.info("Backing up index to {} ", Paths.get(location).normalize());
        client.generateSnapshot(SNAPSHOT_REPO_NAME, oldestSnapshotName, true);
        logger.info("Backup complete");
    }

    @Override
    @ManagedOperation
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Update",
            exceptionConvertsToError = true,
            objectId = "Restore",
            objectType = OBJECT_TYPE)
    public void restoreSnapshot() {
        if (!initialized) {
            logger.error("No backup location is configured.  Snapshots are disabled");
            return;
        }
        String snapshotName = getLatestSnapshotName();
        // The index list comes from the snapshot's own metadata, so only indices the snapshot
        // contains are dropped.
        SnapshotState state = client.getSnapshotState(SNAPSHOT_REPO_NAME, snapshotName);

        // delete existing indices
        state.getIndexNames().forEach(i -> client.deleteIndex(i));

        logger.info("Restoring index snapshot {}", snapshotName );
        client.restoreSnapshot(SNAPSHOT_REPO_NAME, snapshotName, true);
    }

    @Override
    @ManagedOperation
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Delete",
            exceptionConvertsToError = true,
            objectId = "Delete",
            objectType = OBJECT_TYPE)
    public void deleteSnapshot() {
        // Unlike the other operations, this is not gated by the initialized flag and removes both
        // generations.
        client.deleteSnapshot(SNAPSHOT_REPO_NAME, SNAPSHOT_NAME_A);
        client.deleteSnapshot(SNAPSHOT_REPO_NAME, SNAPSHOT_NAME_B);
    }

    /**
     * @return SnapshotRepositoryState
     */

    @Override
    @ManagedAttribute(description = "Status for index snapshot repository")
    public SnapshotRepositoryState getState() {
        // Returning null here also makes getLatestSnapshotName and getStatus return null before
        // initialization.
        if (!initialized) return null;
        return client.getSnapshotRepositoryState(SNAPSHOT_REPO_NAME);
    }

    /**
     * @return snapshot status/progress
     */
    @ManagedOperation
    public String getStatus() {
        String snapshotName = getLatestSnapshotName();
        return (snapshotName != null) ? client.getSnapshotStatus(SNAPSHOT_REPO_NAME, snapshotName) : null;
    }


    @Override
    public void backup() throws Exception {
        // Skips silently when not initialized, so a platform backup does not trigger the error log
        // in takeSnapshot.
        if (initialized) {
            takeSnapshot();
        }
    }

    /**
     * @return null
     */
    @Override
    public File getZipFile() throws Exception {
        // No archive is produced; the snapshot data stays in the repository directory.
        return null;
    }

    /**
     * Get the name of the most recent snapshot
     * @return the snapshot name, or null if there is none
     */
    private String getLatestSnapshotName() {
        SnapshotRepositoryState state = getState();
        if (state == null) return null;

        SnapshotState latest = null;
        for (SnapshotState snapshotState : state.getSnapshots()) {
            logger.debug("Latest: {}", (latest != null) ? latest.getName() + " at " + latest.getEndTime() : "null");
            logger.debug("Current: {}", snapshotState.getName() + " at " + snapshotState.getEndTime());
            // Only a strictly later end time replaces the current pick, so on a tie the snapshot
            // listed first is kept. For example, A ending at 10:00 and B ending at 10:05 yields B.
            if (latest == null || snapshotState.getEndTime().after(latest.getEndTime())) {
                latest = snapshotState;
            }
        }
        logger.debug("Latest = {}", (latest != null) ? latest.getName() : "null");
        return (latest != null) ? latest.getName() : null;

    }
}
