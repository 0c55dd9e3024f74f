/*
 * Names the kinds of cache; PersistentIndex is the only constant.
 */
package com.pb.spectrum.api.cache;

public enum CacheType {
    PersistentIndex
}
