// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config;

import org.mule.runtime.api.exception.MuleException;

public class ConfigurationException extends MuleException {

  public ConfigurationException(Throwable cause) {
    super(cause);
  }
}
