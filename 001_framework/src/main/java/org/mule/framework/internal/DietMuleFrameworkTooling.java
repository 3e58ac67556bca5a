package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.extension.config.ConfigCreationWorkaroundUtils;
import org.mule.framework.internal.extension.config.ConfigurationHandlerRegistry;
import org.mule.framework.internal.extension.config.DietConfigurationHandler;
import org.mule.framework.internal.extension.config.InternalConfigurationHandler;
import org.mule.framework.internal.extension.config.fluent.DietConfigurationCreationCommand;
import org.mule.framework.internal.tooling.DietToolingFramework;
import org.mule.framework.internal.tooling.metadata.DietConfigurationMetadataCacheIdGenerator;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;
import org.mule.runtime.metadata.api.cache.ComponentParameterizationMetadataCacheIdGenerator;
import org.mule.runtime.metadata.api.cache.ComponentParameterizationMetadataCacheIdGeneratorFactory;
import org.mule.runtime.metadata.api.cache.ConfigurationMetadataCacheIdGenerator;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderFactory;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.service.api.manager.ServiceManager;

public class DietMuleFrameworkTooling extends AbstractMuleFramework {

    private static final String TOOLING_ONLY_MESSAGE_TEMPLATE =
        "This Mule Framework is meant for using a Mule %ss' tooling operations only";
    private final ServiceManager serviceManager;
    private final FrameworkDeployableArtifact frameworkDeployableArtifact;
    private final Optional<InternalMuleFramework> parentMuleFramework;
    private final MuleContext muleContext;
    private final boolean startMuleContext;
    private final DietToolingFramework toolingFramework;
    private final ConfigurationHandlerRegistry configurationHandlerRegistry;
    private final ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory;
    private final ConfigurationProviderFactory configurationProviderFactory;
    private final Map<String, DslSyntaxResolver> syntaxResolvers = new ConcurrentHashMap<>();
    private final Registry registry;
    private final LazyValue<ConnectionManager> connectionManager;
    private final LazyValue<MetadataService> apiKitMetadataService;
    private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
    private final MetadataStorage metadataStorage;

    private final Optional<DietMuleFrameworkConfigurations> configsManager;

    private final DietConfigurationMetadataCacheIdGenerator configIdGenerator =
        new DietConfigurationMetadataCacheIdGenerator();

    private final ComponentParameterizationMetadataCacheIdGenerator idGenerator =
        new ComponentParameterizationMetadataCacheIdGeneratorFactory().create(configIdGenerator);

    private boolean refreshed;

    public DietMuleFrameworkTooling(MuleContext muleContext,
                                    boolean startMuleContext,
                                    Registry registry,
                                    ServiceManager serviceManager,
                                    Set<ExtensionModel> extensionModels,
                                    FrameworkDeployableArtifact frameworkDeployableArtifact,
                                    Optional<InternalMuleFramework> parentMuleFramework,
                                    ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                    MetadataStorage metadataStorage,
                                    Optional<DietMuleFrameworkConfigurations> configsManager) {
        super(frameworkDeployableArtifact, extensionModels);
        this.serviceManager = serviceManager;
        this.frameworkDeployableArtifact = frameworkDeployableArtifact;
        this.parentMuleFramework = parentMuleFramework;
        this.muleContext = muleContext;
        this.startMuleContext = startMuleContext;
        this.registry = registry;
        this.configurationHandlerRegistry = lookup(ConfigurationHandlerRegistry.class);
        this.extensionDesignTimeResolversFactory = lookup(ExtensionDesignTimeResolversFactory.class);
        this.configurationProviderFactory = lookup(ConfigurationProviderFactory.class);
        this.connectionManager = lazyLookup(ConnectionManager.class);
        this.apiKitMetadataService = lazyLookup(MetadataService.class);
        this.expressionLanguageMetadataService = expressionLanguageMetadataService;
        this.toolingFramework = new DietToolingFramework(this);
        this.metadataStorage = metadataStorage;
        this.configsManager = configsManager;

        frameworkDeployableArtifact.getConfigurationsAsts()
            .map(ArrayList::new)
            .ifPresent(configIdGenerator::addConfigurations);
    }

