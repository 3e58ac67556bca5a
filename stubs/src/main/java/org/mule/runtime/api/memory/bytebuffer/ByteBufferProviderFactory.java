// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.memory.bytebuffer;

import org.mule.runtime.api.memory.provider.ByteBufferProvider;
import org.mule.runtime.api.memory.provider.type.ByteBufferType;
import org.mule.runtime.api.profiling.ProfilingService;

public final class ByteBufferProviderFactory {

  private ByteBufferProviderFactory() {
  }

  public static ByteBufferProvider createByteBufferProvider(String name, ByteBufferType type, ProfilingService profilingService) {
    return new ByteBufferProvider() {
    };
  }
}
