package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.metadata.api.cache.ComponentParameterizationMetadataCacheIdGenerator;
import org.mule.runtime.metadata.api.cache.ConfigurationMetadataCacheIdGenerator;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.service.api.manager.ServiceManager;

public class DietMuleFrameworkStaticAnalysis extends AbstractMuleFramework {

    private static final String STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE =
        "This Mule Framework is meant for Mule %ss' static analysis only";

    public DietMuleFrameworkStaticAnalysis(FrameworkDeployableArtifact frameworkDeployableArtifact,
                                           Set<ExtensionModel> extensionModels) {
        super(frameworkDeployableArtifact, extensionModels);
    }

    public ConfigurationHandler createExtensionConfiguration(String extensionName, String configModelName,
                                                             Consumer<ConfigurationCreationCommand> command) {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public DslSyntaxResolver getDslSyntaxResolver(ExtensionModel extensionModel) {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public MuleToolingFramework getToolingFramework() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    public MuleExecutionFramework getExecutionFramework() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    public TypedValue evaluateExpression(String expression, BindingContext bindingContext) {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ConnectionManager getConnectionManager() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ExpressionLanguageMetadataService getExpressionLanguageMetadataService() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public MetadataService getApiKitMetadataService() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ExtensionsClient getExtensionsClient() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ConfigurationProperties getConfigurationProperties() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ExpressionManager getExpressionManager() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public MuleContext getMuleContext() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ServiceManager getServiceManager() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public Registry getRegistry() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ExtensionDesignTimeResolversFactory getExtensionDesignTimeResolversFactory() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public MetadataStorage getMetadataStorage() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ComponentParameterizationMetadataCacheIdGenerator getIdGenerator() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ConfigurationMetadataCacheIdGenerator getConfigIdGenerator() {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public boolean isRegistered(ConfigurationHandler configurationHandler) {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public Collection<ComponentAst> getConfigurations() {
        return getConfigsAst().collect(Collectors.toList());
    }

    @Override
    public Optional<ConfigurationHandler> getConfigurationHandler(String name) {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public void start() throws MuleException {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public void assertStarted() throws IllegalStateException {
        throw new UnsupportedOperationException(String.format(STATIC_ANALYSIS_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }
}
