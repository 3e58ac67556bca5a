// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.util.func;

@FunctionalInterface
public interface CheckedSupplier<T> {

  T getChecked() throws Throwable;
}
