package org.mule.framework.internal.builder.domain;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;

/**
 * A {@link FrameworkDeployableArtifact} for a Mule domain.
 */
public interface FrameworkDomain extends FrameworkDeployableArtifact {

}
