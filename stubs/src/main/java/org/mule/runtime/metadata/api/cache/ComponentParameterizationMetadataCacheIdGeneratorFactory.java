// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.metadata.api.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.parameterization.ComponentParameterization;

public class ComponentParameterizationMetadataCacheIdGeneratorFactory {

  public ComponentParameterizationMetadataCacheIdGenerator create(ConfigurationMetadataCacheIdGenerator configIdGenerator) {
    return new ComponentParameterizationMetadataCacheIdGenerator() {

      @Override
      public Optional<MetadataCacheId> getIdForComponentMetadata(ComponentParameterization<?> parameterization) {
        return Optional.of(idOf(parameterization, "metadata"));
      }

      @Override
      public Optional<MetadataCacheId> getIdForMetadataKeys(ComponentParameterization<?> parameterization) {
        return Optional.of(idOf(parameterization, "keys"));
      }

      private MetadataCacheId idOf(ComponentParameterization<?> parameterization, String kind) {
        String name = parameterization.getComponentIdentifier().map(Object::toString)
            .orElse(parameterization.getModel().getName());
        List<MetadataCacheId> parts = new ArrayList<>();
        parts.add(new MetadataCacheId(kind.hashCode(), kind));
        parts.add(new MetadataCacheId(name.hashCode(), name));
        parameterization.forEachParameter((group, parameter, value) -> {
          Optional<MetadataCacheId> configId = value instanceof String && parameter.getName().equals("config-ref")
              ? configIdGenerator.getConfigMetadataCacheId((String) value, false) : Optional.empty();
          parts.add(configId.orElseGet(() -> new MetadataCacheId(hashOf(value), group.getName() + "-" + parameter.getName())));
        });
        return new MetadataCacheId(parts, name);
      }

      private int hashOf(Object value) {
        if (value instanceof ComponentParameterization) {
          return idOf((ComponentParameterization<?>) value, "value").hashCode();
        } else if (value instanceof Collection) {
          return ((Collection<?>) value).stream().map(this::hashOf).collect(Collectors.toList()).hashCode();
        }
        return String.valueOf(value).hashCode();
      }
    };
  }
}
