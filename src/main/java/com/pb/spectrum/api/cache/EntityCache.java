package com.pb.spectrum.api.cache;

import java.io.Serializable;

/**
 * A cache of entities keyed by their id
 */
public interface EntityCache<K extends Serializable, V extends Serializable> {

    /**
     * @return the cached value, or null
     */
    V get(K key);

    /**
     * Caches the value under its id
     */
    void put(V value);

    /**
     * Locks the key, then gets its value
     */
    V lockAndGet(K key);

    /**
     * Waits up to time milliseconds for the lock of the key, then gets its value
     * @throws IllegalStateException when the lock is not acquired in time
     */
    V tryLockAndGet(K key, long time);

    /**
     * Caches the value, then unlocks its id
     */
    void putAndUnlock(V value);

    void unlock(K key);

    /**
     * @return the removed value, or null
     */
    V remove(K key);

    void removeAll();

    /**
     * Drops the cache's entries
     */
    void delete();
}
