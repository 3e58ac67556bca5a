// Stand-in for the HTTP connector's listener connection: a com.sun.net.httpserver server on the given address.
package org.mule.stubs.connectors.http;

import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;

public class HttpListenerConnectionProvider implements ConnectionProvider<HttpServer> {

  private String host;
  private int port;

  @Override
  public HttpServer connect() throws ConnectionException {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
      server.start();
      return server;
    } catch (IOException e) {
      throw new ConnectionException("Cannot listen on " + host + ":" + port + ": " + e.getMessage());
    }
  }

  @Override
  public void disconnect(HttpServer server) {
    server.stop(0);
  }

  @Override
  public ConnectionValidationResult validate(HttpServer server) {
    return success();
  }
}
