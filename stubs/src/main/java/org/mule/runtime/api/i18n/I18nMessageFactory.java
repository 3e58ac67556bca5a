// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }

  public static I18nMessage createStaticMessage(String message, Object... arguments) {
    return new I18nMessage(String.format(message, arguments));
  }
}
