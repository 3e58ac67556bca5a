// Stand-in for the HTTP connector's OAuth client-credentials connection: the server's address and an access token that
// connect asks of the token URL (a form POST with the client's id and secret, answered in JSON or as a form).
package org.mule.stubs.connectors.http;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.stubs.connectors.http.HttpClientCredentialsConnectionProvider.BearerConnection;

public class HttpClientCredentialsConnectionProvider implements ConnectionProvider<BearerConnection> {

  private String host;
  private int port;
  private String clientId;
  private String clientSecret;
  private String tokenUrl;
  private String scopes;

  @Override
  public BearerConnection connect() throws ConnectionException {
    // A new token is requested on every connect and is kept nowhere, so the oauthStoreConfig
    // object store declared in the model is never used. In Mule, client-credentials tokens are
    // obtained through the OAuth service and kept in that store until they expire or are
    // refreshed.
    String form = "grant_type=client_credentials&client_id=" + encode(clientId, UTF_8) + "&client_secret="
        + encode(clientSecret, UTF_8) + (scopes == null ? "" : "&scope=" + encode(scopes, UTF_8));
    HttpResponse<String> response;
    try {
      response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(tokenUrl))
          .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form)).build(),
                                                 BodyHandlers.ofString());
    } catch (IOException | InterruptedException e) {
      throw new ConnectionException("Cannot get an access token from " + tokenUrl + ": " + e.getMessage());
    }
    String token = response.statusCode() / 100 == 2 ? accessToken(response) : null;
    if (token == null) {
      throw new ConnectionException("No access token from " + tokenUrl + " (status " + response.statusCode() + "): "
          + response.body());
    }
    // The scheme is always plain http, whatever the port. The HTTP connector's request connection
    // has a protocol parameter that selects HTTP or HTTPS.
    return new BearerConnection(URI.create("http://" + host + ":" + port), token);
  }

  private static String accessToken(HttpResponse<String> response) {
    if (response.headers().firstValue("Content-Type").orElse("").contains("json")) {
      JsonElement token = JsonParser.parseString(response.body()).getAsJsonObject().get("access_token");
      return token == null ? null : token.getAsString();
    }
    for (String pair : response.body().split("&")) {
      if (pair.startsWith("access_token=")) {
        return URLDecoder.decode(pair.substring("access_token=".length()), UTF_8);
      }
    }
    return null;
  }

  @Override
  public void disconnect(BearerConnection connection) {}

  @Override
  public ConnectionValidationResult validate(BearerConnection connection) {
    return success();
  }

  public record BearerConnection(URI uri, String accessToken) {
  }
}
