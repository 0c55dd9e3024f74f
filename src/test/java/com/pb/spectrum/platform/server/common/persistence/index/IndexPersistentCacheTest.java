/*
 * Tests the PersistentIndex cache type: a Hazelcast map in front of the items index, written to
 * the index on putAndUnlock and loaded from it on a miss. Every test begins with the index absent,
 * and creating a cache must create it. Caches of different names share the one map items-cache,
 * whose entries are keyed by the factory's first argument, the cache name and the id, and
 * removeAll on one cache must leave the other's entries readable.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.platform.server.common.cache.hazelcast.AbstractCacheTypeFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntry;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntryKey;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IndexPersistentCacheTest {

    private static final String MAP = "items-cache";

    private static HazelcastInstance hazelcast;
    private static IndexManagerImpl indexManager;
    private static Client client;

    @BeforeAll
    static void start() throws IOException {
        indexManager = LocalIndexServer.context().getBean(IndexManagerImpl.class);
        client = LocalIndexServer.context().getBean(Client.class);
        hazelcast = LocalIndexServer.hazelcast();
    }

    @AfterAll
    static void stop() {
        // The member is shut down before the index is deleted; the node itself is left to
        // LocalIndexServer.
        hazelcast.shutdown();
        indexManager.unregisterIndex(Item.class);
    }

    @BeforeEach
    void startWithoutTheIndex() {
        // Registering first means the unregister always has an existing index to delete, so every
        // test starts with no items index whatever ran before.
        indexManager.registerIndex(Item.class);
        indexManager.unregisterIndex(Item.class);
    }

    @Test
    void writesThroughToTheIndexAndReadsThroughFromIt() {
        EntityCache<String, Item> cache = createCache("items");
        // Creating the cache registers the index for Item.
        assertTrue(client.indexExists("items"));

        // The lock taken here is released by putAndUnlock, which writes to the index as well as to
        // the map.
        cache.lockAndGet("k1");
        cache.putAndUnlock(new Item("k1", 7));
        assertEquals(7, indexManager.find(Item.class, "k1").count);

        IMap<CacheEntryKey, CacheEntry> map = hazelcast.getMap(MAP);
        // The key the map holds for id k1 of the cache items under test.
        CacheEntryKey key = new CacheEntryKey("test", "items", "k1");
        // After evictAll the entry is gone from the map; get must load it from the index and put
        // it back into the map.
        map.evictAll();
        assertFalse(map.containsKey(key));
        assertEquals(7, cache.get("k1").count);
        assertTrue(map.containsKey(key));

        // remove returns the old value and deletes the document from the index as well.
        assertEquals(7, cache.remove("k1").count);
        assertNull(indexManager.find(Item.class, "k1"));
    }

    @Test
    void removeAllEmptiesTheIndexAndLeavesOtherCachesOfTheMap() {
        EntityCache<String, Item> cache = createCache("items");
        EntityCache<String, Item> other = createCache("others");
        cache.lockAndGet("k2");
        cache.putAndUnlock(new Item("k2", 2));
        // A plain put, with no lock taken, into the second cache of the same map.
        other.put(new Item("k3", 3));

        // Clears this cache's entries, while other's k3 in the shared map must stay readable.
        cache.removeAll();

        assertNull(indexManager.find(Item.class, "k2"));
        assertNull(cache.get("k2"));
        assertNotNull(other.get("k3"));
    }

    private static EntityCache<String, Item> createCache(String name) {
        // Each cache here uses the same first argument, map and entity class; only the name
        // varies.
        return AbstractCacheTypeFactory.getCacheTypeFactory(CacheType.PersistentIndex).createCache("test", name, MAP,
                Item.class, new EntityCacheConfiguration(), hazelcast);
    }
}
