package org.mule.framework.internal.builder.application;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;

/**
 * A {@link FrameworkDeployableArtifact} for a Mule application.
 */
public interface FrameworkApplication extends FrameworkDeployableArtifact {

}
