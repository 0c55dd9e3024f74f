/*
 * Composite map key of schema, cache name and entity key, so several caches can share one
 * Hazelcast map without their entries colliding.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of one cached entity: several caches may share one map
 */
public class CacheEntryKey implements Serializable {

    private String schema;
    private String name;
    private Serializable key;

    public CacheEntryKey(String schema, String name, Serializable key) {
        this.schema = schema;
        this.name = name;
        this.key = key;
    }

    /**
     * HazelcastEntityCache filters entries by the attribute paths __key.schema and __key.name, so
     * renaming schema or name breaks that query.
     */
    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public Serializable getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheEntryKey)) {
            return false;
        }
        CacheEntryKey other = (CacheEntryKey) o;
        // All three parts take part, compared with Objects.equals, so null parts match only null.
        return Objects.equals(schema, other.schema) && Objects.equals(name, other.name)
                && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name, key);
    }

    @Override
    public String toString() {
        // Dotted form used in lock error messages, e.g. schema "s", name "users", key 7 gives
        // "s.users.7".
        return schema + "." + name + "." + key;
    }
}
