/*
 * Wraps a deployable artifact (an application, a domain or another kind) together with the
 * extension models it was built with. Queries about its project model, AST, configurations and
 * class loaders are answered by reading from that artifact. A DSL resolving context is derived
 * once from the extension models in the constructor and reused for XML DSL info. The
 * onExecutionClassLoader methods run work with the artifact's execution class loader as the thread
 * context class loader, and close disposes the artifact.
 */
package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.DeployableProjectModel;
import com.mulesoft.mule.framework.api.dsl.xml.XmlDslInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.mule.framework.internal.builder.application.FrameworkApplication;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.framework.internal.dsl.xml.DefaultXmlDslInfo;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

public abstract class AbstractMuleFramework implements InternalMuleFramework
{

    private final FrameworkDeployableArtifact frameworkDeployableArtifact;
    private final Set<ExtensionModel> extensionModels;
    private final DslResolvingContext dslResolvingContext;

    public AbstractMuleFramework(FrameworkDeployableArtifact frameworkDeployableArtifact, Set<ExtensionModel> extensionModels)
    {
        this.frameworkDeployableArtifact = frameworkDeployableArtifact;
        this.extensionModels = extensionModels;
        // Built once per instance and shared by every getXmlDslInfo call and by subclasses through
        // getDslResolvingContext.
        this.dslResolvingContext = DslResolvingContext.getDefault(extensionModels);
    }

    @Override
    public Optional<ExtensionModel> getExtensionModel(String name)
    {
        return MuleFrameworkUtils.getExtensionModelOptional(this, name);
    }

    @Override
    public Optional<ExtensionModel> getExtensionModel(ArtifactCoordinates artifactCoordinates)
    {
        return MuleFrameworkUtils.getExtensionModelOptional(this, artifactCoordinates);
    }

    @Override
    public Set<ExtensionModel> getExtensionModels()
    {
        return extensionModels;
    }

    @Override
    public Optional<DeployableProjectModel> getDeployableProjectModel()
    {
        return frameworkDeployableArtifact.getDeployableProjectModel();
    }

    @Override
    public Optional<ArtifactAst> getArtifactAst()
    {
        // The artifact may return null for its AST; it is wrapped so that callers get an empty
        // Optional instead.
        return Optional.ofNullable(frameworkDeployableArtifact.getArtifactAst());
    }

    @Override
    public Stream<ComponentAst> getConfigsAst()
    {
        // If the artifact has no configuration ASTs the result is an empty stream, never null.
        return frameworkDeployableArtifact.getConfigurationsAsts()
                .map(Collection::stream)
                .orElse(Stream.empty());
    }

    @Override
    public XmlDslInfo getXmlDslInfo()
    {
        // A new DefaultXmlDslInfo is created on each call, and all of them share the one resolving
        // context.
        return new DefaultXmlDslInfo(this, dslResolvingContext);
    }

    @Override
    public ClassLoader getExecutionClassLoader()
    {
        return frameworkDeployableArtifact.getExecutionClassLoader();
    }

    @Override
    public ClassLoader getDeployableClassLoader()
    {
        return frameworkDeployableArtifact.getClassLoader();
    }

    @Override
    public <T> T onExecutionClassLoader(Callable<T> task) throws Exception
    {
        // The previous context class loader is saved and restored in finally, so it is put back
        // even when the task throws. Any exception from call() propagates to the caller.
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(getExecutionClassLoader());

        try
        {
            return task.call();
        }
        finally
        {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    @Override
    public void onExecutionClassLoader(Runnable task)
    {
        // Same swap-and-restore as the Callable variant, for tasks that return nothing and throw
        // no checked exceptions.
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(getExecutionClassLoader());

        try
        {
            task.run();
        }
        finally
        {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    @Override
    public FrameworkDeployableArtifact getFrameworkDeployableArtifact()
    {
        return frameworkDeployableArtifact;
    }

    @Override
    public void close() throws Exception
    {
        frameworkDeployableArtifact.dispose();
    }

    protected String getDeployableArtifactType()
    {
        // FrameworkApplication is checked before FrameworkDomain; any other artifact type falls
        // back to the generic label "deployable artifact".
        if (frameworkDeployableArtifact instanceof FrameworkApplication)
        {
            return "application";
        }
        else if (frameworkDeployableArtifact instanceof FrameworkDomain)
        {
            return "domain";
        }
        else
        {
            return "deployable artifact";
        }
    }

    protected DslResolvingContext getDslResolvingContext()
    {
        return dslResolvingContext;
    }
}
