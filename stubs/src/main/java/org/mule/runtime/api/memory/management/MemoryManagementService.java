// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.memory.management;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.memory.provider.ByteBufferPoolConfiguration;
import org.mule.runtime.api.memory.provider.ByteBufferProvider;
import org.mule.runtime.api.memory.provider.type.ByteBufferType;

public interface MemoryManagementService extends Initialisable, Disposable {

  ByteBufferProvider getByteBufferProvider(String name, ByteBufferType type, ByteBufferPoolConfiguration poolConfiguration);

  ByteBufferProvider getByteBufferProvider(String name, ByteBufferType type);

  void disposeByteBufferProvider(String name);
}
