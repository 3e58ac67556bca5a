// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public final class Message {

  private final TypedValue<?> payload;

  private Message(TypedValue<?> payload) {
    this.payload = payload;
  }

  public static Message of(TypedValue<?> payload, TypedValue<?> attributes) {
    return new Message(payload);
  }

  public TypedValue<?> getPayload() {
    return payload;
  }
}
