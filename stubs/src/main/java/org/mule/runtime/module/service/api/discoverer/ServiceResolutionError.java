// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.discoverer;

public class ServiceResolutionError extends Exception {

  public ServiceResolutionError(String message, Throwable cause) {
    super(message, cause);
  }
}
