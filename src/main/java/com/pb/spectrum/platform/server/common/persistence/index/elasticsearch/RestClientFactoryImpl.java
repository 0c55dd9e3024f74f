/*
 * Builds an OpenSearch RestClient for the configured URL, so setUrl must run before getClient. For
 * https URLs it installs a TLS strategy limited to the protocols and ciphers returned by
 * CipherUtil; other schemes keep the builder's defaults. Every getClient call builds a new client.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch;

import com.pb.spectrum.api.index.RestClientFactory;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;

/**
 * Creates the REST client for the index server at one URL, e.g. http://127.0.0.1:9200
 */
public class RestClientFactoryImpl implements RestClientFactory {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public RestClient getClient() {
        HttpHost host = HttpHost.create(url);
        RestClientBuilder builder = RestClient.builder(host);
        if ("https".equalsIgnoreCase(host.getSchemeName())) {
            SSLIOSessionStrategy sslStrategy = createSslStrategy();
            builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setSSLStrategy(sslStrategy));
        }
        return builder.build();
    }

    // TLS limited to the protocols and ciphers that this JVM supports
    private SSLIOSessionStrategy createSslStrategy() {
        try {
            List<String> protocols = CipherUtil.getSupportedProtocols();
            List<String> ciphers = CipherUtil.getSupportedCiphers();
            // Uses the JVM default SSLContext and default hostname verifier; setup failures are
            // rethrown as ClientException.
            return new SSLIOSessionStrategy(SSLContext.getDefault(), protocols.toArray(new String[0]),
                    ciphers.toArray(new String[0]), SSLIOSessionStrategy.getDefaultHostnameVerifier());
        } catch (GeneralSecurityException | SSLException e) {
            throw new ClientException(e);
        }
    }
}
