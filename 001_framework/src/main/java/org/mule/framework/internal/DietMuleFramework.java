/*
 * Adds execution and extension-client access on top of the tooling framework. The constructor
 * hands every dependency to the superclass unchanged and then builds one execution framework bound
 * to this instance. getExecutionFramework returns that instance only after the assertStarted()
 * check, and close() shuts it down after the superclass has closed. The extensions client is
 * looked up lazily on first request, and expression evaluation is delegated to the superclass's
 * expression manager.
 */
package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.util.Optional;
import java.util.Set;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.extension.DietMuleExecutionFramework;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.module.service.api.manager.ServiceManager;

public class DietMuleFramework extends DietMuleFrameworkTooling
{

    private final DietMuleExecutionFramework executionFramework;
    /**
     * Resolved through lazyLookup and cached by LazyValue, so the lookup runs on the first
     * getExtensionsClient() call and not at construction.
     */
    private final LazyValue<ExtensionsClient> extensionsClient = lazyLookup(ExtensionsClient.class);

    public DietMuleFramework(MuleContext muleContext,
                             boolean startMuleContext,
                             Registry registry,
                             ServiceManager serviceManager,
                             Set<ExtensionModel> extensionModels,
                             FrameworkDeployableArtifact frameworkDeployableArtifact,
                             Optional<InternalMuleFramework> parentMuleFramework,
                             ExpressionLanguageMetadataService expressionLanguageMetadataService,
                             MetadataStorage metadataStorage,
                             Optional<DietMuleFrameworkConfigurations> configsManager)
    {
        super(muleContext, startMuleContext, registry, serviceManager, extensionModels, frameworkDeployableArtifact, parentMuleFramework,
                expressionLanguageMetadataService, metadataStorage, configsManager);
        // Created last, after the superclass constructor has completed, and given this instance so
        // the execution framework can call back into it.
        this.executionFramework = new DietMuleExecutionFramework(this);
    }

    @Override
    public MuleExecutionFramework getExecutionFramework()
    {
        // The started check runs on every call, so callers get the execution framework only after
        // the framework has passed assertStarted().
        assertStarted();
        return executionFramework;
    }

    @Override
    public void close() throws Exception
    {
        super.close();
        // Superclass shutdown runs first; the execution framework is closed only when
        // isRefreshed() returns false, so a refreshed instance leaves it open.
        if (!isRefreshed())
        {
            executionFramework.close();
        }
    }

    @Override
    public ExtensionsClient getExtensionsClient()
    {
        return extensionsClient.get();
    }

    @Override
    public TypedValue evaluateExpression(String expression, BindingContext context)
    {
        return getExpressionManager().evaluate(expression, context);
    }

}
