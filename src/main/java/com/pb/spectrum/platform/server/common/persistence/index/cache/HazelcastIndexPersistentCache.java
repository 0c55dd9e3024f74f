/*
 * Hazelcast entity cache that mirrors each write and removal into the index through IndexManager
 * and falls back to the index when a read misses. Each mutation runs the cache operation first and
 * the index call second, with synchronous set to true for single entities. Reads that return null
 * from the cache look the key up in the index and, on a hit, put the found value back into the
 * cache. entityClass is inherited from the parent cache.
 */
package com.pb.spectrum.platform.server.common.persistence.index.cache;

import com.hazelcast.map.IMap;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntry;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntryKey;
import com.pb.spectrum.platform.server.common.cache.hazelcast.HazelcastEntityCache;

import java.io.Serializable;
import java.lang.reflect.Field;

public class HazelcastIndexPersistentCache<K extends Serializable, V extends Serializable>
        extends HazelcastEntityCache<K, V> {

    private IndexManager indexManager;

    public HazelcastIndexPersistentCache(String schema, String name, IMap<CacheEntryKey, CacheEntry> map, Field idField,
                                         Class<? extends V> entityClass, IndexManager indexManager) {
        // Raw cast so a Class of a subtype of V fits the parent constructor's parameter.
        super(schema, name, map, idField, (Class) entityClass);
        this.indexManager = indexManager;
    }

    @Override
    public void putAndUnlock(V value) {
        super.putAndUnlock(value);
        // Indexed after the cache entry is stored and unlocked. If indexing throws, the cache
        // already holds the new value.
        indexManager.persist(value, true);
    }

    @Override
    public void unlock(K key) {
        // Only releases the lock; nothing is written to or removed from the index.
        super.unlock(key);
    }

    @Override
    public V remove(K key) {
        final V value = super.remove(key);
        // The index delete runs even when the cache held no entry for the key.
        indexManager.remove(entityClass, key, true);
        return value;
    }

    @Override
    public void removeAll() {
        super.removeAll();

        // A match-all search makes the bulk delete clear every document in this entity class's
        // index, with no refresh requested.
        SearchBuilder searchBuilder = SearchBuilder.builder().query(QueryBuilder.builder().matchAll());
        indexManager.removeBulk(entityClass, searchBuilder.build(), false);
    }

    @Override
    public V get(K key) {
        V value = super.get(key);
        return load(key, value);
    }

    @Override
    public V lockAndGet(K key) {
        V value = super.lockAndGet(key);
        return load(key, value);
    }

    @Override
    public V tryLockAndGet(K key, long time) {
        V value = super.tryLockAndGet(key, time);
        return load(key, value);
    }

    @Override
    public void delete() {
        super.delete();
        // removeAll runs super.removeAll on the just-deleted cache as well as clearing the index.
        removeAll();
    }

    // Falls back to the index on a cache miss and caches what it finds
    private V load(K key, V value) {
        if(value == null) {
            value = indexManager.find(entityClass, key);
            if(value != null) {
                // put is not overridden in this class, so repopulating the cache from the index
                // does not write the value back to the index.
                put(value);
            }
        }
        return value;
    }
}
