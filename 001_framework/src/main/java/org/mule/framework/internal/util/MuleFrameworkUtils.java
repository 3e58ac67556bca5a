/*
 * Static helpers around a MuleFramework instance: they look up extension models by name or by
 * coordinates, stop and dispose lifecycle objects, and pick the newer of two dependency versions.
 * They also reach a configuration instance, its value and its connection provider through the
 * internal configuration handler. The configuration helpers resolve the provider against a null
 * core event and mark that event's context as successful in a finally block, so the context is
 * completed whether resolution returns or throws. The suppliers from connectionSupplier and
 * configSupplier do no work until get is called, and they resolve again on every call.
 */
package org.mule.framework.internal.util;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.exception.IllegalParametersException;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.mule.framework.internal.extension.config.InternalConfigurationHandler;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.extension.api.property.ClassLoaderModelProperty;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for the Mule Framework implementation
 */
public final class MuleFrameworkUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleFrameworkUtils.class);

  private MuleFrameworkUtils() {
    // Empty constructor
  }

  /**
   * Finds an {@link ExtensionModel} by its extensionName.
   *
   * @throws IllegalParametersException if the provided extensionName is invalid
   */
  public static ExtensionModel getExtensionModel(MuleFramework muleFramework, String extensionName) {
    // Uses the framework's own lookup; an empty result becomes an IllegalParametersException that
    // names the missing extension.
    return muleFramework.getExtensionModel(extensionName)
        .orElseThrow(() -> new IllegalParametersException(String
            .format("Extension '%s' is not registered in this framework instance", extensionName)));
  }

  public static Optional<ExtensionModel> getExtensionModelOptional(MuleFramework muleFramework, String extensionName) {
    // Scans all registered models for a case-sensitive exact name match; findAny gives no order
    // guarantee if two models share a name.
    return muleFramework.getExtensionModels().stream()
        .filter(em -> em.getName().equals(extensionName))
        .findAny();
  }

  public static Optional<ExtensionModel> getExtensionModelOptional(MuleFramework muleFramework, ArtifactCoordinates artifactCoordinates) {
    // Matches on group and artifact only, so any version matches; models without artifact
    // coordinates are skipped before get is called.
    return muleFramework.getExtensionModels().stream()
        .filter(em -> em.getArtifactCoordinates().isPresent())
        .filter(em -> em.getArtifactCoordinates().get().getGroupId().equals(artifactCoordinates.getGroupId()) &&
            em.getArtifactCoordinates().get().getArtifactId().equals(artifactCoordinates.getArtifactId()))
        .findAny();
  }

  /**
   * Checks that the provided extension is registered in the framework instance
   *
   * @param extensionName the name of the extension to check
   * @throws IllegalParametersException           if the provided extensionName is invalid
   */
  public static void assertExtensionModelLoaded(MuleFramework muleFramework, String extensionName) {
    // The returned model is discarded; the call is made only for its exception when the extension
    // is absent.
    getExtensionModel(muleFramework, extensionName);
  }

  public static void stopAndDispose(Object object) {
    if (object == null) {
      return;
    }
    try {
      // A stop failure is logged and not rethrown, and the finally block still tries disposal,
      // which is why dispose sits outside the catch.
      LifecycleUtils.stopIfNeeded(object);
    } catch (MuleException e) {
      LOGGER.error("Exception trying to stop " + object, e);
    } finally {
      LifecycleUtils.disposeIfNeeded(object, LOGGER);
    }
  }

  public static InternalConfigurationHandler asInternal(ConfigurationHandler configurationHandler) {
    // Only the internal handler exposes getConfigurationProvider, which the configuration helpers
    // below need; any other implementation is rejected with IllegalArgumentException.
    if (configurationHandler instanceof InternalConfigurationHandler) {
      return (InternalConfigurationHandler) configurationHandler;
    }
    throw new IllegalArgumentException("Invalid ConfigurationHandler implementation");
  }

  public static <C> Optional<ConnectionProvider<C>> getConnectionProvider(Optional<ConfigurationHandler> optionalConfigurationHandler) {
    Event nullEvent = CoreEvent.nullEvent();
    try {
      // flatMap gives an empty result both when no handler is supplied and when the resolved
      // configuration has no connection provider.
      return optionalConfigurationHandler.flatMap(configurationHandler -> MuleFrameworkUtils.asInternal(configurationHandler).getConfigurationProvider().get(nullEvent).getConnectionProvider());
    } finally {
      ((BaseEventContext) nullEvent.getContext()).success();
    }
  }

  public static <C> Supplier<C> connectionSupplier(Optional<ConfigurationHandler> configurationHandler) {
    return () -> {
      Optional<ConnectionProvider<C>> connectionProvider = getConnectionProvider(configurationHandler);
      try {
        // Each get resolves the provider again and calls connect, so every call opens a new
        // connection; it returns null when there is no provider.
        return connectionProvider.isPresent() ? connectionProvider.get().connect() : null;
      } catch (ConnectionException e) {
        // ConnectionException is checked, so it is wrapped in an unchecked MuleRuntimeException to
        // leave Supplier.get.
        throw new MuleRuntimeException(e);
      }
    };
  }

  public static Supplier<Object> configSupplier(Optional<ConfigurationHandler> optionalConfigurationHandler) {
    return () -> {
      Event nullEvent = CoreEvent.nullEvent();
      try {
        // Returns null when no handler is supplied; otherwise the value of the configuration
        // resolved against this call's own null event.
        return optionalConfigurationHandler.map(configurationHandler -> asInternal(configurationHandler).getConfigurationProvider().get(nullEvent).getValue()).orElse(null);
      } finally {
        ((BaseEventContext) nullEvent.getContext()).success();
      }
    };
  }

  public static Optional<ConfigurationInstance> resolveConfiguration(Optional<ConfigurationHandler> configurationHandler) {
    CoreEvent event = CoreEvent.nullEvent();
    try {
      // The event context is completed before the caller receives the configuration instance.
      return configurationHandler.map(h -> asInternal(h).getConfigurationProvider().get(event));
    } finally {
      ((BaseEventContext) event.getContext()).success();
    }
  }

  /**
   * Returns true only when the new version is strictly greater. For example, current 1.2.0 and new
   * 1.3.0 gives true; current 1.2.0 and new 2.0.0 throws because the major versions differ;
   * current 1.3.0 and new 1.2.0 gives false without any major version check.
   */
  public static boolean mustOverrideArtifact(BundleDescriptor currentDependency, BundleDescriptor newDependency) {
    DefaultArtifactVersion currentDependencyVersion = new DefaultArtifactVersion(currentDependency.getVersion());
    DefaultArtifactVersion newDependencyVersion = new DefaultArtifactVersion(newDependency.getVersion());

    if (isGreaterVersion(currentDependencyVersion, newDependencyVersion)) {
      if (currentDependencyVersion.getMajorVersion() != newDependencyVersion.getMajorVersion()) {
        throw new IllegalArgumentException("Cannot override major version of a dependency. Dependency: " + currentDependency.getArtifactId() + ". Current version: " + currentDependency.getVersion() + ". New version: " + newDependency.getVersion());
      }
      return true;
    }
    return false;
  }

  private static boolean isGreaterVersion(DefaultArtifactVersion actualDependency, DefaultArtifactVersion transitiveDependency) {
    // True when the first argument orders before the second, which means the second is the greater
    // version.
    return actualDependency.compareTo(transitiveDependency) < 0;
  }

  /**
   * Gets the {@link ClassLoader} for a given extension
   *
   * @param extensionModel extension to get the class loader for
   **/
  public static ClassLoader getClassLoader(ExtensionModel extensionModel) {
    // Falls back to the current thread's context class loader when the extension has no class
    // loader property.
    return extensionModel.getModelProperty(ClassLoaderModelProperty.class)
        .map(ClassLoaderModelProperty::getClassLoader)
        .orElse(Thread.currentThread().getContextClassLoader());
  }

  public static boolean isMuleSdkEnabled() {
    // Boolean.getBoolean reads the system property and is true only when its value is "true",
    // ignoring case; an absent property gives false.
    return Boolean.getBoolean("mule.experimental.enableMuleSdk");
  }


}
