/*
 * Adapts the extension client's source handler to the framework's SourceHandler API, forwarding
 * stop and dispose unchanged to the wrapped handler.
 */
package org.mule.framework.internal.extension.source;

import com.mulesoft.mule.framework.api.extension.source.SourceHandler;

public class DietSourceHandlerAdapter implements SourceHandler {

  private final org.mule.runtime.extension.api.client.source.SourceHandler delegate;

  public DietSourceHandlerAdapter(org.mule.runtime.extension.api.client.source.SourceHandler delegate) {
    this.delegate = delegate;
  }

  @Override
  public void stop() {
    delegate.stop();
  }

  @Override
  public void dispose() {
    delegate.dispose();
  }
}
