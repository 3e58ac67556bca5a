package org.mule.framework.internal.service;

import org.mule.runtime.api.component.ConfigurationProperties;

/**
 * {@link ConfigurationProperties} registered in the Mule context before the artifact's configuration properties exist.
 */
public class ConfigurationPropertiesDelegator implements ConfigurationProperties {
}
