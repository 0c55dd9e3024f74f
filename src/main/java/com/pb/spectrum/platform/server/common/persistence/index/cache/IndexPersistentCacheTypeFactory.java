/*
 * Builds index-backed entity caches. For each createCache call it registers the entity class as an
 * index type, finds the class's @Id field, and wraps the Hazelcast map named cacheName in a
 * HazelcastIndexPersistentCache that shares this factory's IndexManager. afterPropertiesSet
 * registers the factory under CacheType.PersistentIndex. setIndexManager must be called before
 * createCache.
 */
package com.pb.spectrum.platform.server.common.persistence.index.cache;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.common.cache.hazelcast.AbstractCacheTypeFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntry;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntryKey;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexPersistentCacheTypeFactory extends AbstractCacheTypeFactory {

    private static final Logger logger = LoggerFactory.getLogger(IndexPersistentCacheTypeFactory.class);

    private IndexManager indexManager;

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(String schema, String name,
                                                                                          String cacheName,
                                                                                          Class<V> entityClass,
                                                                                          EntityCacheConfiguration configuration,
                                                                                          HazelcastInstance hazelcastInstance) {
        logger.debug("Creating index cache: {}.{}.{} with class {}: {}",
                schema, name, cacheName, entityClass, configuration);

        // Registration happens before the key field is looked up, so a class without an @Id field
        // stays registered even though createCache then throws.
        indexManager.registerIndex(entityClass);

        Field keyField = getKeyField(entityClass);

        // The map is looked up by cacheName alone; schema and name go only to the cache object.
        IMap<CacheEntryKey, CacheEntry> cacheMap = hazelcastInstance.getMap(cacheName);
        return new HazelcastIndexPersistentCache<K, V>(schema, name, cacheMap, keyField, entityClass, indexManager);
    }

    public void afterPropertiesSet() {
        registerCacheTypeFactory(CacheType.PersistentIndex, this);
    }

    protected Field getKeyField(Class<?> entityClass) {
        List<Field> fields = findFields(entityClass);
        Field keyField = null;
        for (Field field : fields) {
            if(field.getAnnotation(Id.class) != null) {
                keyField = field;
                break;
            }
        }
        if(keyField == null) {
            throw new IllegalArgumentException("Entity class [" + entityClass +
                    "] does not have a field annotated with @Id");
        }
        // Lets the cache and the index read and set a private id field through reflection.
        keyField.setAccessible(true);
        return keyField;
    }

    private List<Field> findFields(Class<?> clazz) {
        // Ends the recursion once getSuperclass returns null past Object, which declares no
        // fields.
        if(clazz == null) {
            return Collections.emptyList();
        }
        List<Field> fields = new ArrayList<>();
        Collections.addAll(fields, clazz.getDeclaredFields());
        fields.addAll(findFields(clazz.getSuperclass()));

        return fields;
    }

}
