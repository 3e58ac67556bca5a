// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public final class Message {

  private final TypedValue<?> payload;
  private final TypedValue<?> attributes;

  private Message(TypedValue<?> payload, TypedValue<?> attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  public static Message of(TypedValue<?> payload, TypedValue<?> attributes) {
    return new Message(payload, attributes);
  }

  public TypedValue<?> getPayload() {
    return payload;
  }

  public TypedValue<?> getAttributes() {
    return attributes;
  }
}
