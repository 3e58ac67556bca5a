// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.i18n;

public final class I18nMessage {

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
