/*
 * Read-only view of one snapshot as reported by the cluster, filled by Jackson through field-level
 * @JsonProperty names rather than setters. Unknown properties are ignored, so extra keys in the
 * response do not break parsing. Missing object properties leave fields null, while missing
 * numeric and boolean ones keep 0 and false. The nested Shards class carries the shard counts the
 * same way.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapshotState {

  /**
   * The JSON key is "snapshot", exposed as getName.
   */
  @JsonProperty("snapshot")
  private String name;

  @JsonProperty
  private String uuid;

  @JsonProperty("version_id")
  private String versionId;

  @JsonProperty
  private String version;

  /**
   * Read from the "indices" array.
   */
  @JsonProperty("indices")
  private List<String> indexNames;

  @JsonProperty("include_global_state")
  private boolean includeGlobalState;

  @JsonProperty
  private String state;

  /**
   * start_time and start_time_in_millis are separate properties, each read on its own, so one can
   * be set while the other keeps its default.
   */
  @JsonProperty("start_time")
  private Date startTime;

  @JsonProperty("start_time_in_millis")
  private long startTimeInMillis;

  @JsonProperty("end_time")
  private Date endTime;

  @JsonProperty("end_time_in_millis")
  private long endTimeInMillis;

  @JsonProperty("duration_in_millis")
  private long durationInMillis;

  /**
   * Each failure stays an untyped map of JSON keys to values; the list is null when the property
   * is absent.
   */
  @JsonProperty
  private List<Map<String, Object>> failures;

  @JsonProperty
  private Shards shards;

  /**
   * The no-arg constructor lets Jackson create the object before filling the fields by reflection.
   */
  public SnapshotState() {}

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the uuid
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * @return the versionId
   */
  public String getVersionId() {
    return versionId;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @return the indexNames
   */
  public List<String> getIndexNames() {
    return indexNames;
  }

  /**
   * @return the includeGlobalState
   */
  public boolean isIncludeGlobalState() {
    return includeGlobalState;
  }

  /**
   * @return the state
   */
  public String getState() {
    return state;
  }

  /**
   * @return the startTime
   */
  public Date getStartTime() {
    return startTime;
  }

  /**
   * @return the startTimeInMillis
   */
  public long getStartTimeInMillis() {
    return startTimeInMillis;
  }

  /**
   * @return the endTime
   */
  public Date getEndTime() {
    return endTime;
  }

  /**
   * @return the endTimeInMillis
   */
  public long getEndTimeInMillis() {
    return endTimeInMillis;
  }

  /**
   * @return the failures
   */
  public List<Map<String, Object>> getFailures() {
    return failures;
  }

  /**
   * @return the shards
   */
  public Shards getShards() {
    return shards;
  }

  @Override
  public String toString() {
    return "SnapshotState [name=" + name + ", uuid=" + uuid + ", versionId=" + versionId + ", version=" + version
        + ", indexNames=" + indexNames + ", includeGlobalState=" + includeGlobalState + ", state=" + state
        + ", startTime=" + startTime + ", startTimeInMillis=" + startTimeInMillis + ", endTime=" + endTime
        + ", endTimeInMillis=" + endTimeInMillis + ", durationInMillis=" + durationInMillis + ", failures=" + failures
        + ", shards=" + shards + "]";
  }

  /**
   * Shard counts for the snapshot. Unlike the outer class, this class is not annotated to ignore
   * unknown properties, so an extra key inside shards fails parsing unless the mapper is
   * configured otherwise.
   */
  @JsonTypeName
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Shards {

    /**
     * Same role as the outer no-arg constructor.
     */
    public Shards() {};

    @JsonProperty
    private int total;

    @JsonProperty
    private int failed;

    @JsonProperty
    private int successful;

    /**
     * @return the total
     */
    public int getTotal() {
      return total;
    }

    /**
     * @return the failed
     */
    public int getFailed() {
      return failed;
    }

    /**
     * @return the successful
     */
    public int getSuccessful() {
      return successful;
    }

    @Override
    public String toString() {
      return "Shards [total=" + total + ", failed=" + failed + ", successful=" + successful + "]";
    }

  }

}
