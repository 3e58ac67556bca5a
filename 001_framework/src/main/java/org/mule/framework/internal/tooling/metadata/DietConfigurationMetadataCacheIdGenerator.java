/*
 * Produces metadata cache ids for configurations by asking the runtime's default generator first.
 * Only when that generator has no id does it fall back to ids built from configurations registered
 * through DietConfigurationCreationCommand. Registered ids are stored lazily per config name, so
 * the config identifier, its metadata-relevant parameters and its connection parameterization are
 * hashed only on first lookup. addConfigurations feeds only the delegate, while
 * registerConfiguration and unregisterConfiguration touch only the local map.
 */
package org.mule.framework.internal.tooling.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.framework.internal.extension.config.fluent.DietConfigurationCreationCommand;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.extension.api.property.RequiredForMetadataModelProperty;
import org.mule.runtime.metadata.api.cache.ConfigurationMetadataCacheIdGenerator;
import org.mule.runtime.metadata.api.cache.ConfigurationMetadataCacheIdGeneratorFactory;
import org.mule.runtime.metadata.api.cache.MetadataCacheId;

/**
 * Generates {@link MetadataCacheId} for Configuration. It delegates execution to
 * {@link ConfigurationMetadataCacheIdGeneratorFactory} and then adds an extra behavior: Supports dynamic configurations.
 */
public class DietConfigurationMetadataCacheIdGenerator implements ConfigurationMetadataCacheIdGenerator {

  /**
   * Default generator from the factory; for any name it knows, its answer wins over a registered
   * one.
   */
  private final ConfigurationMetadataCacheIdGenerator delegate =
      new ConfigurationMetadataCacheIdGeneratorFactory().create();
  /**
   * Config name to lazily computed id. Registering the same name again replaces the earlier entry.
   */
  private final Map<String, LazyValue<MetadataCacheId>> configIds = new HashMap<>();

  @Override
  public Optional<MetadataCacheId> getConfigMetadataCacheId(String configName, boolean justProviders) {
    // The fallback supplier runs only when the delegate returns empty. justProviders is not passed
    // to the fallback, whose ids always include the connection part.
    return or(delegate.getConfigMetadataCacheId(configName, justProviders),
              () -> Optional.ofNullable(configIds.get(configName)).map(LazyValue::get));

  }

  @Override
  public void addConfigurations(List<ComponentAst> configAsts) {
    // AST configurations reach only the delegate and never appear in configIds.
    delegate.addConfigurations(configAsts);
  }


  /**
   * The lambda captures the command, so the id reflects the command's state at first lookup, not
   * at registration.
   */
  public void registerConfiguration(DietConfigurationCreationCommand configurationCreationCommand) {
    configIds.put(configurationCreationCommand.getName(),
                  new LazyValue<>(() -> {
                    return resolveFromConfigurationCreationCommand(configurationCreationCommand);
                  }));
  }

  /**
   * Removing an unknown name does nothing.
   */
  public void unregisterConfiguration(String configName) {
    configIds.remove(configName);
  }

  /**
   * The resulting parts are the config identifier, the config parameters required for metadata if
   * any, and the connection id. The source name is prefix:modelName[commandName], for example
   * db:config[myConfig].
   */
  private MetadataCacheId resolveFromConfigurationCreationCommand(DietConfigurationCreationCommand configurationCreationCommand) {
    final ComponentIdentifier componentIdentifier =
        getComponentIdentifier(configurationCreationCommand.getExtensionModel(), configurationCreationCommand.getConfigurationModel());
    final List<MetadataCacheId> keyParts =
        resolveIdPartsFromComponentParameterization(componentIdentifier, configurationCreationCommand.getConfigurationParameterization());

    // keyParts is a fresh ArrayList returned by resolveIdPartsFromComponentParameterization, so
    // appending here is allowed.
    keyParts.add(resolveFromComponentParameterization(configurationCreationCommand.getExtensionModel(),
                                                      configurationCreationCommand.getConnectionParameterization()));
    return new MetadataCacheId(keyParts, getSourceElementName(componentIdentifier, configurationCreationCommand.getName()));
  }

