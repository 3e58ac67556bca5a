// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import java.util.Set;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.VoidType;
import org.mule.metadata.api.model.impl.DefaultAnyType;
import org.mule.metadata.api.model.impl.DefaultBooleanType;
import org.mule.metadata.api.model.impl.DefaultNullType;
import org.mule.metadata.api.model.impl.DefaultNumberType;
import org.mule.metadata.api.model.impl.DefaultStringType;
import org.mule.metadata.api.model.impl.DefaultVoidType;

public class BaseTypeBuilder {

  private final MetadataFormat format;

  public BaseTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public ObjectTypeBuilder objectType() {
    return new ObjectTypeBuilder(format);
  }

  public ArrayTypeBuilder arrayType() {
    return new ArrayTypeBuilder(format);
  }

  public UnionTypeBuilder unionType() {
    return new UnionTypeBuilder(format);
  }

  public FunctionTypeBuilder functionType() {
    return new FunctionTypeBuilder(format);
  }

  /**
   * Here and in the five methods below, build yields a type with no annotations, while the library
   * returns typed builders that can add an id, label or other annotations.
   */
  public TypeBuilder<AnyType> anyType() {
    return () -> new DefaultAnyType(format, Set.of());
  }

  public TypeBuilder<StringType> stringType() {
    return () -> new DefaultStringType(format, Set.of());
  }

  public TypeBuilder<NumberType> numberType() {
    return () -> new DefaultNumberType(format, Set.of());
  }

  public TypeBuilder<BooleanType> booleanType() {
    return () -> new DefaultBooleanType(format, Set.of());
  }

  public TypeBuilder<VoidType> voidType() {
    return () -> new DefaultVoidType(format, Set.of());
  }

  public TypeBuilder<NullType> nullType() {
    return () -> new DefaultNullType(format, Set.of());
  }
}
