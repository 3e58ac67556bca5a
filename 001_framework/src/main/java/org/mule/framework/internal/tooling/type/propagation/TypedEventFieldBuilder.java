/*
 * Accumulates where an event field is declared, last set and used, together with its metadata
 * type, and turns them into a TypedEventField. Builder calls may come in any order, but build
 * fails through checkState unless withMetadataType was called.
 */
package org.mule.framework.internal.tooling.type.propagation;

import static java.util.Optional.ofNullable;
import static org.mule.runtime.api.util.Preconditions.checkState;

import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedEventField;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * Builder for {@link TypedEventField}
 */
public class TypedEventFieldBuilder {

  private ComponentLocation declaration;
  private ComponentLocation lastSet;
  private final List<ComponentLocation> usages = new ArrayList<>();
  private MetadataType metadataType;

  /**
   * A declaration also counts as a usage and becomes the last set location only when none exists:
   * declare at X then set at Y leaves Y, while set at Y then declare at X also keeps Y.
   */
  public TypedEventFieldBuilder withDeclarationIn(ComponentLocation location) {
    this.declaration = location;
    if (lastSet == null) {
      lastSet = location;
    }
    usages.add(location);
    return this;
  }

  public TypedEventFieldBuilder withUsage(ComponentLocation location) {
    this.usages.add(location);
    return this;
  }

  public TypedEventFieldBuilder withValueSetIn(ComponentLocation location) {
    this.lastSet = location;
    return this;
  }

  public TypedEventFieldBuilder withMetadataType(MetadataType type) {
    this.metadataType = type;
    return this;
  }

  public ComponentLocation getLastSet() {
    return lastSet;
  }

  /**
   * Requires withMetadataType first; with no type, calling equals on null throws
   * NullPointerException.
   */
  public boolean isType(MetadataType type) {
    return metadataType.equals(type);
  }

  /**
   * The usages list is handed over by reference, so usages added to this builder after build also
   * appear in the built field.
   */
  public TypedEventField build() {
    checkState(this.metadataType != null, "There must be a metadata type defined");
    return new DefaultTypedEventField(declaration, lastSet, usages, metadataType);
  }

  private static class DefaultTypedEventField implements TypedEventField {

    private final Optional<ComponentLocation> declaration;
    private final Optional<ComponentLocation> lastSet;
    private final List<ComponentLocation> usages;
    private final MetadataType metadataType;

    public DefaultTypedEventField(ComponentLocation declaration, ComponentLocation lastSet,
                                     List<ComponentLocation> usages, MetadataType type) {
      // Declaration and last set become empty Optionals when the builder never received them; the
      // type is non-null because build checks it.
      this.declaration = ofNullable(declaration);
      this.lastSet = ofNullable(lastSet);
      this.usages = usages;
      this.metadataType = type;
    }

    public Optional<ComponentLocation> getDeclarationLocation() {
      return declaration;
    }

    @Override
    public Optional<ComponentLocation> getLastValueDefinitionLocation() {
      return lastSet;
    }

    public List<ComponentLocation> getUsages() {
      return usages;
    }

    @Override
    public MetadataType getType() {
      return metadataType;
    }
  }
}
