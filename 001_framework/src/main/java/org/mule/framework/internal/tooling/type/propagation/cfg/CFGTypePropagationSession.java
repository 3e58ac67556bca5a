/*
 * Propagates metadata types through one flow at a time. It builds an execution-path tree for the
 * flow that contains the requested component and walks it with a TypePropagationCFGVisitor. Before
 * the walk, the visitor is seeded from one of these sources: the caller's override, a void payload
 * for MUnit targets, APIKit or SOAPKit types, and the input types seen at flow-refs that call this
 * flow. Those flow-ref types are found by recursively propagating the calling flows. Results
 * without an override are cached per flow, and a set of flows under propagation keeps the
 * recursion from following flow-refs back into them.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import static java.lang.String.format;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toSet;
import static org.mule.framework.internal.tooling.type.propagation.DefaultTypePropagationResult.failure;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.apiKitFlowReturnType;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.buildApiKitMetadataResolver;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.buildSoapKitMetadataResolver;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.setInitialPayloadOfApiKitFlow;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.setInitialPayloadOfSoapKitFlow;
import static org.mule.framework.internal.tooling.type.propagation.utils.ApiKitUtils.soapKitFlowReturnType;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.retrieveFlowRefName;
import static org.mule.framework.internal.tooling.type.propagation.utils.TypePropagationResolverUtils.resolve;
import static org.mule.framework.internal.tooling.type.propagation.utils.TypingUtils.toSingleMetadataType;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.mulesoft.mule.framework.api.tooling.type.propagation.BaseTypePropagationRequest;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationRequest;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationResult;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationSession;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedChainComponent;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedEventField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MuleEventMetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.apikit.metadata.api.Metadata;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;

/**
 * Implementation of {@link TypePropagationSession} that is built on top of Mule Config Flow Graph and Mule Metadata.
 */
public class CFGTypePropagationSession implements TypePropagationSession {

  /**
   * Compared against the namespace of the target component's identifier; MUnit targets start from
   * a void payload and skip APIKit, SOAPKit and caller lookup.
   */
  private static final String MUNIT_NAMESPACE = "munit";

  private final CloseChecker closer;

  private final ArtifactAst application;
  private final InternalMuleFramework framework;
  private final ChainExecutionPathTreeFactory cfgFactory;
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
  private final TypeOverridesRepository typeOverridesRepository;
  /**
   * When empty, both the initial seeding and the expected-output lookup skip APIKit.
   */
  private final Optional<Metadata> apikitMetadataResolver;
  private final Optional<org.mule.module.soapkit.metadata.api.Metadata> soapkitMetadataResolver;

  // root containers whose propagation is in progress, so flow-refs back into them are not followed
  private final Set<String> ongoingPropagations = new HashSet<>();

  /**
   * Keyed by the location of the root flow, not of the requested component, so a request for any
   * component of an already propagated flow gets the same result; only requests without an initial
   * type override are stored or served here.
   */
  private final Map<ComponentLocation, TypePropagationResult> results = new HashMap<>();

  public CFGTypePropagationSession(InternalMuleFramework framework, ArtifactAst application,
                                   TypeOverridesRepository typeOverridesRepository) {
    this.framework = framework;
    this.application = application;
    this.cfgFactory = new ChainExecutionPathTreeFactory(application);
    this.expressionLanguageMetadataService = framework.getExpressionLanguageMetadataService();
    this.typeOverridesRepository = typeOverridesRepository;
    this.apikitMetadataResolver = buildApiKitMetadataResolver(application, framework.getApiKitMetadataService(),
                                                              framework.getExecutionClassLoader());
    this.soapkitMetadataResolver = buildSoapKitMetadataResolver(application, framework.getExecutionClassLoader());
    this.closer = new CloseChecker("CFGTypePropagationSession", framework);
  }

  /**
   * Finds the root container by matching each component's own location path against the container
   * name, so a target anywhere inside flow f resolves to the component whose location path is
   * exactly f; returns the first match in stream order, or empty.
   */
  private Optional<ComponentAst> componentFromLocation(ComponentLocation location) {
    return application.recursiveStream()
        .filter(comp -> comp.getLocation().getLocation().equals(location.getRootContainerName()))
        .findFirst();
  }

