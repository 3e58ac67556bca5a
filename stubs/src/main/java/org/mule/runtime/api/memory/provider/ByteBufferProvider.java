// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.memory.provider;

import java.nio.ByteBuffer;

public interface ByteBufferProvider {

  ByteBuffer allocate(int size);
}
