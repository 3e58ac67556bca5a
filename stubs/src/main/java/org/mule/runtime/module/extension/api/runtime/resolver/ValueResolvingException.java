// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.resolver;

public class ValueResolvingException extends Exception {
}
