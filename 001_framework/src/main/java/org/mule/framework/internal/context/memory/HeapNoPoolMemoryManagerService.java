/*
 * Supplies byte buffer providers that are always heap-backed and never pooled: both lookup methods
 * end in one factory call with ByteBufferType.HEAP, so the requested type and pool configuration
 * are ignored. Because no provider is tracked by name, initialise, dispose and per-name disposal
 * have nothing to set up or release.
 */
package org.mule.framework.internal.context.memory;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.memory.bytebuffer.ByteBufferProviderFactory;
import org.mule.runtime.api.memory.management.MemoryManagementService;
import org.mule.runtime.api.memory.provider.ByteBufferPoolConfiguration;
import org.mule.runtime.api.memory.provider.ByteBufferProvider;
import org.mule.runtime.api.memory.provider.type.ByteBufferType;
import org.mule.runtime.api.profiling.ProfilingService;

public class HeapNoPoolMemoryManagerService implements MemoryManagementService {

  /**
   * Set by injection rather than in initialise, and passed to each provider the factory builds.
   */
  @Inject
  private ProfilingService profilingService;

  @Override
  public void initialise() throws InitialisationException {
    // Nothing to do here
  }

  @Override
  public void dispose() {
    // Nothing to do here
  }

  @Override
  public ByteBufferProvider getByteBufferProvider(String name,
                                                  ByteBufferType byteBufferType,
                                                  ByteBufferPoolConfiguration byteBufferPoolConfiguration) {
    // The pool configuration is dropped here, so pool settings have no effect.
    return getByteBufferProvider(name, byteBufferType);
  }

  @Override
  public ByteBufferProvider getByteBufferProvider(String name, ByteBufferType byteBufferType) {
    // The byteBufferType argument is ignored, so a request for a non-heap type still gets a heap
    // provider.
    return ByteBufferProviderFactory.createByteBufferProvider(name, ByteBufferType.HEAP, profilingService);
  }

  @Override
  public void disposeByteBufferProvider(String name) {
    // Nothing to do here
  }

}
