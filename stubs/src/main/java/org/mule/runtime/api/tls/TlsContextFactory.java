// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.tls;

import java.util.Map;

public final class TlsContextFactory {

  private final Map<String, Object> settings;

  TlsContextFactory(Map<String, Object> settings) {
    this.settings = settings;
  }

  public static TlsContextFactoryBuilder builder() {
    return new TlsContextFactoryBuilder();
  }

  @Override
  public String toString() {
    return "TlsContextFactory" + settings.keySet();
  }
}
