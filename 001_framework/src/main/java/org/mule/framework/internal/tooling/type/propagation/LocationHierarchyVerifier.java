/*
 * Records, for each component location in the analyzed part of an application, the core
 * collection-based scopes or routers in its hierarchy, then answers whether one location lies
 * inside another and which scopes are left between two locations. The map is built once in the
 * constructor and only read afterwards. A first pass walks every analyzed component with its
 * hierarchy; a second pass copies the scopes around each flow-ref onto every component of the
 * referenced flow, so a component reached through a flow-ref counts as inside the scopes around
 * that flow-ref.
 */
package org.mule.framework.internal.tooling.type.propagation;

import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isFlowRef;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.retrieveFlowRefName;
import static org.mule.runtime.ast.api.util.MuleAstUtils.recursiveStreamWithHierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

/**
 * This class is used to verify relations between scopes and components contained within
 */
class LocationHierarchyVerifier {

  /**
   * Key is a component location, value the scope or router locations above it, including those
   * around flow-refs leading to its flow; a missing key means its hierarchy is unknown.
   */
  private final Map<ComponentLocation, Set<ComponentLocation>> parentOf = new HashMap<>();

  public LocationHierarchyVerifier(ArtifactAst application, Function<ComponentLocation, Boolean> isWithinAnalyzed) {
    generateHierarchy(application, isWithinAnalyzed);
  }

  private void generateHierarchy(ArtifactAst application, Function<ComponentLocation, Boolean> isWithinAnalyzed) {
    // Target flow name to the flow-ref locations pointing at it; the second pass reads it, so it
    // must be complete first.
    Map<String, List<ComponentLocation>> flowRefs = new HashMap<>();
    recursiveStreamWithHierarchy(application)
        // only components within the analyzed scope are taken into account
        .filter(pair -> isWithinAnalyzed.apply(pair.getFirst().getLocation()))
        .forEach(pair -> {
          Set<ComponentLocation> childOf = new HashSet<>();
          pair.getSecond().stream().filter(CoreUtils::isCoreCollectionBasedScopeOrRouter)
              .map(ComponentAst::getLocation).forEach(childOf::add);
          parentOf.put(pair.getFirst().getLocation(), childOf);
          if (isFlowRef(pair.getFirst())) {
            retrieveFlowRefName(pair.getFirst()).ifPresent(flowName -> {
              if (!flowRefs.containsKey(flowName)) {
                flowRefs.put(flowName, new ArrayList<>());
              }
              flowRefs.get(flowName).add(pair.getFirst().getLocation());
            });
          }
        });

    // this to populate the descending elements of the flows referenced in flow-refs
    application.topLevelComponentsStream()
        .filter(componentAst -> flowRefs.containsKey(componentAst.getLocation().getRootContainerName()))
        .forEach(componentAst -> componentAst.recursiveStream().forEach(elementFromReferencedFlow -> setAllParentsOfFlowRefAsParentOfAllComponentsOfFlow(flowRefs,
                                                                                                                                                         elementFromReferencedFlow)));
  }

  /**
   * Unknown children yield false.
   */
  public boolean isChildElement(ComponentLocation allegedParent, ComponentLocation allegedChild) {
    return parentOf.containsKey(allegedChild) && parentOf.get(allegedChild).contains(allegedParent);
  }

  /**
   * Collects the scopes enclosing previous but not current, i.e. those exited between them, and
   * requires the predicate for each. Example: previous under {A, B}, current under {A} gives
   * toCheck {B}; equal sets give an empty list and true.
   */
  public boolean allUpToCommonSibling(ComponentLocation previous, ComponentLocation current,
                                      Predicate<ComponentLocation> predicate) {
    // if the hierarchy of either location is unknown, the check passes
    if (parentOf.containsKey(previous) && parentOf.containsKey(current)) {
      List<ComponentLocation> toCheck = new ArrayList<>();
      for (ComponentLocation parent : parentOf.get(previous)) {
        if (!parentOf.get(current).contains(parent)) {
          toCheck.add(parent);
        }
      }
      return toCheck.stream().allMatch(predicate);
    }
    return true;
  }

  /**
   * The child keeps any scopes it had and gains the flow-ref's, so a flow referenced from several
   * places accumulates the scopes of all of them.
   */
  private void setAllParentsOfFlowRefAsParentOf(ComponentLocation flowRefLocation, ComponentLocation childFromAnotherFlow) {
    if (parentOf.containsKey(flowRefLocation)) {
      if (!parentOf.containsKey(childFromAnotherFlow)) {
        parentOf.put(childFromAnotherFlow, new HashSet<>());
      }
      parentOf.get(childFromAnotherFlow).addAll(parentOf.get(flowRefLocation));
    }
  }

  private void setAllParentsOfFlowRefAsParentOfAllComponentsOfFlow(Map<String, List<ComponentLocation>> flowRefs,
                                                                   ComponentAst elementFromReferencedFlow) {
    getAllFlowRefLocationsToThisComponentsFlow(flowRefs, elementFromReferencedFlow)
        .forEach(flowRefLocation -> setAllParentsOfFlowRefAsParentOf(flowRefLocation, elementFromReferencedFlow.getLocation()));
  }

  /**
   * Grouped by root container name, matching the flow names used as keys; callers pass only
   * components of flows already filtered as keys.
   */
  private List<ComponentLocation> getAllFlowRefLocationsToThisComponentsFlow(Map<String, List<ComponentLocation>> flowRefs,
                                                                             ComponentAst ast) {
    return flowRefs.get(ast.getLocation().getRootContainerName());
  }
}
