/*
 * Collects type overrides through chained with-methods and turns them into a
 * TypeOverrideDeclaration on build. Single types are plain fields, where a later call replaces an
 * earlier one. Named types go into three HashMaps, where repeating a name overwrites its previous
 * entry. Instances come from TypeOverrideDeclaration.builder() or from code in this package, since
 * the constructor is package-private.
 */
package org.mule.framework.internal.tooling.type.override.declarations.model;

import java.util.HashMap;
import java.util.Map;

import org.mule.metadata.api.model.MetadataType;

/**
 * Builder for {@link TypeOverrideDeclaration}.
 */
public final class TypeOverrideDeclarationBuilder {

  /**
   * Created empty here, so a built declaration never holds a null map even when no named override
   * was added.
   */
  private final Map<String, MetadataType> inputVariableTypes = new HashMap<>();
  private MetadataType inputPayloadType;
  private MetadataType inputAttributesType;
  private final Map<String, MetadataType> outputVariableTypes = new HashMap<>();
  private MetadataType outputPayloadType;
  private MetadataType outputAttributesType;
  private final Map<String, MetadataType> parameterTypes = new HashMap<>();
  private MetadataType returnPayloadType;
  private MetadataType returnAttributesType;

  TypeOverrideDeclarationBuilder() {}

  /**
   * Passes these same map instances rather than copies, so a with-method called after build, or a
   * second build, changes the maps seen by every declaration already built from this builder.
   */
  public TypeOverrideDeclaration build() {
    return new TypeOverrideDeclaration(inputVariableTypes,
                                       inputPayloadType,
                                       inputAttributesType,
                                       outputVariableTypes,
                                       outputPayloadType,
                                       outputAttributesType,
                                       parameterTypes,
                                       returnPayloadType,
                                       returnAttributesType);
  }

  /**
   * A null type is stored as an entry, which the declaration then reports as an empty Optional for
   * that name.
   */
  public TypeOverrideDeclarationBuilder withInputVariableType(String variableName, MetadataType variableType) {
    this.inputVariableTypes.put(variableName, variableType);
    return this;
  }

  /**
   * Passing null clears an override set earlier, because build forwards the field unchanged.
   */
  public TypeOverrideDeclarationBuilder withInputPayloadType(MetadataType metadataType) {
    this.inputPayloadType = metadataType;
    return this;
  }

  public TypeOverrideDeclarationBuilder withInputAttributesType(MetadataType metadataType) {
    this.inputAttributesType = metadataType;
    return this;
  }

  public TypeOverrideDeclarationBuilder withOutputVariableType(String variableName, MetadataType variableType) {
    this.outputVariableTypes.put(variableName, variableType);
    return this;
  }

  public TypeOverrideDeclarationBuilder withOutputPayloadType(MetadataType metadataType) {
    this.outputPayloadType = metadataType;
    return this;
  }

  public TypeOverrideDeclarationBuilder withOutputAttributesType(MetadataType metadataType) {
    this.outputAttributesType = metadataType;
    return this;
  }

  public TypeOverrideDeclarationBuilder withParameterType(String name, MetadataType metadataType) {
    this.parameterTypes.put(name, metadataType);
    return this;
  }

  public TypeOverrideDeclarationBuilder withReturnPayloadType(MetadataType metadataType) {
    this.returnPayloadType = metadataType;
    return this;
  }

  public TypeOverrideDeclarationBuilder withReturnAttributesType(MetadataType metadataType) {
    this.returnAttributesType = metadataType;
    return this;
  }
}
