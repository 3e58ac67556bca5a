// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.tls;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.lifecycle.CreateException;

public final class TlsContextFactoryBuilder {

  private final Map<String, Object> settings = new LinkedHashMap<>();

  TlsContextFactoryBuilder() {
  }

  public TlsContextFactoryBuilder trustStorePath(String path) {
    return set("trustStorePath", path);
  }

  public TlsContextFactoryBuilder trustStorePassword(String password) {
    return set("trustStorePassword", password);
  }

  public TlsContextFactoryBuilder trustStoreType(String type) {
    return set("trustStoreType", type);
  }

  public TlsContextFactoryBuilder trustStoreAlgorithm(String algorithm) {
    return set("trustStoreAlgorithm", algorithm);
  }

  public TlsContextFactoryBuilder insecureTrustStore(boolean insecure) {
    return set("insecureTrustStore", insecure);
  }

  public TlsContextFactoryBuilder keyStorePath(String path) {
    return set("keyStorePath", path);
  }

  public TlsContextFactoryBuilder keyStorePassword(String password) {
    return set("keyStorePassword", password);
  }

  public TlsContextFactoryBuilder keyPassword(String password) {
    return set("keyPassword", password);
  }

  public TlsContextFactoryBuilder keyStoreType(String type) {
    return set("keyStoreType", type);
  }

  public TlsContextFactoryBuilder keyStoreAlgorithm(String algorithm) {
    return set("keyStoreAlgorithm", algorithm);
  }

  public TlsContextFactoryBuilder keyAlias(String alias) {
    return set("keyAlias", alias);
  }

  /**
   * Only copies the settings, without opening any key or trust store, whereas the real builder
   * loads the stores and reports bad ones with CreateException.
   */
  public TlsContextFactory build() throws CreateException {
    return new TlsContextFactory(new LinkedHashMap<>(settings));
  }

  private TlsContextFactoryBuilder set(String name, Object value) {
    settings.put(name, value);
    return this;
  }
}
