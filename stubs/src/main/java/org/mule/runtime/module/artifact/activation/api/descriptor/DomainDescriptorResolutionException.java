// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.descriptor;

public class DomainDescriptorResolutionException extends Exception {
}
