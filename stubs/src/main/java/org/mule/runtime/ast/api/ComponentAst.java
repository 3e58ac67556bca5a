// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.ExtensionModel;

public interface ComponentAst {

  ComponentIdentifier getIdentifier();

  ComponentType getComponentType();

  ComponentLocation getLocation();

  ComponentMetadataAst getMetadata();

  Optional<String> getComponentId();

  ExtensionModel getExtensionModel();

  <M> Optional<M> getModel(Class<M> modelClass);

  MetadataType getType();

  Collection<ComponentParameterAst> getParameters();

  ComponentParameterAst getParameter(String groupName, String paramName);

  Stream<ComponentAst> recursiveStream();

  Stream<ComponentAst> directChildrenStream();

  List<ComponentAst> directChildren();
}
