/*
 * Decides which configurations created before a refresh must be disposed. refreshConfigs indexes
 * the refreshed artifact's configuration ASTs by component id, then walks the base configuration
 * ASTs from configAsts, keeping only those the base configuration manager reports as created. A
 * created config is disposed when it is missing from the refreshed set or differs from its
 * refreshed counterpart. It is also disposed when a created component it requires, per the base
 * dependency graph, is missing or changed.
 */
package org.mule.framework.internal.builder.configurations;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.framework.internal.DietMuleFrameworkConfigurations;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.util.MuleAstUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationsRefreshHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationsRefreshHandler.class);
  private final DietMuleFrameworkConfigurations baseMuleFrameworkConfigsManager;
  /**
   * A supplier because a stream can be consumed only once; get is called on each refreshConfigs
   * run.
   */
  private final Supplier<Stream<ComponentAst>> configAsts;
  private final FrameworkDeployableArtifact refreshedFrameworkDeployableArtifact;

  public ConfigurationsRefreshHandler(DietMuleFrameworkConfigurations baseMuleFrameworkConfigsManager,
                                      Supplier<Stream<ComponentAst>> configAsts,
                                      FrameworkDeployableArtifact refreshedFrameworkDeployableArtifact) {
    this.baseMuleFrameworkConfigsManager = baseMuleFrameworkConfigsManager;
    this.configAsts = configAsts;
    this.refreshedFrameworkDeployableArtifact = refreshedFrameworkDeployableArtifact;
  }

  public void refreshConfigs() {
    // Refreshed configs without a component id are dropped, duplicate ids make toMap throw
    // IllegalStateException, and with no configuration ASTs the map is empty, so every created
    // base config gets disposed.
    final Map<String, ComponentAst> refreshedFwkConfigs = refreshedFrameworkDeployableArtifact.getConfigurationsAsts()
        .map(refreshedConfigs -> refreshedConfigs.stream()
            .filter(c -> c.getComponentId().isPresent())
            .collect(Collectors.toMap(c -> c.getComponentId().get(),
                                      UnaryOperator.<ComponentAst>identity())))
        .orElse(Collections.emptyMap());

    forEachConfigAstsCreatedBeforeRefresh(configAsts.get(),
        baseConfig -> {
          // get cannot fail here because the filter passes only configs whose id is present.
          String configName = baseConfig.getComponentId().get();
          final ComponentAst refreshedConfig = refreshedFwkConfigs.get(configName);

          disposeConfigIfOutdated(configName, baseConfig, refreshedConfig);

          // Components required by this config are also checked against the refreshed config
          forEachConfigAstsCreatedBeforeRefresh(baseMuleFrameworkConfigsManager.getArtifactAstDependencyGraph()
              .getRequiredComponents(configName).stream(),
              baseConfigDependency ->
                disposeConfigIfOutdated(configName, baseConfigDependency,
                                        refreshedFwkConfigs.get(baseConfigDependency.getComponentId().get())));
        });
  }

  private void forEachConfigAstsCreatedBeforeRefresh(Stream<ComponentAst> configAsts, Consumer<ComponentAst> action) {
    // Configs without an id, or whose id the manager has not created, are skipped, so configs that
    // were never created are never disposed here.
    configAsts
        .filter(baseConfig -> baseConfig.getComponentId()
            .map(baseMuleFrameworkConfigsManager::isConfigCreated)
            .orElse(false))
        .forEach(action);
  }

  private void disposeConfigIfOutdated(String configName, ComponentAst baseConfigDependency,
                                       ComponentAst refreshedConfig) {
    // A config is kept only when a refreshed component with the same id exists and
    // areComponentsEquals reports them equal. For a dependency check, configName is the parent
    // config's name, so a missing or changed dependency disposes the parent config.
    if (refreshedConfig != null && MuleAstUtils.areComponentsEquals(baseConfigDependency, refreshedConfig)) {
      LOGGER.debug("Config `{}` was NOT removed/modified in the refresh, keeping it.", configName);
    } else {
      LOGGER.info("Disposing config `{}` that was removed/modified in the refresh.", configName);
      baseMuleFrameworkConfigsManager.disposeConfig(configName);
    }

  }

}
