/*
 * Serializable holder wrapping one cached entity; HazelcastEntityCache stores it as the map value
 * and unwraps it on read.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;

/**
 * A cached entity
 */
public class CacheEntry implements Serializable {

    private Serializable value;

    public CacheEntry(Serializable value) {
        this.value = value;
    }

    public Serializable getValue() {
        return value;
    }
}
