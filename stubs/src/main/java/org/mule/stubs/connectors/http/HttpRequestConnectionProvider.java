// Stand-in for the HTTP connector's request connection: the server's address (https when it has a TLS context), checked by
// opening a socket to it.
package org.mule.stubs.connectors.http;

import static org.mule.runtime.api.connection.ConnectionValidationResult.failure;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.tls.TlsContextFactory;

public class HttpRequestConnectionProvider implements ConnectionProvider<URI> {

  private static final int CONNECT_TIMEOUT_MILLIS = 5000;

  private String host;
  private int port;
  private TlsContextFactory tlsContext;

  @Override
  public URI connect() {
    return URI.create((tlsContext == null ? "http" : "https") + "://" + host + ":" + port);
  }

  @Override
  public void disconnect(URI connection) {}

  @Override
  public ConnectionValidationResult validate(URI connection) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(connection.getHost(), connection.getPort()), CONNECT_TIMEOUT_MILLIS);
      return success();
    } catch (IOException e) {
      return failure("Cannot connect to " + connection + ": " + e.getMessage(), e);
    }
  }
}
