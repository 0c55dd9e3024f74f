/*
 * Manages snapshot repositories and their snapshots by name. A repository is registered at a
 * filesystem path with a compression flag and a SnapshotType. Snapshots in it can then be
 * generated, inspected, restored and deleted. The two state methods return parsed
 * SnapshotRepositoryState and SnapshotState objects; the other getters return plain strings.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot;

import java.nio.file.Path;

public interface SnapshotAPI {

  void registerSnapshotRepository(String name, Path path, boolean compress, SnapshotType type);

  void unregisterSnapshotRepository(String name);

  String getSnapshotRepository(String repository);

  SnapshotRepositoryState getSnapshotRepositoryState(String repository);

  SnapshotState getSnapshotState(String repository, String snapshot);

  String getSnapshotStatus(String repository, String snapshot);

  String generateSnapshot(String repository, String snapshot, boolean waitForCompletion);

  void restoreSnapshot(String repository, String snapshot, boolean waitForCompletion);

  void deleteSnapshot(String repository, String snapshot);

}
