// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.memory.provider;

public interface ByteBufferProvider {
}
