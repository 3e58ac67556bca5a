/*
 * Builds MuleFramework builders on a container class loader plus an artifact class loader
 * resolver. A default pair is made once, when the class loads, from a module repository discovered
 * in a fresh temp folder. Every builder that the default create() returns shares that pair. A
 * serialized repository can instead be read and kept statically; with reuse on, later create()
 * calls build fresh class loaders from it. The reuse flag and the stored repository are static, so
 * all factory instances share them.
 */
package org.mule.framework.impl.builder;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;
import com.mulesoft.mule.framework.classpath.ModuleRepositoryGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.mule.framework.internal.builder.DietMuleFrameworkBuilder;
import org.mule.framework.internal.builder.service.MuleFrameworkServiceConfigurerBuilder;
import org.mule.framework.internal.service.SharedServiceLifecycleProxyInvocationHandler;
import org.mule.runtime.container.api.ContainerClassLoaderProvider;
import org.mule.runtime.container.api.ModuleRepository;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public class DefaultMuleFrameworkBuilderFactory extends AbstractMuleFrameworkBuilderFactory
{
    private static boolean reuseGeneratedModuleRepository = false;
    /**
     * Only create(ClassLoader, InputStream) assigns this field. The static initializer uses a
     * local variable of the same name, so this stays null until a serialized repository has been
     * read.
     */
    private static ModuleRepository moduleRepository;

    private static final ArtifactClassLoader CONTAINER_CLASS_LOADER;
    private static final ArtifactClassLoaderResolver CLASS_LOADER_RESOLVER;

    /**
     * Any exception is rethrown as a RuntimeException, so class initialization fails and the
     * factory is unusable if the temp folder or the class loaders cannot be made.
     */
    static
    {
        try
        {
            ModuleRepository moduleRepository = ModuleRepository.createModuleRepository(createTempDir());

            CONTAINER_CLASS_LOADER = ContainerClassLoaderProvider.createContainerClassLoader(moduleRepository,
                    DietMuleFrameworkBuilder.class.getClassLoader());
            CLASS_LOADER_RESOLVER = getArtifactClassLoaderResolver(CONTAINER_CLASS_LOADER, moduleRepository);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static File createTempDir() throws IOException
    {
        File tempFolder = Files.createTempDirectory(null).toFile();
        File moduleDiscovererTemporaryFolder = new File(tempFolder, ".moduleDiscoverer");
        // mkdir reports failure by returning false rather than throwing, so the failure is turned
        // into an IOException here.
        if (!moduleDiscovererTemporaryFolder.mkdir())
        {
            throw new IOException(
                    "Error while generating class loaders, cannot create directory " + moduleDiscovererTemporaryFolder.getAbsolutePath());
        }
        return moduleDiscovererTemporaryFolder;
    }

    @Override
    public MuleFramework.Builder create()
    {
        // The flag alone is not enough: a repository must first have been stored by
        // create(ClassLoader, InputStream). That path builds new loaders on each call, with this
        // factory's class loader as parent, while the fallback hands out the static shared pair.
        if (reuseGeneratedModuleRepository && moduleRepository != null)
        {
            return create(DefaultMuleFrameworkBuilderFactory.class.getClassLoader(), moduleRepository);
        }
        else
        {
            return new DietMuleFrameworkBuilder(CONTAINER_CLASS_LOADER,
                    CLASS_LOADER_RESOLVER,
                    getMuleVersion(),
                    getMuleServices(),
                    getDependencyResolver());
        }
    }

    @Override
    public MuleFramework.Builder create(ClassLoader parentClassLoader, InputStream serializedModuleRepository)
    {
        // Overwrites the shared repository, so a later create() with reuse enabled uses whichever
        // repository was read last.
        moduleRepository = ModuleRepositoryGenerator.read(serializedModuleRepository);
        return create(parentClassLoader, moduleRepository);
    }

    private MuleFramework.Builder create(ClassLoader parentClassLoader, ModuleRepository moduleRepository)
    {
        ArtifactClassLoader containerClassLoader =
                ContainerClassLoaderProvider.createContainerClassLoader(moduleRepository, parentClassLoader);
        ArtifactClassLoaderResolver artifactClassLoaderResolver =
                getArtifactClassLoaderResolver(containerClassLoader, moduleRepository);
        return new DietMuleFrameworkBuilder(containerClassLoader,
                artifactClassLoaderResolver,
                getMuleVersion(),
                getMuleServices(),
                getDependencyResolver());
    }

    private static ArtifactClassLoaderResolver getArtifactClassLoaderResolver(ArtifactClassLoader containerClassLoader,
                                                                             ModuleRepository moduleRepository)
    {
        // The lambda gives the resolver a new temporary directory per name, prefixed nativeLibs_;
        // for example, name foo yields a folder named nativeLibs_foo followed by generated
        // characters. The checked IOException is wrapped because the lambda cannot throw it.
        return ArtifactClassLoaderResolver.classLoaderResolver(containerClassLoader, moduleRepository,
                (name) ->
                {
                    try
                    {
                        return Files.createTempDirectory("nativeLibs_" + name).toFile();
                    }
                    catch (IOException e)
                    {
                        throw new IllegalStateException(e);
                    }
                });
    }

    @Override
    public void keepServicesAliveAfterLastFrameworkClosed(boolean keep)
    {
        // This is a static switch on the invocation handler, so it applies to all frameworks no
        // matter which factory instance calls it.
        SharedServiceLifecycleProxyInvocationHandler.keepServicesAlive(keep);
    }

    @Override
    public void reuseGeneratedModuleRepository(boolean reuse)
    {
        DefaultMuleFrameworkBuilderFactory.reuseGeneratedModuleRepository = reuse;
    }

    @Override
    public void disposeServices()
    {
        MuleFrameworkServiceConfigurerBuilder.disposeServices();
    }

}
