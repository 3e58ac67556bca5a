// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.visitor;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.VoidType;

public interface MetadataTypeVisitor {

  default void defaultVisit(MetadataType metadataType) {
  }

  default void visitAnyType(AnyType anyType) {
    defaultVisit(anyType);
  }

  default void visitString(StringType stringType) {
    defaultVisit(stringType);
  }

  default void visitNumber(NumberType numberType) {
    defaultVisit(numberType);
  }

  default void visitBoolean(BooleanType booleanType) {
    defaultVisit(booleanType);
  }

  default void visitVoid(VoidType voidType) {
    defaultVisit(voidType);
  }

  default void visitNull(NullType nullType) {
    defaultVisit(nullType);
  }

  default void visitObject(ObjectType objectType) {
    defaultVisit(objectType);
  }

  default void visitArrayType(ArrayType arrayType) {
    defaultVisit(arrayType);
  }

  default void visitUnion(UnionType unionType) {
    defaultVisit(unionType);
  }

  default void visitFunction(FunctionType functionType) {
    defaultVisit(functionType);
  }
}
