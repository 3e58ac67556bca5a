package com.mulesoft.mule.framework.api.tooling.icon;

import java.util.Map;
import java.util.Optional;

/**
 * The icons of an extension.
 */
public interface IconsResult {

  /**
   * @return the main icon, if there is one
   */
  Optional<byte[]> getIcon();

  /**
   * @return the other icons, by name
   */
  Map<String, byte[]> getAdditionalIcons();
}
