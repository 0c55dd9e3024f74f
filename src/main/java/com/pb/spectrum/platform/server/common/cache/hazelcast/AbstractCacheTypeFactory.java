/*
 * Holds a static registry mapping each CacheType to one factory. Subclasses add themselves through
 * registerCacheTypeFactory, callers look the factory up by type, then call createCache with the
 * schema, names, entity class, configuration and Hazelcast instance. Registering a type again
 * replaces the earlier factory.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the caches of one cache type; the factories register themselves by type
 */
public abstract class AbstractCacheTypeFactory {

    /**
     * ConcurrentHashMap lets registration and lookup happen on different threads; it rejects null
     * keys and values, so a null type or factory throws NullPointerException.
     */
    private static final Map<CacheType, AbstractCacheTypeFactory> factories = new ConcurrentHashMap<>();

    protected static void registerCacheTypeFactory(CacheType cacheType, AbstractCacheTypeFactory factory) {
        factories.put(cacheType, factory);
    }

    /**
     * @return the factory registered for the type, or null
     */
    public static AbstractCacheTypeFactory getCacheTypeFactory(CacheType cacheType) {
        return factories.get(cacheType);
    }

    public abstract <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(String schema,
            String name, String cacheName, Class<V> entityClass, EntityCacheConfiguration configuration,
            HazelcastInstance hazelcastInstance);
}
