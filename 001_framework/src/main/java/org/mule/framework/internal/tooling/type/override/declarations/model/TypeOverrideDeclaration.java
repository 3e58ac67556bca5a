/*
 * Holds the metadata types that override a component's inputs, outputs, parameters and return
 * values, built either by TypeOverrideDeclarationBuilder or through the public constructor. Single
 * types are nullable fields, and per-name types are maps keyed by variable or parameter name.
 * Every Optional getter wraps a field or a map lookup in Optional.ofNullable, so a missing
 * override and a null value both read as empty. The maps are stored as given, with no copy, so the
 * declaration shares them with whatever built it.
 */
package org.mule.framework.internal.tooling.type.override.declarations.model;

import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

/**
 * Represents the declaration of a type override of a component.
 *
 * Can define overrides of:
 * <ul>
 *     <li>Input variables</li>
 *     <li>Input payload</li>
 *     <li>Input attributes</li>
 *     <li>Output variables</li>
 *     <li>Output payload</li>
 *     <li>Output attributes</li>
 *     <li>Parameters</li>
 *     <li>Return payload</li>
 *     <li>Return attributes</li>
 * </ul>
 */
public class TypeOverrideDeclaration {

  /**
   * The three maps are read by the by-name getters through get, so none of them may be null when
   * those getters are called.
   */
  private final Map<String, MetadataType> inputVariableTypes;
  private final MetadataType inputPayloadType;
  private final MetadataType inputAttributesType;
  private final Map<String, MetadataType> outputVariableTypes;
  private final MetadataType outputPayloadType;
  private final MetadataType outputAttributesType;
  private final Map<String, MetadataType> parameterTypes;
  private final MetadataType returnPayloadType;
  private final MetadataType returnAttributesType;

  public static TypeOverrideDeclarationBuilder builder() {
    return new TypeOverrideDeclarationBuilder();
  }

  /**
   * Any single type may be null, meaning no override for that slot; the maps are kept by
   * reference, and a null map makes the matching by-name getter throw NullPointerException.
   */
  public TypeOverrideDeclaration(Map<String, MetadataType> inputVariableTypes,
                                 MetadataType inputPayloadType,
                                 MetadataType inputAttributesType,
                                 Map<String, MetadataType> outputVariableTypes,
                                 MetadataType outputPayloadType,
                                 MetadataType outputAttributesType,
                                 Map<String, MetadataType> parameterTypes,
                                 MetadataType returnPayloadType,
                                 MetadataType returnAttributesType) {

    this.inputVariableTypes = inputVariableTypes;
    this.inputPayloadType = inputPayloadType;
    this.inputAttributesType = inputAttributesType;
    this.outputVariableTypes = outputVariableTypes;
    this.outputPayloadType = outputPayloadType;
    this.outputAttributesType = outputAttributesType;
    this.parameterTypes = parameterTypes;
    this.returnPayloadType = returnPayloadType;
    this.returnAttributesType = returnAttributesType;
  }

  /**
   * Empty both when the name has no entry and when it maps to null; after
   * withInputVariableType("id", null), this is empty for "id" while getInputVariables still
   * contains the key "id".
   */
  public Optional<MetadataType> getInputVariableType(String variableName) {
    return Optional.ofNullable(inputVariableTypes.get(variableName));
  }

  public Optional<MetadataType> getInputPayloadType() {
    return Optional.ofNullable(inputPayloadType);
  }

  public Optional<MetadataType> getInputAttributesType() {
    return Optional.ofNullable(inputAttributesType);
  }

  public Optional<MetadataType> getOutputVariableType(String variableName) {
    return Optional.ofNullable(outputVariableTypes.get(variableName));
  }

  public Optional<MetadataType> getOutputPayloadType() {
    return Optional.ofNullable(outputPayloadType);
  }

  public Optional<MetadataType> getOutputAttributesType() {
    return Optional.ofNullable(outputAttributesType);
  }

  public Optional<MetadataType> getParameterType(String parameterName) {
    return Optional.ofNullable(parameterTypes.get(parameterName));
  }

  public Optional<MetadataType> getReturnPayloadType() {
    return Optional.ofNullable(returnPayloadType);
  }

  public Optional<MetadataType> getReturnAttributesType() {
    return Optional.ofNullable(returnAttributesType);
  }

  /**
   * Returns the held map itself rather than a copy, listing every parameter name, including any
   * whose type is null.
   */
  public Map<String, MetadataType> getParameterTypes() {
    return parameterTypes;
  }

  public Map<String, MetadataType> getInputVariables() {
    return inputVariableTypes;
  }

  public Map<String, MetadataType> getOutputVariables() {
    return outputVariableTypes;
  }

}
