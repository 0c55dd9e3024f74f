/*
 * Collects the protocol names and cipher suites enabled on a default SSLEngine, first from a "TLS"
 * context and then from an "SSL" context, and merges them into ordered lists without duplicates. A
 * context name the runtime lacks contributes an empty set instead of failing. Each engine is
 * closed after it has been read.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

class CipherUtil {

  /**
   * Order matters: names enabled under TLS come first in the merged lists.
   */
  private static final String[] PROTOCOLS = { "TLS", "SSL" };

  static List<String> getSupportedProtocols()
      throws NoSuchAlgorithmException, KeyManagementException, SSLException {
    // LinkedHashSet keeps first-seen order across both contexts, so a name enabled under both TLS
    // and SSL appears once, at its TLS position.
    Set<String> protocols = new LinkedHashSet<String>();
    for (String protocol : PROTOCOLS) {
      protocols.addAll(getSupportedProtocols(protocol));
    }
    return new ArrayList<>(protocols);
  }

  static List<String> getSupportedCiphers()
      throws NoSuchAlgorithmException, KeyManagementException, SSLException {
    Set<String> ciphers = new LinkedHashSet<String>();
    for (String protocol : PROTOCOLS) {
      ciphers.addAll(getSupportedCiphers(protocol));
    }
    return new ArrayList<>(ciphers);
  }

  private static Set<String> getSupportedProtocols(String protocol)
      throws NoSuchAlgorithmException, KeyManagementException, SSLException {
    SSLEngine engine = null;
    Set<String> protocolSet = new HashSet<String>();
    try {
      SSLContext serverContext = SSLContext.getInstance(protocol);
      // Null key managers, trust managers and random source make JSSE use its defaults, which is
      // enough to create an engine and read its settings.
      serverContext.init(null, null, null);
      engine = serverContext.createSSLEngine();
      // Reads the engine's enabled protocols, which may be fewer than those it supports.
      String[] protocols = engine.getEnabledProtocols();
      // Within one context the HashSet loses the engine's order; only the order between contexts
      // is kept.
      protocolSet.addAll(Arrays.asList(protocols));
    } catch (NoSuchAlgorithmException e) {
      // protocol not supported ignore
      return protocolSet;
    } finally {
      // engine is still null if getInstance, init or createSSLEngine threw, so there is nothing to
      // close.
      if (engine != null) {
        try {
          // An SSLException from closeInbound is rethrown, and the following closeOutbound is then
          // not reached.
          engine.closeInbound();
        } catch (SSLException e) {
          throw e;
        }
        engine.closeOutbound();
      }
    }
    return protocolSet;
  }

  private static Set<String> getSupportedCiphers(String protocol)
      throws NoSuchAlgorithmException, KeyManagementException, SSLException {
    SSLEngine engine = null;
    Set<String> cipherSet = new HashSet<String>();
    try {
      SSLContext serverContext = SSLContext.getInstance(protocol);
      serverContext.init(null, null, null);
      engine = serverContext.createSSLEngine();
      // Enabled cipher suites, gathered with the same lifecycle as the protocols above.
      String[] ciphers = engine.getEnabledCipherSuites();
      cipherSet.addAll(Arrays.asList(ciphers));
    } catch (NoSuchAlgorithmException e) {
      // protocol not supported ignore
      return cipherSet;
    } finally {
      if (engine != null) {
        try {
          engine.closeInbound();
        } catch (SSLException e) {
          throw e;
        }
        engine.closeOutbound();
      }
    }
    return cipherSet;
  }
}
