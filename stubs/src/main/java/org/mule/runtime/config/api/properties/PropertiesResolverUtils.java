// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.config.api.properties;

import static java.util.stream.Collectors.toList;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationProperty;

public final class PropertiesResolverUtils {

  public static Supplier<Map<String, ConfigurationProperty>> createGlobalPropertiesSupplier(ArtifactAst artifactAst) {
    return () -> {
      Map<String, ConfigurationProperty> properties = new HashMap<>();
      artifactAst.topLevelComponentsStream()
          .filter(component -> component.getIdentifier().getName().equals("global-property"))
          .forEach(component -> parameter(component, "name")
              .ifPresent(name -> properties.put(name, () -> parameter(component, "value").orElse(null))));
      return properties;
    };
  }

  /**
   * Only configuration-properties elements are turned into providers, and each file is read as a
   * Java properties file. The real utility also supports YAML files and provider elements from
   * other extensions.
   */
  public static List<ConfigurationPropertiesProvider> getConfigurationPropertiesProvidersFromComponents(ArtifactAst artifactAst,
                                                                                                     ClassLoader classLoader,
                                                                                                     ConfigurationPropertiesResolver resolver) {
    return artifactAst.topLevelComponentsStream()
        .filter(component -> component.getIdentifier().getName().equals("configuration-properties"))
        .map(component -> parameter(component, "file").map(resolver::apply))
        .filter(Optional::isPresent)
        .map(file -> fileProvider(file.get(), classLoader))
        .collect(toList());
  }

  private static ConfigurationPropertiesProvider fileProvider(String file, ClassLoader classLoader) {
    Properties properties = new Properties();
    // A file missing from the class loader gives an empty provider here, whereas the real one
    // fails.
    try (InputStream stream = classLoader.getResourceAsStream(file)) {
      if (stream != null) {
        properties.load(stream);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read properties file " + file, e);
    }
    return new ConfigurationPropertiesProvider() {

      @Override
      public Optional<ConfigurationProperty> provide(String key) {
        return Optional.ofNullable(properties.getProperty(key)).map(value -> () -> value);
      }

      @Override
      public String getDescription() {
        return "properties file " + file;
      }
    };
  }

  private static Optional<String> parameter(ComponentAst component, String name) {
    return component.getParameters().stream()
        .filter(parameter -> parameter.getModel().getName().equals(name))
        .findFirst()
        .map(parameter -> parameter.<String>getValue().getRight());
  }
}
