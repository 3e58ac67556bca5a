// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.dsl.api.component.config;

import static java.util.stream.Collectors.joining;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;

public class DefaultComponentLocation implements ComponentLocation {

  private final Optional<String> name;
  private final List<DefaultLocationPart> parts;

  public DefaultComponentLocation(Optional<String> name, List<DefaultLocationPart> parts) {
    this.name = name;
    this.parts = new ArrayList<>(parts);
  }

  @Override
  public String getLocation() {
    return parts.stream().map(DefaultLocationPart::getPartPath).collect(joining("/"));
  }

  @Override
  public String getRootContainerName() {
    return parts.isEmpty() ? name.orElse(null) : parts.get(0).getPartPath();
  }

  @Override
  public List<LocationPart> getParts() {
    return new ArrayList<>(parts);
  }

  @Override
  public TypedComponentIdentifier getComponentIdentifier() {
    return parts.isEmpty() ? null : parts.get(parts.size() - 1).getPartIdentifier().orElse(null);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DefaultComponentLocation
        && getLocation().equals(((DefaultComponentLocation) other).getLocation());
  }

  @Override
  public int hashCode() {
    return getLocation().hashCode();
  }

  public static class DefaultLocationPart implements LocationPart {

    private final String partPath;
    private final Optional<TypedComponentIdentifier> partIdentifier;

    public DefaultLocationPart(String partPath, Optional<TypedComponentIdentifier> partIdentifier) {
      this.partPath = partPath;
      this.partIdentifier = partIdentifier;
    }

    @Override
    public String getPartPath() {
      return partPath;
    }

    @Override
    public Optional<TypedComponentIdentifier> getPartIdentifier() {
      return partIdentifier;
    }
  }
}
