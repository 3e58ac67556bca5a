// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.internal.DefaultArtifactAst;

public final class MuleAstUtils {

  public static <T extends ParameterizedModel> ComponentParameterization<T> createComponentParameterizationFromComponentAst(ComponentAst component) {
    T model = (T) component.getModel(ParameterizedModel.class)
        .orElseThrow(() -> new IllegalArgumentException("Component '" + component + "' has no parameterized model"));
    ComponentParameterization.Builder<T> builder = ComponentParameterization.builder(model)
        .withComponentIdentifier(component.getIdentifier());
    for (ComponentParameterAst parameter : component.getParameters()) {
      Object value = valueOf(parameter);
      if (value instanceof ComponentAst && ((ComponentAst) value).getModel(ParameterizedModel.class).isPresent()) {
        value = createComponentParameterizationFromComponentAst((ComponentAst) value);
      }
      if (value != null) {
        builder.withParameter(parameter.getGroupModel().getName(), parameter.getModel().getName(), value);
      }
    }
    return builder.build();
  }

  public static boolean areComponentsEquals(ComponentAst component, ComponentAst other) {
    return component.getIdentifier().equals(other.getIdentifier())
        && component.getComponentId().equals(other.getComponentId())
        && parameterValues(component).equals(parameterValues(other))
        && component.directChildren().size() == other.directChildren().size()
        && Stream.iterate(0, i -> i + 1).limit(component.directChildren().size())
            .allMatch(i -> areComponentsEquals(component.directChildren().get(i), other.directChildren().get(i)));
  }

  public static ArtifactAst emptyArtifact() {
    return new DefaultArtifactAst("", null, Collections.emptySet(), null, Collections.emptyList(),
                                  new AtomicReference<>(UnaryOperator.identity()));
  }

  public static Stream<Pair<ComponentAst, List<ComponentAst>>> recursiveStreamWithHierarchy(ArtifactAst artifact) {
    return artifact.topLevelComponentsStream().flatMap(component -> withHierarchy(component, Collections.emptyList()));
  }

  private static Stream<Pair<ComponentAst, List<ComponentAst>>> withHierarchy(ComponentAst component,
                                                                              List<ComponentAst> hierarchy) {
    List<ComponentAst> childHierarchy = new ArrayList<>(hierarchy);
    childHierarchy.add(component);
    return Stream.concat(Stream.of(new Pair<>(component, hierarchy)),
                         component.directChildrenStream().flatMap(child -> withHierarchy(child, childHierarchy)));
  }

  private static Object valueOf(ComponentParameterAst parameter) {
    return parameter.getValue().isLeft() ? "#[" + parameter.getValue().getLeft() + "]" : parameter.getValue().getRight();
  }

  private static List<String> parameterValues(ComponentAst component) {
    return component.getParameters().stream()
        .map(parameter -> parameter.getModel().getName() + "=" + Objects.toString(valueOf(parameter)))
        .collect(Collectors.toList());
  }
}
