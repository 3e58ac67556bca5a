// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.metadata.api.cache;

import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.CONNECTION;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.runtime.ast.api.ComponentAst;

public class ConfigurationMetadataCacheIdGeneratorFactory {

  public ConfigurationMetadataCacheIdGenerator create() {
    Map<String, ComponentAst> configurations = new HashMap<>();
    return new ConfigurationMetadataCacheIdGenerator() {

      @Override
      public Optional<MetadataCacheId> getConfigMetadataCacheId(String configName, boolean justProviders) {
        return Optional.ofNullable(configurations.get(configName)).map(config -> {
          Stream<ComponentAst> providers = config.directChildrenStream()
              .filter(child -> CONNECTION.equals(child.getComponentType()));
          List<MetadataCacheId> parts = new ArrayList<>();
          (justProviders ? providers : Stream.concat(Stream.of(config), providers)).forEach(component -> parts.add(idOf(component)));
          return new MetadataCacheId(parts, configName);
        });
      }

      @Override
      public void addConfigurations(List<ComponentAst> configAsts) {
        configAsts.forEach(config -> config.getComponentId().ifPresent(id -> configurations.put(id, config)));
      }
    };
  }

  private static MetadataCacheId idOf(ComponentAst component) {
    List<MetadataCacheId> parts = new ArrayList<>();
    parts.add(new MetadataCacheId(component.getIdentifier().hashCode(), component.getIdentifier().toString()));
    component.getParameters().forEach(parameter -> {
      Object value = parameter.getValue().isLeft() ? parameter.getValue().getLeft() : parameter.getValue().getRight();
      String name = parameter.getGroupModel().getName() + "-" + parameter.getModel().getName();
      parts.add(new MetadataCacheId(value instanceof ComponentAst ? idOf((ComponentAst) value).hashCode()
          : String.valueOf(value).hashCode(), name));
    });
    return new MetadataCacheId(parts, component.getIdentifier().toString());
  }
}
