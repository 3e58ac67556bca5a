package org.mule.framework.internal.service;

import org.mule.runtime.api.component.ConfigurationProperties;

/**
 * {@link ConfigurationProperties} registered in the Mule context before the artifact's configuration properties exist. They
 * are set with {@link #setDelegate(ConfigurationProperties)} once the artifact is set up.
 */
public class ConfigurationPropertiesDelegator implements ConfigurationProperties {

  private volatile ConfigurationProperties delegate;

  public void setDelegate(ConfigurationProperties delegate) {
    this.delegate = delegate;
  }
}
