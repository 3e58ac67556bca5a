package com.mulesoft.mule.framework.api.builder;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import org.mule.runtime.api.meta.MuleVersion;

/**
 * Creates the {@link MuleFramework.Builder}s. The implementation is found with {@link ServiceLoader}, registered in
 * {@code META-INF/services/com.mulesoft.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory}.
 */
public abstract class AbstractMuleFrameworkBuilderFactory {

  /**
   * @return the factory registered in the classpath
   * @throws IllegalStateException if none is registered
   */
  public static AbstractMuleFrameworkBuilderFactory getInstance() {
    // Throws on every call once the lookup has found nothing.
    return InstanceHolder.INSTANCE.orElseThrow(() -> new IllegalStateException("No "
        + AbstractMuleFrameworkBuilderFactory.class.getName() + " registered"));
  }

  /**
   * @return a new {@link MuleFramework.Builder}
   */
  public abstract MuleFramework.Builder create();

  /**
   * @param parentClassLoader          the parent of the container class loader
   * @param serializedModuleRepository the module repository, as written by the
   *                                   {@link com.mulesoft.mule.framework.classpath.ModuleRepositoryGenerator}
   * @return a new {@link MuleFramework.Builder} whose container is made of the given module repository
   */
  public abstract MuleFramework.Builder create(ClassLoader parentClassLoader, InputStream serializedModuleRepository);

  /**
   * Sets whether the shared services are kept running after the last {@link MuleFramework} using them is closed.
   */
  public abstract void keepServicesAliveAfterLastFrameworkClosed(boolean keep);

  /**
   * Sets whether {@link #create()} reuses the module repository read by the last
   * {@link #create(ClassLoader, InputStream)}.
   */
  public abstract void reuseGeneratedModuleRepository(boolean reuse);

  /**
   * Stops and disposes the shared services.
   */
  public abstract void disposeServices();

  /**
   * @return the version of the Mule runtime the services must fit, or {@code null} for no restriction
   */
  protected MuleVersion getMuleVersion() {
    return null;
  }

  /**
   * @return the exploded services to use, or {@code null} to resolve them as dependencies
   */
  protected List<URL> getMuleServices() {
    return null;
  }

  /**
   * @return the {@link DependencyResolver} to use, or {@code null} for the default one
   */
  protected DependencyResolver getDependencyResolver() {
    return null;
  }

  /**
   * Holder class, so the ServiceLoader lookup runs once, on the first getInstance call, and the
   * JVM's class initialization makes it thread-safe. An empty result is kept as well, so an
   * implementation registered later is never seen.
   */
  private static final class InstanceHolder {

    /**
     * Searches this class's own class loader rather than the thread context one. If several
     * implementations are registered, the first one found wins.
     */
    private static final Optional<AbstractMuleFrameworkBuilderFactory> INSTANCE =
        ServiceLoader.load(AbstractMuleFrameworkBuilderFactory.class,
                           AbstractMuleFrameworkBuilderFactory.class.getClassLoader())
            .findFirst();
  }
}
