// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.model.FunctionParameter;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultFunctionType;

public class FunctionTypeBuilder implements TypeBuilder<FunctionType> {

  private final MetadataFormat format;
  private final List<FunctionParameter> parameters = new ArrayList<>();
  private MetadataType returnType;

  public FunctionTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public FunctionTypeBuilder addParameterOf(String name, MetadataType type) {
    parameters.add(new FunctionParameter(name, type, false));
    return this;
  }

  public FunctionTypeBuilder addOptionalParameterOf(String name, MetadataType type) {
    parameters.add(new FunctionParameter(name, type, true));
    return this;
  }

  public FunctionTypeBuilder returnType(MetadataType returnType) {
    this.returnType = returnType;
    return this;
  }

  @Override
  public FunctionType build() {
    return new DefaultFunctionType(format, Set.of(), parameters, returnType);
  }
}
