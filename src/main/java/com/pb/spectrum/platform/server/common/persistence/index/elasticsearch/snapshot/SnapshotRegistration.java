/*
 * Builds the request body for registering a snapshot repository. Jackson writes the private fields
 * under their @JsonProperty names, giving a top-level type and a flat map of string settings.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnapshotRegistration {

  @JsonProperty("type")
  private String type;

  @JsonProperty("settings")
  private Map<String, String> settings = new HashMap<>();

  /**
   * Example: (source, true, path p) yields type "source" and settings delegate_type "fs", compress
   * "true", location p.toString(); with fs the delegate_type entry is absent.
   */
  public SnapshotRegistration(SnapshotType type, boolean compress, Path location) {
    this.type = type.toString();
    if (type == SnapshotType.source) {
      settings.put("delegate_type", SnapshotType.fs.toString());
    }
    settings.put("compress", Boolean.valueOf(compress).toString());
    settings.put("location", location.toString());
  }

}
