/*
 * Collects a main icon and any number of named additional icons through chained calls, then wraps
 * them in a DefaultIconsResult. Adding a second icon under an existing name replaces the first.
 */
package org.mule.framework.internal.tooling.icon;

import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;

import java.util.HashMap;
import java.util.Map;

public class IconResultBuilder {

  private final Map<String, byte[]> additionalIcons = new HashMap<>();
  private byte[] icon;

  public IconResultBuilder withIcon(byte[] icon) {
    this.icon = icon;
    return this;
  }

  public IconResultBuilder withAdditionalIcon(String name, byte[] icon) {
    this.additionalIcons.put(name, icon);
    return this;
  }

  public IconsResult build() {
    return new DefaultIconsResult(icon, additionalIcons);
  }

}
