// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.graph.api;

import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.CONFIG;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

public final class ArtifactAstDependencyGraphFactory {

  /**
   * This stub treats a component as required when a string parameter value, or an element of a
   * collection value, equals a top-level component id, and it lists configs first. The Mule
   * factory instead follows the references that the parameter models declare.
   */
  public static ArtifactAstDependencyGraph generateFor(ArtifactAst artifact) {
    Map<String, ComponentAst> named = new LinkedHashMap<>();
    artifact.topLevelComponentsStream().forEach(component -> component.getComponentId()
        .ifPresent(id -> named.put(id, component)));
    return componentName -> {
      Set<ComponentAst> required = new LinkedHashSet<>();
      Deque<ComponentAst> pending = new ArrayDeque<>();
      if (named.containsKey(componentName)) {
        pending.add(named.get(componentName));
      }
      while (!pending.isEmpty()) {
        ComponentAst component = pending.poll();
        if (required.add(component)) {
          component.recursiveStream().flatMap(inner -> inner.getParameters().stream())
              .map(parameter -> parameter.getValue().getRight())
              .flatMap(value -> value instanceof Collection ? ((Collection<?>) value).stream() : Stream.of(value))
              .filter(value -> value instanceof String && named.containsKey(value))
              .map(named::get)
              .forEach(pending::add);
        }
      }
      Set<ComponentAst> ordered = new LinkedHashSet<>();
      required.stream().filter(component -> CONFIG.equals(component.getComponentType())).forEach(ordered::add);
      ordered.addAll(required);
      return ordered;
    };
  }
}