    public ConfigurationHandler createExtensionConfiguration(String extensionName,
                                                             String configModelName,
                                                             Consumer<ConfigurationCreationCommand> command) {
        ExtensionModel extensionModel = MuleFrameworkUtils.getExtensionModel(this, extensionName);
        ConfigurationModel configurationModel = extensionModel.getConfigurationModel(configModelName)
            .orElseThrow(() -> new IllegalArgumentException(
                                                            String.format("Extension '%s' does not have a config model with name '%s'",
                                                                          extensionName, configModelName)));

        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        ConfigurationProvider configurationProvider;
        try {
            Thread.currentThread().setContextClassLoader(getClassLoader(extensionModel));

            DietConfigurationCreationCommand request =
                new DietConfigurationCreationCommand(extensionModel, configurationModel, this);
            command.accept(request);
            configIdGenerator.registerConfiguration(request);

            configurationProvider =
                ConfigCreationWorkaroundUtils.createConfigurationProvider(extensionModel, request,
                                            extensionDesignTimeResolversFactory, muleContext, configurationProviderFactory,
                                            getDslSyntaxResolver(extensionModel), getClassLoader(extensionModel));

        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
        muleContext.getExtensionManager().registerConfigurationProvider(configurationProvider);
        DietConfigurationHandler handler = new DietConfigurationHandler(configurationProvider,
                                                                        this::dispose);
        configurationHandlerRegistry.registerConfigurationHandler(handler);

        return handler;
    }

    private void dispose(InternalConfigurationHandler handler) {
        configIdGenerator.unregisterConfiguration(handler.getName());
        configurationHandlerRegistry.unregisterConfigurationHandler(handler);
        muleContext.getExtensionManager().unregisterConfigurationProvider(handler.getConfigurationProvider());
    }

    public MuleExecutionFramework getExecutionFramework() {
        throw new UnsupportedOperationException(String.format(TOOLING_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public MuleToolingFramework getToolingFramework() {
        assertStarted();
        return toolingFramework;
    }

    @Override
    public ExpressionManager getExpressionManager() {
        assertStarted();
        return muleContext.getExpressionManager();
    }

    @Override
    public void start() throws MuleException {
        if (startMuleContext) {
            muleContext.start();
        }
    }

    @Override
    public void assertStarted() throws IllegalStateException {
        if (refreshed) {
            throw new IllegalStateException("Mule Framework was used as base for a new one. Use the refreshed instance");
        }
        if (!muleContext.isStarted()) {
            throw new IllegalStateException(
                                            "Mule Framework is not started (" + muleContext.getLifecycleManager().getCurrentPhase()
                                                + ")");
        }
        parentMuleFramework.ifPresent(InternalMuleFramework::assertStarted);
    }

    @Override
    public Collection<ComponentAst> getConfigurations() {
        return Collections.emptyList();
    }

    @Override
    public void close() throws Exception {
        if (!isRefreshed()) {
            configurationHandlerRegistry.closeAllConfigs();
            toolingFramework.close();
            muleContext.stop();
            muleContext.dispose();
            if (!frameworkDeployableArtifact.getWorkingDirectory().isPresent()) {
                FileUtils.deleteDirectory(new File(muleContext.getConfiguration().getWorkingDirectory()));
            }
            serviceManager.stop();
            frameworkDeployableArtifact.dispose();
        }
    }

    public void markAsRefreshed() {
        this.refreshed = true;
    }

    protected boolean isRefreshed() {
        return refreshed;
    }

    @Override
    public DslSyntaxResolver getDslSyntaxResolver(ExtensionModel extensionModel) {
        return syntaxResolvers.computeIfAbsent(extensionModel.getName(),
                                               name -> DslSyntaxResolver.getDefault(extensionModel, getDslResolvingContext()));
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager.get();
    }

    @Override
    public ExtensionsClient getExtensionsClient() {
        throw new UnsupportedOperationException(String.format(TOOLING_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    @Override
    public ConfigurationProperties getConfigurationProperties() {
        return frameworkDeployableArtifact.getConfigurationProperties();
    }

    @Override
    public ExpressionLanguageMetadataService getExpressionLanguageMetadataService() {
        return expressionLanguageMetadataService;
    }

    @Override
    public MetadataService getApiKitMetadataService() {
        return apiKitMetadataService.get();
    }

    @Override
    public ClassLoader getExecutionClassLoader() {
        return muleContext.getExecutionClassLoader();
    }

    @Override
    public MuleContext getMuleContext() {
        return muleContext;
    }

    @Override
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public ExtensionDesignTimeResolversFactory getExtensionDesignTimeResolversFactory() {
        return extensionDesignTimeResolversFactory;
    }

    @Override
    public MetadataStorage getMetadataStorage() {
        return metadataStorage;
    }

    @Override
    public ComponentParameterizationMetadataCacheIdGenerator getIdGenerator() {
        return idGenerator;
    }

    @Override
    public ConfigurationMetadataCacheIdGenerator getConfigIdGenerator() {
        return configIdGenerator;
    }

    @Override
    public boolean isRegistered(ConfigurationHandler configurationHandler) {
        return configurationHandlerRegistry.isRegistered(configurationHandler);
    }

    @Override
    public FrameworkDeployableArtifact getFrameworkDeployableArtifact() {
        return frameworkDeployableArtifact;
    }

    @Override
    public Optional<ConfigurationHandler> getConfigurationHandler(String name) {
        if (getConfigsManager().isPresent()) {
            return getConfigsManager().get()
                .getConfigurationHandler(name, configurationHandlerRegistry::getConfigurationHandler,
                                         this::createExtensionConfiguration);
        }
        return configurationHandlerRegistry.getConfigurationHandler(name);
    }

    public TypedValue evaluateExpression(String expression, BindingContext bindingContext) {
        throw new UnsupportedOperationException(String.format(TOOLING_ONLY_MESSAGE_TEMPLATE,
                                                              getDeployableArtifactType()));
    }

    private <T> T lookup(Class<T> clazz) {
        return registry.lookupByType(clazz).orElse(null);
    }

    protected <T> LazyValue<T> lazyLookup(Class<T> clazz) {
        return new LazyValue<T>(() -> lookup(clazz));
    }

    private ClassLoader getClassLoader(ExtensionModel extensionModel) {
        return ExtensionModelUtils.getExtensionClassLoader(extensionModel)
            .orElse(frameworkDeployableArtifact.getExecutionClassLoader());
    }

    public Optional<DietMuleFrameworkConfigurations> getConfigsManager() {
        return configsManager;
    }
}
