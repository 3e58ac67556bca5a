// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

public class InvalidDescriptorLoaderException extends Exception {

  public InvalidDescriptorLoaderException(String message, Throwable cause) {
    super(message, cause);
  }
}
