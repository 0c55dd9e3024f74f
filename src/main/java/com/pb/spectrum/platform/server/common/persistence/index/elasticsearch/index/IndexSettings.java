/*
 * Builds the body for creating an index: a settings block with shard and replica counts, the
 * mappings, and optional aliases. Each of the three parts is left out of the JSON while it is
 * null. The no-arg constructor therefore yields an empty object, and callers fill in the parts
 * through the setters or addAlias.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

@JsonTypeName
public class IndexSettings {

    @JsonProperty("settings")
    @JsonInclude(Include.NON_NULL)
    private Settings settings;

    @JsonProperty("mappings")
    @JsonInclude(Include.NON_NULL)
    private MappingSettings mappings;

    @JsonProperty("aliases")
    @JsonInclude(Include.NON_NULL)
    private Map<String, AliasSettings> aliases;

    public IndexSettings() {

    }

    /**
     * Supplies an empty MappingSettings, so a mappings block still appears in the output.
     */
    public IndexSettings(int shards, int replicas) {
        this(shards, replicas, new MappingSettings());
    }

    public IndexSettings(int shards, int replicas, MappingSettings mappings) {
        this.settings = new Settings(shards, replicas);
        this.mappings = mappings;
    }

    public void setMappings(MappingSettings mappings) {
        this.mappings = mappings;
    }

    /**
     * After this call, addAlias writes into the supplied map itself.
     */
    public void setAliases(Map<String, AliasSettings> aliases) {
        this.aliases = aliases;
    }

    /**
     * Creates the map lazily on first use, and a repeated name replaces the earlier settings. It
     * returns this, so calls can be chained, e.g. addAlias("a",
     * AliasSettings.DEFAULT).addAlias("b", new AliasSettings(true)).
     */
    public IndexSettings addAlias(String name, AliasSettings settings) {
        if (aliases == null) {
            aliases = new HashMap<String, AliasSettings>();
        }

        aliases.put(name, settings);

        return this;
    }

    @JsonTypeName
    @JsonInclude(Include.NON_NULL)
    class Settings {

        @JsonProperty("number_of_shards")
        private int shards;
        @JsonProperty("number_of_replicas")
        private int replicas;

        public Settings(int shards, int replicas) {
            this.shards = shards;
            this.replicas = replicas;
        }

    }

}
