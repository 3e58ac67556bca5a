// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.dsl.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ConfigResource {

  private final String resourceName;
  private final URL url;

  public ConfigResource(String resourceName, URL url) throws IOException {
    if (url == null) {
      throw new IOException("Resource not found: " + resourceName);
    }
    this.resourceName = resourceName;
    this.url = url;
  }

  public String getResourceName() {
    return resourceName;
  }

  public InputStream getInputStream() throws IOException {
    return url.openStream();
  }
}
