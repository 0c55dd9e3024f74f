/*
 * Marker interface with no methods, grouped with the Elasticsearch index layer.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.query;

public interface QueryAPI {
}