  /**
   * Builds the connection's id as a single nested part, labelled with the model's name rather than
   * an instance name.
   */
  private MetadataCacheId resolveFromComponentParameterization(ExtensionModel extensionModel,
                                                               ComponentParameterization<?> componentParameterization) {
    final ComponentIdentifier componentIdentifier =
        getComponentIdentifier(extensionModel, componentParameterization.getModel());
    return new MetadataCacheId(resolveIdPartsFromComponentParameterization(componentIdentifier, componentParameterization),
                               getSourceElementName(componentIdentifier, componentParameterization.getModel().getName()));
  }

  private List<MetadataCacheId> resolveIdPartsFromComponentParameterization(ComponentIdentifier componentIdentifier,
                                                                            ComponentParameterization<?> componentParameterization) {

    // Kept mutable because resolveFromConfigurationCreationCommand appends to the returned list.
    final List<MetadataCacheId> idParts = new ArrayList<>();
    idParts.add(resolveComponentIdentifierMetadataCacheId(componentIdentifier));
    resolveIdPartsFromParametersRequiredForMetadata(componentParameterization).ifPresent(idParts::add);
    return idParts;
  }

  /**
   * Takes a supplier so the fallback lookup, and the LazyValue computation behind it, only happens
   * when original is empty.
   */
  private static <T> Optional<T> or(Optional<T> original,
                                   Supplier<Optional<T>> supplier) {
    if (original.isPresent()) {
      return original;
    } else {
      return supplier.get();
    }
  }

  /**
   * Uses the model name together with the extension's XML DSL prefix and namespace URI.
   */
  private ComponentIdentifier getComponentIdentifier(ExtensionModel extensionModel, NamedObject model) {
    return ComponentIdentifier.builder()
        .name(model.getName())
        .namespace(extensionModel.getXmlDslModel().getPrefix())
        .namespaceUri(extensionModel.getXmlDslModel().getNamespace())
        .build();
  }

  private MetadataCacheId resolveComponentIdentifierMetadataCacheId(final ComponentIdentifier componentIdentifier) {
    // Hash-based, so equal identifiers produce the same part.
    return new MetadataCacheId(componentIdentifier.hashCode(), componentIdentifier.toString());
  }

  private String getSourceElementName(ComponentIdentifier identifier, String componentId) {
    // For example, namespace db, name config and id myConfig give db:config[myConfig].
    return identifier.getNamespace() + ":" + identifier.getName() + "[" + componentId + "]";
  }

  private Optional<MetadataCacheId> resolveIdPartsFromParametersRequiredForMetadata(ComponentParameterization<?> componentParameterization) {
    final Set<String> parameterNamesRequiredForMetadata = parameterNamesRequiredForMetadataCacheId(componentParameterization);
    final List<MetadataCacheId> parts = componentParameterization.getParameters().entrySet().stream()
        .filter(
                e -> parameterNamesRequiredForMetadata.contains(e.getKey().getSecond().getName()) && e.getValue() != null)
        .map(e -> {
          // Nested parameterizations are resolved recursively. One with no relevant parameters
          // yields null, which the following filter drops.
          if (e.getValue() instanceof ComponentParameterization) {
            return resolveIdPartsFromParametersRequiredForMetadata((ComponentParameterization<?>) e.getValue()).orElse(null);
          }
          // Leaf values contribute their hashCode, labelled by the key's first and second names.
          // For example, names General and url give General-url.
          return new MetadataCacheId(e.getValue().hashCode(),
                                     e.getKey().getFirst().getName() + "-" + e.getKey().getSecond().getName());
        }).filter(Objects::nonNull).collect(Collectors.toList());

    // No composite part is returned when nothing matched, so parameterizations without relevant
    // parameters add no extra id part.
    if (parts.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(new MetadataCacheId(parts, componentParameterization.getModel().getName()));
    }
  }

  private Set<String> parameterNamesRequiredForMetadataCacheId(ComponentParameterization<?> componentParameterization) {
    final ParameterizedModel parameterizedModel = componentParameterization.getModel();
    // Only enrichable models can carry RequiredForMetadataModelProperty, so for any other model no
    // parameter counts.
    if (!(parameterizedModel instanceof EnrichableModel)) {
      return Collections.emptySet();
    }

    // A missing property also yields an empty set; otherwise the names are copied into a set for
    // contains checks.
    return ((EnrichableModel) componentParameterization.getModel())
        .getModelProperty(RequiredForMetadataModelProperty.class)
        .<Set<String>>map(mp -> new HashSet<>(mp.getRequiredParameters()))
        .orElseGet(Collections::emptySet);
  }
}
