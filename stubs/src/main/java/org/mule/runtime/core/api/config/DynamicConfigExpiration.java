// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config;

import org.mule.runtime.extension.api.runtime.ExpirationPolicy;

public class DynamicConfigExpiration {

  private final ExpirationPolicy expirationPolicy = new ExpirationPolicy() {};

  public ExpirationPolicy getExpirationPolicy() {
    return expirationPolicy;
  }
}
