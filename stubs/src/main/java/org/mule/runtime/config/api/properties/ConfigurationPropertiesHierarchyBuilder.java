// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.config.api.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.ast.api.exception.PropertyNotFoundException;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationProperty;

public class ConfigurationPropertiesHierarchyBuilder {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
  private static final String FILE_PREFIX = "file::";

  private final List<Function<String, Optional<Object>>> deploymentLookups = new ArrayList<>();
  private final List<Function<String, Optional<Object>>> applicationLookups = new ArrayList<>();
  private final List<Function<String, Optional<Object>>> lastLookups = new ArrayList<>();
  private boolean failIfNotPresent = true;

  public ConfigurationPropertiesHierarchyBuilder withDeploymentProperties(Map<String, String> properties) {
    deploymentLookups.add(key -> Optional.ofNullable(properties.get(key)));
    return this;
  }

  public ConfigurationPropertiesHierarchyBuilder withApplicationProperties(Map<String, String> properties) {
    applicationLookups.add(key -> Optional.ofNullable(properties.get(key)));
    return this;
  }

  public ConfigurationPropertiesHierarchyBuilder withApplicationProperties(ConfigurationPropertiesProvider provider) {
    applicationLookups.add(key -> provider.provide(key).map(ConfigurationProperty::getValue));
    return this;
  }

  public ConfigurationPropertiesHierarchyBuilder withGlobalPropertiesSupplier(Supplier<Map<String, ConfigurationProperty>> supplier) {
    lastLookups.add(key -> Optional.ofNullable(supplier.get().get(key)).map(ConfigurationProperty::getValue));
    return this;
  }

  public ConfigurationPropertiesHierarchyBuilder withPropertiesFile(ClassLoader classLoader) {
    lastLookups.add(key -> key.startsWith(FILE_PREFIX) ? readFile(classLoader, key.substring(FILE_PREFIX.length()))
        : Optional.empty());
    return this;
  }

  public ConfigurationPropertiesHierarchyBuilder withoutFailuresIfPropertyNotPresent() {
    failIfNotPresent = false;
    return this;
  }

  public ConfigurationPropertiesResolver build() {
    List<Function<String, Optional<Object>>> lookups = new ArrayList<>(deploymentLookups);
    lookups.add(key -> Optional.ofNullable(System.getProperty(key)));
    lookups.add(key -> Optional.ofNullable(System.getenv(key)));
    lookups.addAll(applicationLookups);
    lookups.addAll(lastLookups);
    boolean fail = failIfNotPresent;
    return new ConfigurationPropertiesResolver() {

      @Override
      public Object resolveValue(String value) {
        if (value == null) {
          return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        if (matcher.matches()) {
          return lookup(matcher.group(1)).orElseGet(() -> notFound(matcher.group(1), value));
        }
        matcher.reset();
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
          String key = matcher.group(1);
          Object resolved = lookup(key).orElseGet(() -> notFound(key, matcher.group()));
          matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(resolved)));
        }
        matcher.appendTail(result);
        return result.toString();
      }

      private Optional<Object> lookup(String key) {
        return lookups.stream().map(lookup -> lookup.apply(key)).filter(Optional::isPresent).findFirst()
            .map(found -> found.get() instanceof String ? resolveValue((String) found.get()) : found.get());
      }

      private Object notFound(String key, String unresolved) {
        if (fail) {
          throw new PropertyNotFoundException(key);
        }
        return unresolved;
      }
    };
  }

  private static Optional<Object> readFile(ClassLoader classLoader, String name) {
    try (InputStream stream = classLoader.getResourceAsStream(name)) {
      return stream == null ? Optional.empty() : Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return Optional.empty();
    }
  }
}
