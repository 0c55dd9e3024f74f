/*
 * Jackson target for a repository's snapshot listing: the snapshots array is read into a list of
 * SnapshotState, and the list stays null if the property is missing.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnapshotRepositoryState {

  @JsonProperty
  private List<SnapshotState> snapshots;

  /**
   * @return the snapshots
   */
  public List<SnapshotState> getSnapshots() {
    return snapshots;
  }

  @Override
  public String toString() {
    return "SnapshotState [snapshots=" + snapshots + "]";
  }

}
