// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api.el;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MuleEventMetadataType;

public final class TypeBindings {

  private final MuleEventMetadataType eventType;
  private final Map<String, MetadataType> bindings;

  private TypeBindings(MuleEventMetadataType eventType, Map<String, MetadataType> bindings) {
    this.eventType = eventType;
    this.bindings = Map.copyOf(bindings);
  }

  public static Builder builder(MuleEventMetadataType eventType) {
    return new Builder(eventType);
  }

  public MuleEventMetadataType getEventType() {
    return eventType;
  }

  public Optional<MetadataType> lookup(String name) {
    return Optional.ofNullable(bindings.get(name));
  }

  public static final class Builder {

    private final MuleEventMetadataType eventType;
    private final Map<String, MetadataType> bindings = new LinkedHashMap<>();

    private Builder(MuleEventMetadataType eventType) {
      this.eventType = eventType;
    }

    public Builder addBinding(String name, MetadataType type) {
      bindings.put(name, type);
      return this;
    }

    public TypeBindings build() {
      return new TypeBindings(eventType, bindings);
    }
  }
}
