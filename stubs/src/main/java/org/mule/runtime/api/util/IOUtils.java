// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.mule.runtime.api.exception.MuleRuntimeException;

public final class IOUtils {

  private IOUtils() {
  }

  public static InputStream getInputStreamWithCacheControl(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setUseCaches(false);
    return connection.getInputStream();
  }

  public static byte[] toByteArray(InputStream input) {
    try {
      return input.readAllBytes();
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }
  }
}
