/*
 * Declares the document operations on a named index: store a document under an id, delete by id,
 * or delete by Search, each with a refresh flag.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.document;

import com.pb.spectrum.api.persistence.index.search.Search;

public interface DocumentAPI {

    public void persist(String indexName, Object id, Object doc,
            boolean refreshImmediate);

    public void delete(String indexName, Object id, boolean refreshImmediate);

    public int delete(String indexName, Search search,
            boolean refreshImmediate);

}
