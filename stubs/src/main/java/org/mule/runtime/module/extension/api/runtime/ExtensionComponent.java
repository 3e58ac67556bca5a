// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface ExtensionComponent {

  default Result<Object, Object> execute(Object config, Object connection) throws Exception {
    throw new UnsupportedOperationException(getClass().getName() + " is not an operation");
  }

  default void start(Object config, Object connection,
                     BiConsumer<Result<Object, Object>, BiConsumer<Throwable, Map<String, Object>>> emitter) throws Exception {
    throw new UnsupportedOperationException(getClass().getName() + " is not a source");
  }

  default void stop() {}

  default Set<MetadataKey> getMetadataKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    return null;
  }

  default MetadataType getInputType(MetadataContext context, MetadataKey key, String parameterName)
      throws MetadataResolvingException, ConnectionException {
    return null;
  }

  default MetadataType getOutputType(MetadataContext context, MetadataKey key)
      throws MetadataResolvingException, ConnectionException {
    return null;
  }

  default Set<Value> getValues(String parameterName, Supplier<Object> config, Supplier<Object> connection) throws Exception {
    throw new UnsupportedOperationException(getClass().getName() + " provides no values for " + parameterName);
  }

  default Message getSampleData(Supplier<Object> config, Supplier<Object> connection) throws Exception {
    throw new UnsupportedOperationException(getClass().getName() + " provides no sample data");
  }
}
