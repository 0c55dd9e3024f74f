/*
 * Declares index operations on entity classes: persist, remove by key or by search, find by key,
 * and registering an index type.
 */
package com.pb.spectrum.api.persistence.index;

import com.pb.spectrum.api.persistence.index.search.Search;

public interface IndexManager {

    <T> void persist(T entity, boolean synchronous);

    <T> void remove(Class<T> entityClass, Object key, boolean synchronous);

    <T> int removeBulk(Class<T> entityClass, Search search, boolean refreshIndex);

    <T> T find(Class<T> entityClass, Object key);

    void registerIndex(Class<?> indexType);
}
