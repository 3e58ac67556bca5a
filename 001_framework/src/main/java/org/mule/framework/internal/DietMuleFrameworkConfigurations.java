/*
 * Creates extension configuration handlers on demand from the deployable artifact's AST, building
 * the configurations a name depends on before the name itself. getConfigurationHandler asks the
 * caller's resolver first and falls back to createConfig only when the resolver has nothing.
 * createConfig turns the config's AST parameters and each connection-provider child into calls on
 * a ConfigurationCreationCommand, which goes to the caller's ExtensionConfigurationFactory. Two
 * concurrent maps are shared: configsCreated records each name that went through creation, and
 * configsCreationLocks holds one monitor per name so that creation, isConfigCreated and
 * disposeConfig for a name run one at a time.
 */
package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.extension.connection.parser.DietConnectionParserUtils;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.util.MuleAstUtils;
import org.mule.runtime.ast.graph.api.ArtifactAstDependencyGraph;
import org.mule.runtime.ast.graph.api.ArtifactAstDependencyGraphFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DietMuleFrameworkConfigurations
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DietMuleFrameworkConfigurations.class);

    private final FrameworkDeployableArtifact frameworkDeployableArtifact;
    /**
     * Built from the artifact AST on the first get() and then cached, so the graph cost is paid
     * only once a configuration is created or the graph is requested.
     */
    private final LazyValue<ArtifactAstDependencyGraph> artifactAstDependencyGraph;
    /**
     * A key present with an empty value still counts as created, which stops repeated creation
     * attempts for names that match no configuration.
     */
    private final Map<String, Optional<ConfigurationHandler>> configsCreated;
    /**
     * computeIfAbsent gives every caller for the same name the same monitor object, which is what
     * makes the per-name synchronized blocks exclude each other.
     */
    private final Map<String, Object> configsCreationLocks = new ConcurrentHashMap<>();

    public DietMuleFrameworkConfigurations(FrameworkDeployableArtifact frameworkDeployableArtifact)
    {
        configsCreated = new ConcurrentHashMap<>();
        this.frameworkDeployableArtifact = frameworkDeployableArtifact;
        this.artifactAstDependencyGraph = new LazyValue<>(() -> ArtifactAstDependencyGraphFactory.generateFor(frameworkDeployableArtifact.getArtifactAst()));
    }

    public Collection<ComponentAst> getConfigurations()
    {
        // Returns an empty set rather than failing when the artifact exposes no configuration
        // ASTs.
        return frameworkDeployableArtifact.getConfigurationsAsts().orElse(Collections.emptySet());
    }

    public Optional<ConfigurationHandler> getConfigurationHandler(String name, Function<String, Optional<ConfigurationHandler>> configHandlerResolver, ExtensionConfigurationFactory extensionConfigurationFactory)
    {
        // A handler found by the resolver is returned as is and nothing is recorded. If the
        // resolver finds nothing for a name already in configsCreated, that empty resolver result
        // is returned and the stored handler is not consulted.
        Optional<ConfigurationHandler> configurationHandler = configHandlerResolver.apply(name);
        if (!configurationHandler.isPresent() && !configsCreated.containsKey(name))
        {
            synchronized (this.configsCreationLocks.computeIfAbsent(name, k -> new Object()))
            {
                // Re-checked under the lock, so a thread that waited while another created this
                // name skips creation and returns its own empty resolver result.
                if (!configsCreated.containsKey(name))
                {
                    // Keeps only named CONFIG components among those the graph reports for this
                    // name. The config itself is picked from this same set below, so the result
                    // stays empty if the name is not among them.
                    Set<ComponentAst> totalConfigsAsts = artifactAstDependencyGraph.get().getRequiredComponents(name).stream()
                            .filter(componentAst -> componentAst.getComponentType().equals(TypedComponentIdentifier.ComponentType.CONFIG))
                            .filter(componentAst -> componentAst.getComponentId().isPresent())
                            .collect(Collectors.toSet());
                    Set<ComponentAst> requiredConfigsAsts = totalConfigsAsts.stream()
                            .filter(componentAst -> !componentAst.getComponentId().get().equals(name))
                            .collect(Collectors.toSet());

                    // Dependencies are created first through recursive calls, each taking its own
                    // name's lock and recording itself in configsCreated; their returned handlers
                    // are discarded. Example: if config A refers to config B, a call for A creates
                    // B first, then A.
                    requiredConfigsAsts
                            .forEach(requiredConfigAst -> getConfigurationHandler(requiredConfigAst.getComponentId().get(), configHandlerResolver, extensionConfigurationFactory));

                    // findFirst yields empty when no named config in the set matches the requested
                    // name, and createConfig is then never called.
                    configurationHandler = totalConfigsAsts
                            .stream()
                            .filter(componentAst -> componentAst.getComponentId().get().equals(name))
                            .map(c -> createConfig(c, extensionConfigurationFactory))
                            .findFirst();
                    // Recorded even when empty, so later calls for this name skip creation until
                    // disposeConfig removes the entry.
                    configsCreated.put(name, configurationHandler);
                }
            }
        }
        return configurationHandler;
    }

    /*
     * Builds the configuration and its connection providers directly from the component AST parameters.
     */
    protected ConfigurationHandler createConfig(ComponentAst configAst, ExtensionConfigurationFactory extensionConfigurationFactory)
    {
        // Fails with the AST location when the config has no id, because the name is needed both
        // for the command and for the reconnection parser.
        String configName = configAst.getComponentId().orElseThrow(() -> new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Attempted to create a configuration with no name in location '%s'",
                configAst.getLocation()))));
        LOGGER.info("Creating config `{}`...", configName);
        ComponentParameterization<ParameterizedModel> configParameterization =
                MuleAstUtils.createComponentParameterizationFromComponentAst(configAst);
        String extensionName = configAst.getExtensionModel().getName();
        String configModelName = configParameterization.getModel().getName();
        // The lambda only fills the command; when it runs is decided by the factory
        // implementation.
        return extensionConfigurationFactory.createExtensionConfiguration(extensionName, configModelName, command ->
        {
            command.name(configName);
            configParameterization.getParameters().forEach((parameter, value) ->
            {
                // Each parameter key is a pair of group model and parameter model, so values are
                // passed by group name, then by parameter name.
                command.withParameter(parameter.getFirst().getName(), parameter.getSecond().getName(), value);
            });

            // Only direct children that carry a ConnectionProviderModel become connections, and
            // any other children are ignored.
            configAst.directChildrenStream()
                    .filter(connectionAst -> connectionAst.getModel(ConnectionProviderModel.class).isPresent())
                    .forEach(connectionAst ->
                    {
                        ConnectionProviderModel connectionModel = connectionAst.getModel(ConnectionProviderModel.class).get();
                        ConnectionConfigurer connectionConfigurer = command.connectingThrough(connectionModel.getName());
                        ComponentParameterization<ParameterizedModel> connectionParameterization =
                                MuleAstUtils.createComponentParameterizationFromComponentAst(connectionAst);
                        // Each specialised parser below adds the group or parameter keys it
                        // consumed to this list, so the final loop does not send them a second
                        // time as plain parameters.
                        Collection<Pair<String, Optional<String>>> alreadyProcessedParameters = new ArrayList<>();
                        // Parse OAuth config
                        DietConnectionParserUtils.parseOAuthConfigFromParameterization(connectionConfigurer, connectionParameterization,
                                connectionModel, alreadyProcessedParameters);
                        // Parse reconnection strategies
                        DietConnectionParserUtils.parseReconnectionConfigFromParameterization(connectionConfigurer, connectionParameterization,
                                alreadyProcessedParameters, configName);
                        // Parse pooling profile
                        DietConnectionParserUtils.parsePoolingProfileConfigFromParameterization(connectionConfigurer, connectionParameterization,
                                alreadyProcessedParameters);
                        // Parse TLS context
                        DietConnectionParserUtils.parseTlsConfigFromParameterization(connectionConfigurer, connectionParameterization,
                                alreadyProcessedParameters);
                        // Set rest of parameters
                        connectionParameterization.forEachParameter((paramGroup, param, paramValue) ->
                        {
                            if (!isParameterProcessed(paramGroup.getName(), param.getName(), alreadyProcessedParameters))
                            {
                                connectionConfigurer.withParameter(paramGroup.getName(), param.getName(), paramValue);
                            }
                        });
                    });
        });
    }

    private boolean isParameterProcessed(String paramGroupName, String paramName, Collection<Pair<String, Optional<String>>> alreadyProcessedParameters)
    {
        // An empty Optional marks a whole group as consumed, and a present one marks a single
        // parameter. Example: ("G", empty) skips every parameter in G, while ("G", "p") skips only
        // p. Matching relies on Pair equality.
        return alreadyProcessedParameters.contains(new Pair(paramGroupName, Optional.empty()))
                || alreadyProcessedParameters.contains(new Pair(paramGroupName, Optional.of(paramName)));
    }

    public ArtifactAstDependencyGraph getArtifactAstDependencyGraph()
    {
        return artifactAstDependencyGraph.get();
    }

    public boolean isConfigCreated(String configName)
    {
        // Taking the name's lock makes this check wait for any creation of that name in progress,
        // so it never reports a name whose creation is still running.
        synchronized (this.configsCreationLocks.computeIfAbsent(configName, k -> new Object()))
        {
            return configsCreated.containsKey(configName);
        }
    }

    public void disposeConfig(String configName)
    {
        synchronized (this.configsCreationLocks.computeIfAbsent(configName, k -> new Object()))
        {
            // Removing the record under the lock means the next getConfigurationHandler call for
            // this name creates the config again; names recorded with an empty handler are simply
            // forgotten.
            Optional.ofNullable(configsCreated.remove(configName)).flatMap(Function.identity()).ifPresent(t ->
            {
                try
                {
                    t.close();
                }
                catch (Exception e)
                {
                    // Close failures are logged and swallowed, so disposal does not throw to the
                    // caller.
                    LOGGER.error("Exception closing connection `" + configName + "`", e);
                }
            });
        }
    }

    /**
     * Supplied by the caller of getConfigurationHandler. createConfig passes it the extension
     * name, the config model name and a consumer that fills the creation command.
     */
    @FunctionalInterface
    public interface ExtensionConfigurationFactory
    {
        ConfigurationHandler createExtensionConfiguration(String extensionName, String configModelName,
                                                          Consumer<ConfigurationCreationCommand> consumer);
    }
}
