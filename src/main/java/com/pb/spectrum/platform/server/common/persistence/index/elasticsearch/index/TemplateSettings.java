/*
 * Index template body: the same settings, mappings and aliases as IndexSettings, plus the index
 * name patterns the template applies to.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TemplateSettings extends IndexSettings {

    @JsonProperty("index_patterns")
    private String[] indexPatterns;

    public TemplateSettings(int shards, int replicas) {
        super(shards, replicas);
    }

    public TemplateSettings(int shards, int replicas, MappingSettings mappings) {
        super(shards, replicas, mappings);
    }

    /**
     * A varargs parameter, so one or more patterns may be passed, and the array is stored as
     * given.
     */
    public void setIndexPatterns(String... indexPatterns) {
        this.indexPatterns = indexPatterns;
    }

}
