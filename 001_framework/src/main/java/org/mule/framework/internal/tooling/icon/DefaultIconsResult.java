package org.mule.framework.internal.tooling.icon;

import static java.util.Collections.unmodifiableMap;

import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DefaultIconsResult implements IconsResult {

  private final byte[] icon;
  private final Map<String, byte[]> additionalIcons;

  /**
   * @param icon            the extension's icon, {@code null} if it has none
   * @param additionalIcons the other icons of the extension, by name
   */
  public DefaultIconsResult(byte[] icon, Map<String, byte[]> additionalIcons) {
    this.icon = icon;
    this.additionalIcons = unmodifiableMap(new HashMap<>(additionalIcons));
  }

  @Override
  public Optional<byte[]> getIcon() {
    return Optional.ofNullable(icon);
  }

  @Override
  public Map<String, byte[]> getAdditionalIcons() {
    return additionalIcons;
  }
}
