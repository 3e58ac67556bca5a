// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.FunctionParameter;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultFunctionType extends BaseMetadataType implements FunctionType {

  private final List<FunctionParameter> parameters;
  private final MetadataType returnType;

  public DefaultFunctionType(MetadataFormat format, Set<TypeAnnotation> annotations, List<FunctionParameter> parameters,
      MetadataType returnType) {
    super(format, annotations);
    this.parameters = List.copyOf(parameters);
    this.returnType = returnType;
  }

  @Override
  public List<FunctionParameter> getParameters() {
    return parameters;
  }

  @Override
  public Optional<MetadataType> getReturnType() {
    return Optional.ofNullable(returnType);
  }

  @Override
  public boolean equals(Object other) {
    return super.equals(other) && parameters.equals(((DefaultFunctionType) other).parameters)
        && Objects.equals(returnType, ((DefaultFunctionType) other).returnType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), parameters, returnType);
  }
}
