// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.management.stats;

public final class ApiKitStatsUtils {

  public static boolean isApiKitFlow(String flowName) {
    return flowName != null && flowName.contains(":\\");
  }
}
