/*
 * Holds the dependencies, the optional project structure and the additional per-plugin
 * dependencies of a deployable project, exactly as given to the constructor.
 */
package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.DeployableProjectModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.module.artifact.activation.api.deployable.MuleProjectStructure;

public class DefaultDeployableProjectModel implements DeployableProjectModel
{

    private final List<BundleDependency> dependencies;
    private final Optional<MuleProjectStructure> projectStructure;
    /**
     * Keyed by plugin descriptor; each value lists the extra dependencies for that plugin.
     */
    private final Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies;

    public DefaultDeployableProjectModel(List<BundleDependency> dependencies,
                                         Optional<MuleProjectStructure> projectStructure,
                                         Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies)
    {
        // References are stored as passed, with no copying or null checks, so later changes to the
        // caller's list or map show through the getters.
        this.dependencies = dependencies;
        this.projectStructure = projectStructure;
        this.additionalPluginDependencies = additionalPluginDependencies;
    }

    @Override
    public List<BundleDependency> getDependencies()
    {
        return dependencies;
    }

    @Override
    public Optional<MuleProjectStructure> getProjectStructure()
    {
        return projectStructure;
    }

    @Override
    public Map<BundleDescriptor, List<BundleDependency>> getAdditionalPluginDependencies()
    {
        return additionalPluginDependencies;
    }

}
