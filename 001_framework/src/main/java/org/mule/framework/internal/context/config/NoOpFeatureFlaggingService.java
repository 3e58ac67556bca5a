package org.mule.framework.internal.context.config;

import org.mule.runtime.api.config.FeatureFlaggingService;

/**
 * {@link FeatureFlaggingService} with every feature disabled.
 */
public class NoOpFeatureFlaggingService implements FeatureFlaggingService {

}
