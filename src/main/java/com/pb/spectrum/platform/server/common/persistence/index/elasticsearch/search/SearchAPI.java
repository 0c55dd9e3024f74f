/*
 * Reads documents from a named index as the given class: one by id with find, or a list of matches
 * for a Search with search.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.search;

import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.List;

public interface SearchAPI {

  <T> T find(String indexName, Object id, Class<T> type);

  <T> List<T> search(String indexName, Search search, Class<T> type);
}