  @Override
  public CompletableFuture<TypePropagationResult> resolveAndPropagateTypes(TypePropagationRequest request) {

    // Every future built inside this lambda is already completed, so the recursive get() calls
    // made from setInitialPayload do not wait.
    return closer.withLifecycleCheck(() -> {

      ComponentLocation location = request.propagationTarget();

      Optional<ComponentAst> componentAst = componentFromLocation(location);
      if (!componentAst.isPresent()) {
        return CompletableFuture.completedFuture(failure(application, location,
                                                         singletonList(createStaticMessage(format("Incorrect location: %s",
                                                                                                  location
                                                                                                      .getLocation())))));
      }
      ComponentLocation flowLocation = componentAst.get().getLocation();
      // An override changes the starting type, so such requests bypass the cache here and are not
      // stored below.
      if (!request.getInitialMetadataTypeOverride().isPresent() && results.containsKey(flowLocation)) {
        return CompletableFuture.completedFuture(results.get(flowLocation));
      }
      // Marked before seeding, so the recursive propagation of caller flows skips flow-refs
      // located in this flow or in any other flow still in progress; this breaks cycles such as
      // two flows that reference each other.
      this.ongoingPropagations.add(location.getRootContainerName());
      ChainExecutionPathTree tree = cfgFactory.generateFor(componentAst.get());

      TypePropagationCFGVisitor visitor = new TypePropagationCFGVisitor(framework,
                                                                        expressionLanguageMetadataService,
                                                                        flowLocation,
                                                                        typeOverridesRepository);

      // Seeding has to come before the walk, because the visitor starts from whatever initial
      // payload, attributes or message it holds at that point.
      setInitialPayload(request, tree, visitor);

      tree.accept(visitor);

      // Unmarked after the walk, so later requests for other flows may again follow flow-refs from
      // this one.
      this.ongoingPropagations.remove(location.getRootContainerName());
      TypePropagationResult propagation =
          resolve(application, componentAst.get(), request, visitor, visitor.getUpdatedModels(),
                  expectedOutputForFlow(request), expressionLanguageMetadataService);
      if (!request.getInitialMetadataTypeOverride().isPresent()) {
        results.put(flowLocation, propagation);
      }
      return CompletableFuture.completedFuture(propagation);
    });
  }

  /**
   * An explicit override wins outright and an MUnit target starts from a void payload. Otherwise
   * APIKit and SOAPKit seed first, and then the types arriving at caller flow-refs are applied.
   * Because these come last, callers with known types override the earlier payload and attributes.
   */
  private void setInitialPayload(TypePropagationRequest request, ChainExecutionPathTree tree,
                                 TypePropagationCFGVisitor visitor) {

    if (request.getInitialMetadataTypeOverride().isPresent()) {
      visitor.initialMessage(request.getInitialMetadataTypeOverride().get());
      return;
    } else if (request.propagationTarget().getComponentIdentifier().getIdentifier().getNamespace().equals(MUNIT_NAMESPACE)) {
      visitor.initialPayload(TypePropagationCFGVisitor.VOID_TYPE, true);
      return;
    }
    this.apikitMetadataResolver
        .ifPresent(metadataResolver -> setInitialPayloadOfApiKitFlow(metadataResolver,
                                                                     request.propagationTarget().getRootContainerName(), visitor));
    this.soapkitMetadataResolver.ifPresent(metadataResolver -> setInitialPayloadOfSoapKitFlow(metadataResolver,
                                                                                              request.propagationTarget()
                                                                                                  .getRootContainerName(),
                                                                                              visitor));

    String flowName = request.propagationTarget().getRootContainerName();

    // Every flow-ref whose referenced name equals this flow's name, except those inside flows
    // currently being propagated, so self-references are never followed.
    Set<ComponentLocation> flowsRefsToFlowOfInterest = application
        .recursiveStream()
        .filter(CoreUtils::isFlowRef)
        .filter(flowRef -> retrieveFlowRefName(flowRef)
            .map(referenced -> referenced.equals(flowName)).orElse(false))
        .map(ComponentAst::getLocation)
        .filter(location -> !ongoingPropagations.contains(location.getRootContainerName()))
        .collect(toSet());

    if (flowsRefsToFlowOfInterest.isEmpty()) {
      return;
    }

    // Insertion-ordered sets drop equal types, so two callers passing the same payload type
    // contribute it once.
    Set<MetadataType> payloadTypes = new LinkedHashSet<>();
    Set<MetadataType> attributesTypes = new LinkedHashSet<>();

    // Each caller flow goes through the public method, which reuses cached results. The input
    // payload and attributes recorded at the flow-ref component are then collected. A caller whose
    // propagation throws adds nothing, and the remaining callers still count.
    flowsRefsToFlowOfInterest.forEach(flowRef -> {
      try {
        Optional<TypedChainComponent> flowRefResult = resolveAndPropagateTypes(new BaseTypePropagationRequest(flowRef))
            .get()
            .getTypedComponent(flowRef);
        flowRefResult.ifPresent(result -> {
          result.getInputPayloadType()
              .map(TypedEventField::getType)
              .ifPresent(payloadTypes::add);
          result.getInputAttributesType()
              .map(TypedEventField::getType)
              .ifPresent(attributesTypes::add);
        });
      } catch (Exception e) {
        // ignore failure
      }

    });

    // Several caller types are merged into one by toSingleMetadataType; if no caller had a payload
    // type, the earlier seeding stays.
    if (!payloadTypes.isEmpty()) {
      visitor.initialPayload(toSingleMetadataType(payloadTypes), false);
    }

    if (!attributesTypes.isEmpty()) {
      visitor.initialAttributes(toSingleMetadataType(attributesTypes), false);
    }
  }

  /**
   * APIKit's expected return type for the flow takes precedence; SOAPKit is consulted only when
   * APIKit yields none, and the result is empty if neither resolver exists or knows the flow.
   */
  private Optional<MuleEventMetadataType> expectedOutputForFlow(TypePropagationRequest request) {
    String flow = request.propagationTarget().getRootContainerName();
    Optional<MuleEventMetadataType> expectation =
        apikitMetadataResolver.flatMap(resolver -> apiKitFlowReturnType(resolver, flow));
    if (!expectation.isPresent()) {
      expectation = soapkitMetadataResolver.flatMap(resolver -> soapKitFlowReturnType(resolver, flow));
    }
    return expectation;
  }

  @Override
  public void close() {
    closer.close();
  }

}
