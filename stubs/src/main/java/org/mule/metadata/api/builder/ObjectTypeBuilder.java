// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import static java.util.stream.Collectors.toList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultObjectType;

public class ObjectTypeBuilder implements TypeBuilder<ObjectType> {

  private final MetadataFormat format;
  private final Set<TypeAnnotation> annotations = new LinkedHashSet<>();
  private final List<ObjectFieldTypeBuilder> fields = new ArrayList<>();
  private boolean open;

  public ObjectTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public ObjectTypeBuilder id(String typeId) {
    return with(new TypeIdAnnotation(typeId));
  }

  public ObjectTypeBuilder with(TypeAnnotation annotation) {
    annotations.add(annotation);
    return this;
  }

  public ObjectTypeBuilder open() {
    open = true;
    return this;
  }

  public ObjectFieldTypeBuilder addField() {
    ObjectFieldTypeBuilder field = new ObjectFieldTypeBuilder();
    fields.add(field);
    return field;
  }

  @Override
  public ObjectType build() {
    return new DefaultObjectType(format, annotations, fields.stream().map(ObjectFieldTypeBuilder::build).collect(toList()),
        open);
  }
}
