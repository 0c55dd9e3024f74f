/*
 * Declares the index lifecycle operations: an existence check, creation with shard and replica
 * counts and optional mappings, deletion, and mapping updates on an existing index.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

public interface IndexAPI {

    public boolean indexExists(String indexName);

    public void createIndex(String name, int shards, int replicas);

    public void createIndex(String name, int shards, int replicas,
            MappingSettings settings);

    public void deleteIndex(String name);

    public void updateMapping(String indexName, MappingSettings settings);

}
