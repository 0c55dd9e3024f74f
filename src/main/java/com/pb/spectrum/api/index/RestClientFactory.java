/*
 * Abstracts how the OpenSearch low-level RestClient is created and configured.
 */
package com.pb.spectrum.api.index;

import org.opensearch.client.RestClient;

public interface RestClientFactory {

    RestClient getClient();
}
