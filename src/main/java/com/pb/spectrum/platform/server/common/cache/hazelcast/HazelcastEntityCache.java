/*
 * Implements EntityCache over one Hazelcast map that may be shared: every key is wrapped in a
 * CacheEntryKey carrying this cache's schema and name, and every value in a CacheEntry. Puts
 * derive the key by reading the entity's id field reflectively. Locks are taken on the wrapped
 * key, so a lockAndGet or successful tryLockAndGet must be followed by putAndUnlock or unlock for
 * the same id.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;
import com.pb.spectrum.api.cache.EntityCache;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Entity cache kept in a Hazelcast map, keyed by schema, cache name and entity id
 */
public class HazelcastEntityCache<K extends Serializable, V extends Serializable> implements EntityCache<K, V> {

    private final String schema;
    private final String name;
    private final IMap<CacheEntryKey, CacheEntry> map;
    private final Field idField;
    protected final Class<V> entityClass;

    public HazelcastEntityCache(String schema, String name, IMap<CacheEntryKey, CacheEntry> map, Field idField,
                                Class<V> entityClass) {
        this.schema = schema;
        this.name = name;
        this.map = map;
        this.idField = idField;
        this.entityClass = entityClass;
    }

    @Override
    public V get(K key) {
        return read(key);
    }

    @Override
    public void put(V value) {
        // set, unlike put, does not return the previous value.
        map.set(entryKey(idOf(value)), new CacheEntry(value));
    }

    @Override
    public V lockAndGet(K key) {
        // Blocks until the key's lock is acquired; the read below runs while it is held.
        map.lock(entryKey(key));
        return read(key);
    }

    @Override
    public V tryLockAndGet(K key, long time) {
        CacheEntryKey entryKey = entryKey(key);
        try {
            // A false result means the wait timed out; it becomes the IllegalStateException the
            // interface documents.
            if (!map.tryLock(entryKey, time, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Could not lock " + entryKey + " within " + time + "ms");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while locking " + entryKey, e);
        }
        return read(key);
    }

    @Override
    public void putAndUnlock(V value) {
        // Writing before unlocking keeps the old value hidden from the next lock holder; the
        // entity's id must equal the locked key, or a different key is unlocked.
        put(value);
        map.unlock(entryKey(idOf(value)));
    }

    @Override
    public void unlock(K key) {
        map.unlock(entryKey(key));
    }

    @Override
    public V remove(K key) {
        return valueOf(map.remove(entryKey(key)));
    }

    @Override
    public void removeAll() {
        map.removeAll(entriesOfThisCache());
    }

    // Not through removeAll(), which a subclass may extend beyond this map
    @Override
    public void delete() {
        map.removeAll(entriesOfThisCache());
    }

    private V read(K key) {
        return valueOf(map.get(entryKey(key)));
    }

    private V valueOf(CacheEntry entry) {
        // A value of another type under the same key fails here with ClassCastException.
        return (entry != null) ? entityClass.cast(entry.getValue()) : null;
    }

    private CacheEntryKey entryKey(Serializable key) {
        return new CacheEntryKey(schema, name, key);
    }

    private Serializable idOf(V value) {
        try {
            // An inaccessible field becomes IllegalStateException; an id that is not Serializable
            // fails with ClassCastException.
            return (Serializable) idField.get(value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read the id of " + value, e);
        }
    }

    private Predicate<CacheEntryKey, CacheEntry> entriesOfThisCache() {
        // Matches only keys with this cache's schema and name, so removeAll and delete leave other
        // caches in a shared map untouched.
        return Predicates.and(Predicates.equal("__key.schema", schema), Predicates.equal("__key.name", name));
    }
}
