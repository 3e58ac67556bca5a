// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentMetadataAst;
import org.mule.runtime.ast.api.ComponentParameterAst;

public class DefaultComponentAst implements ComponentAst {

  private final ComponentIdentifier identifier;
  private final ComponentType componentType;
  private final ComponentLocation location;
  private final String componentId;
  private final ExtensionModel extensionModel;
  private final Object model;
  private final MetadataType type;
  private final List<ComponentParameterAst> parameters;
  private final List<ComponentAst> children;
  private final Map<String, String> docAttributes;

  public DefaultComponentAst(ComponentIdentifier identifier, ComponentType componentType, ComponentLocation location,
                             String componentId, ExtensionModel extensionModel, Object model, MetadataType type,
                             List<ComponentParameterAst> parameters, List<ComponentAst> children,
                             Map<String, String> docAttributes) {
    this.identifier = identifier;
    this.componentType = componentType;
    this.location = location;
    this.componentId = componentId;
    this.extensionModel = extensionModel;
    this.model = model;
    this.type = type;
    this.parameters = parameters;
    this.children = children;
    this.docAttributes = docAttributes;
  }

  @Override
  public ComponentIdentifier getIdentifier() {
    return identifier;
  }

  @Override
  public ComponentType getComponentType() {
    return componentType;
  }

  @Override
  public ComponentLocation getLocation() {
    return location;
  }

  /**
   * The metadata carries only the doc attributes given at construction. The real component
   * metadata also holds the source file and line positions.
   */
  @Override
  public ComponentMetadataAst getMetadata() {
    return () -> docAttributes;
  }

  @Override
  public Optional<String> getComponentId() {
    return Optional.ofNullable(componentId);
  }

  @Override
  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  @Override
  public <M> Optional<M> getModel(Class<M> modelClass) {
    return modelClass.isInstance(model) ? Optional.of(modelClass.cast(model)) : Optional.empty();
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public Collection<ComponentParameterAst> getParameters() {
    return parameters;
  }

  @Override
  public ComponentParameterAst getParameter(String groupName, String paramName) {
    return parameters.stream()
        .filter(parameter -> parameter.getGroupModel().getName().equals(groupName)
            && parameter.getModel().getName().equals(paramName))
        .findFirst().orElse(null);
  }

  @Override
  public Stream<ComponentAst> recursiveStream() {
    return Stream.concat(Stream.of(this), children.stream().flatMap(ComponentAst::recursiveStream));
  }

  @Override
  public Stream<ComponentAst> directChildrenStream() {
    return children.stream();
  }

  @Override
  public List<ComponentAst> directChildren() {
    return children;
  }

  @Override
  public String toString() {
    return identifier + " @ " + location.getLocation();
  }
}
