/*
 * Looks up the icons of an extension among the project's dependencies. The constructor indexes the
 * given dependencies by their descriptor once. getIconFor reads the extension's artifact
 * coordinates, checks them against that index, converts the matching dependency to a Maven
 * dependency and asks the icon service for its icons.
 */
package org.mule.framework.internal.tooling.icon;

import com.mulesoft.mule.framework.api.tooling.icon.IconService;
import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;

import java.util.Map;
import java.util.Set;

import org.mule.framework.internal.util.DependenciesUtils;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.collection.Collectors;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public class IconSession {

  /**
   * Static, so one icon service instance is shared by every session.
   */
  private static final IconService iconService = new DietIconServiceImpl();

  /**
   * Map that has the information from all the {@link BundleDependency} that were obtained from the project.
   *
   */
  private final Map<BundleDescriptor, BundleDependency> dependencyMap;

  public IconSession(Set<BundleDependency> dependencySet) {
    // Built once from the given set; each dependency is stored under its own descriptor.
    this.dependencyMap = dependencySet.stream()
        .collect(Collectors.toImmutableMap(BundleDependency::getDescriptor, e -> e));
  }

  public IconsResult getIconFor(ExtensionModel extensionModel) {
    // An extension model without artifact coordinates cannot be looked up and fails here with a
    // MuleRuntimeException.
    ArtifactCoordinates artifactCoordinates = extensionModel.getArtifactCoordinates()
        .orElseThrow(() -> new MuleRuntimeException(
                                                    I18nMessageFactory.createStaticMessage("ArtifactCoordinates not present in the ExtensionModel")));
    // An extension absent from the project's dependencies is rejected before the icon service is
    // called.
    if (!dependencyMap.containsKey(artifactCoordinates)) {
      throw new IllegalArgumentException("The Extension Model '" + extensionModel.getName()
          + "' is not present in the framework");
    }

    return iconService.getIconsFor(DependenciesUtils.muleToMavenDependency(dependencyMap.get(artifactCoordinates)));
  }
}
