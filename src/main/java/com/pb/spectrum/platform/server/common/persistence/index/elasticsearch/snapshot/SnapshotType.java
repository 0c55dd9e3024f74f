package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot;

/**
 * Constant names are sent as the repository type, so renaming a constant changes the request.
 */
public enum SnapshotType {
  fs, // filesystem
  source, // source-only, delegating to fs
}
