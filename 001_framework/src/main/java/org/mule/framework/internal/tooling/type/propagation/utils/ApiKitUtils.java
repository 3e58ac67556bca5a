/*
 * Builds optional APIkit and SOAP-kit metadata resolvers for an application AST, and uses them to
 * seed or read the message types of flows during type propagation. Each builder first looks for a
 * top-level config element of its namespace. It then wires a class-loader resource lookup and an
 * error-recording notifier, and drops the result if any error was reported. The per-flow helpers
 * take a resolver built this way. For flow names that ApiKitStatsUtils accepts, they fetch the
 * flow's function type and either give the message type of its "inputMetadata" parameter to the
 * visitor or return its return type.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.propagation.cfg.TypePropagationCFGVisitor;
import org.mule.metadata.api.model.FunctionParameter;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.message.api.MuleEventMetadataType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.apikit.metadata.api.Metadata;
import org.mule.runtime.apikit.metadata.api.MetadataBuilder;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.apikit.metadata.api.Notifier;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.core.api.management.stats.ApiKitStatsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiKitUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiKitUtils.class);

  /**
   * Matched against top-level components only; finding "apikit:config" is the sole condition for
   * attempting to build the APIkit resolver.
   */
  private static final ComponentIdentifier APIKIT_CONFIG =
      ComponentIdentifier.builder().name("config").namespace("apikit").build();

  private static final ComponentIdentifier SOAPKIT_CONFIG =
      ComponentIdentifier.builder().name("config").namespace("apikit-soap").build();

  private ApiKitUtils() {}

  /**
   * Returns empty in three cases: the application has no apikit config, the notifier recorded an
   * error during build, or build returned null.
   */
  public static Optional<Metadata> buildApiKitMetadataResolver(ArtifactAst application,
                                                               MetadataService apikitMetadataService,
                                                               ClassLoader cl) {
    if (!applicationHasApiKit(application)) {
      return empty();
    }

    // A new notifier per call keeps an error recorded by one build from discarding the result of
    // another.
    ApiKitPropagationNotifier notifier = new ApiKitPropagationNotifier();

    MetadataBuilder apikitMetadataResolverBuilder =
        apikitMetadataService
            .getApikitMetadataBuilder()
            .withApplicationModel(application)
            // Resources are looked up as given first, then under the "api/" folder
            .withResourceLoader(resource -> {
              try {
                // Example: for "spec.raml" the loader first asks the class loader for "spec.raml"
                // and, only if that is null, for "api/spec.raml"; when both are missing the loader
                // yields null.
                final URL url = ofNullable(cl.getResource(resource)).orElseGet(() -> cl.getResource("api/" + resource));

                return url != null ? url.toURI() : null;
              } catch (URISyntaxException e) {
                // A URL that cannot be converted to a URI is logged at debug level and treated as
                // a missing resource.
                LOGGER.debug("URL for resource {} could not be resolved", resource);
                return null;
              }
            })
            .withNotifier(notifier);

    Metadata metadata = apikitMetadataResolverBuilder.build();
    // Any reported error makes the resolver unavailable, even if build produced an object; warn,
    // info and debug messages are ignored by the notifier.
    if (notifier.error != null) {
      return empty();
    }

    return ofNullable(metadata);
  }

  public static Optional<org.mule.module.soapkit.metadata.api.Metadata> buildSoapKitMetadataResolver(ArtifactAst application,
                                                                                                     ClassLoader cl) {
    if (!applicationHasSoapKit(application)) {
      return empty();
    }

    ApiKitPropagationNotifier notifier = new ApiKitPropagationNotifier();

    org.mule.module.soapkit.metadata.api.Metadata.Builder builder =
        new org.mule.module.soapkit.metadata.api.Metadata.Builder()
            .withApplicationModel(application)
            .withResourceLoader(resource -> {
              // Same two-step lookup as the APIkit loader, but this one hands back the URL itself
              // rather than a URI, so no conversion is attempted.
              final URL url = cl.getResource(resource);
              return url != null ? url : cl.getResource("api/" + resource);
            })
            .withNotifier(notifier);

    org.mule.module.soapkit.metadata.api.Metadata metadata = builder.build();
    if (notifier.error != null) {
      return empty();
    }

    return ofNullable(metadata);
  }

  public static void setInitialPayloadOfApiKitFlow(Metadata apikitMetadata, String flowName,
                                                   TypePropagationCFGVisitor visitor) {
    // Flows that ApiKitStatsUtils does not recognize are skipped and the visitor's initial message
    // is left untouched.
    if (!ApiKitStatsUtils.isApiKitFlow(flowName)) {
      return;
    }

    // Nothing happens when the resolver has no metadata for the flow or its function type has no
    // parameter named "inputMetadata"; a found parameter's type is cast to MuleEventMetadataType
    // before its message type is passed on.
    apikitMetadata
        .getMetadataForFlow(flowName)
        .flatMap(type -> type.getParameters().stream().filter(param -> param.getName().equals("inputMetadata"))
            .findFirst())
        .map(FunctionParameter::getType)
        .map(type -> (MuleEventMetadataType) type)
        .ifPresent(type -> {
          visitor.initialMessage(type.getMessageType());
        });
  }

  /**
   * Empty for unrecognized flow names, for flows without metadata, and for function types without
   * a return type; otherwise the return type is cast to event metadata.
   */
  public static Optional<MuleEventMetadataType> apiKitFlowReturnType(Metadata apikitMetadata, String flowName) {
    if (!ApiKitStatsUtils.isApiKitFlow(flowName)) {
      return empty();
    }

    return apikitMetadata
        .getMetadataForFlow(flowName)
        .flatMap(FunctionType::getReturnType)
        .map(MuleEventMetadataType.class::cast);
  }

  public static void setInitialPayloadOfSoapKitFlow(org.mule.module.soapkit.metadata.api.Metadata soapKitMetadata,
                                                    String flowName,
                                                    TypePropagationCFGVisitor visitor) {
    // Uses the same ApiKitStatsUtils flow-name check as the APIkit variant before consulting
    // SOAP-kit metadata.
    if (!ApiKitStatsUtils.isApiKitFlow(flowName)) {
      return;
    }

    soapKitMetadata
        .getMetadataForFlow(flowName)
        .flatMap(type -> type.getParameters().stream().filter(param -> param.getName().equals("inputMetadata"))
            .findFirst())
        .map(FunctionParameter::getType)
        .map(type -> (MuleEventMetadataType) type)
        .ifPresent(type -> {
          visitor.initialMessage(type.getMessageType());
        });
  }

  public static Optional<MuleEventMetadataType> soapKitFlowReturnType(org.mule.module.soapkit.metadata.api.Metadata soapKitMetadata,
                                                                      String flowName) {
    if (!ApiKitStatsUtils.isApiKitFlow(flowName)) {
      return empty();
    }

    return soapKitMetadata
        .getMetadataForFlow(flowName)
        .flatMap(FunctionType::getReturnType)
        .map(MuleEventMetadataType.class::cast);
  }

  /**
   * Only top-level components are scanned, so a config nested inside another element does not
   * count.
   */
  private static boolean applicationHasApiKit(ArtifactAst ast) {
    return ast
        .topLevelComponentsStream()
        .anyMatch(componentAst -> componentAst.getIdentifier().equals(APIKIT_CONFIG));
  }

  private static boolean applicationHasSoapKit(ArtifactAst ast) {
    return ast
        .topLevelComponentsStream()
        .anyMatch(componentAst -> componentAst.getIdentifier().equals(SOAPKIT_CONFIG));
  }

  /**
   * One class implements both notifier interfaces so both builders can share it. It keeps only the
   * most recent error message, and null means no error was reported.
   */
  private static final class ApiKitPropagationNotifier implements Notifier, org.mule.module.soapkit.metadata.api.Notifier {

    /**
     * Stays null until error is called; each later error call overwrites the previous message.
     */
    public String error = null;

    @Override
    public void error(String message) {
      this.error = message;
    }

    @Override
    public void warn(String message) {}

    @Override
    public void info(String message) {}

    @Override
    public void debug(String message) {}
  }

}
