package com.pb.spectrum.api.cache;

import java.io.Serializable;

/**
 * Settings of an entity cache
 */
public class EntityCacheConfiguration implements Serializable {
}
