// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client.params;

import org.mule.runtime.api.util.DataSize;

public interface ComponentParameterizer extends Parameterizer {

  void withConfigRef(String configurationName);

  void withSimpleReconnection(int frequency, int maxAttempts);

  void reconnectingForever(int frequency);

  void withInMemoryRepeatableStreaming(DataSize initialBufferSize, DataSize bufferSizeIncrement, DataSize maxBufferSize);

  void withFileStoreRepeatableStreaming(DataSize maxInMemorySize);

  void withInMemoryRepeatableIterables(int initialBufferSize, int bufferSizeIncrement, int maxBufferSize);

  void withFileStoreRepeatableIterables(int maxInMemoryInstances);
}
