/*
 * Sends an event bundle as one JSON HTTP POST to a fixed endpoint, turning transport failures and
 * error statuses into SendBundleException. The static factory builds an HTTP client and context
 * that send basic credentials with the first request, while the one-argument constructor uses a
 * default client with no context. Serialization goes through one Gson instance whose nested
 * adapter writes Instants as ISO-8601 text and whose naming strategy shortens the JSON keys of
 * bundles, events and sessions.
 */
package com.garletia.telemetry;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.time.Instant;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * An http POST based implementation of the interface {@code TelemetryClient} to communicate the sent
 * events to the server.
 *
 */
public class TelemetryHttpClient implements TelemetryClient {

  private final Gson gson;
  private final URI endpoint;
  private final CloseableHttpClient httpClient;
  private final HttpClientContext clientContext;

  /**
   * A constructor of {@code TelemetryHttpClient} using user/password authentication.
   *
   * @param username username to perform the authentication.
   * @param password password to perform the authentication.
   * @param endpoint endpoint to which the events are sent.
   * @return a {@code TelemetryHttpClient} instance.
   */
  public static TelemetryHttpClient usingBasicAuthentication(String username, String password, URI endpoint) {
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // Credentials are scoped to the endpoint's host and port for any realm and scheme; a URI
    // without an explicit port gives -1, which AuthScope treats as any port.
    credentialsProvider.setCredentials(
        new AuthScope(endpoint.getHost(), endpoint.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
        new UsernamePasswordCredentials(username, password));
    CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();

    AuthCache authCache = new BasicAuthCache();
    HttpHost httpHost = new HttpHost(endpoint.getHost(), endpoint.getPort(), endpoint.getScheme());
    // Registering a BasicScheme for the host in the auth cache makes the client send the
    // Authorization header up front rather than waiting for a 401 challenge.
    authCache.put(httpHost, new BasicScheme());

    // Add AuthCache to the execution context
    HttpClientContext context = HttpClientContext.create();
    context.setAuthCache(authCache);

    return new TelemetryHttpClient(endpoint, httpClient, context);
  }

  /**
   * Constructor of {@code TelemetryHttpClient} using no authentication.
   *
   * @param endpoint endpoint to which the events are sent.
   */
  public TelemetryHttpClient(URI endpoint) {
    // With a null context no auth cache is supplied, so no credentials are sent.
    this(endpoint, HttpClients.createDefault(), null);
  }

  /**
   * A constructor of {@code TelemetryHttpClient} to use a client already configured.
   *
   * @param endpoint endpoint to which the events are sent.
   * @param httpClient http client already configured.
   * @param clientContext http client context already configured.
   */
  public TelemetryHttpClient(URI endpoint, CloseableHttpClient httpClient, HttpClientContext clientContext) {
    this.endpoint = endpoint;
    this.httpClient = httpClient;
    // Instants go through InstantAdapter; the date format applies only to java.util.Date values,
    // such as any found inside event payloads.
    this.gson = new GsonBuilder()
        .registerTypeAdapter(Instant.class, new InstantAdapter())
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX") // ISO-8601
        .setFieldNamingStrategy(new ShortFieldNames())
        .create();
    this.clientContext = clientContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void send(EventBundle bundle) throws SendBundleException {
    HttpPost post = new HttpPost(endpoint);
    CloseableHttpResponse response = null;
    try {
      // The bundle serializes with keys from ShortFieldNames, giving a shape like s for the
      // session and e for a list of objects with ts, t and d.
      post.setEntity(new StringEntity(this.gson.toJson(bundle), ContentType.APPLICATION_JSON));
      response = httpClient.execute(post, clientContext);
    } catch (Throwable e) {
      throw new SendBundleException("HTTP POST failed", e);
    }

    try {
      // Statuses below 400 count as success and the response body is never read.
      if (response.getStatusLine().getStatusCode() >= 400) {
        throw new SendBundleException("Error response from POST to " + this.endpoint
            + ". Status: (" + response.getStatusLine().getStatusCode()
            + ") " + response.getStatusLine().getReasonPhrase());
      }
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (IOException e) {
          // A close failure is thrown from the finally block, so it replaces an error-status
          // exception raised above.
          throw new SendBundleException("Failed to close the HTTP connection", e);
        }
      }
    }
  }

  private static class InstantAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

    @Override
    public Instant deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
        throws JsonParseException {
      // Reads back the text written by serialize, so values round-trip through Instant.toString
      // and Instant.parse.
      return Instant.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(final Instant src, final Type typeOfSrc, final JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  /**
   * Keys are chosen by declaring class, so a field of the same name in another class keeps its
   * name; in SessionInformation, id, deviceId and sessionId are not renamed.
   */
  private static class ShortFieldNames implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
      String fieldName = f.getName();
      Class<?> declaringClass = f.getDeclaringClass();

      if (EventBundle.class.equals(declaringClass)) {
        if ("session".equals(fieldName)) {
          return "s";
        }
        if ("events".equals(fieldName)) {
          return "e";
        }
      }
      if (Event.class.equals(declaringClass)) {
        if ("timeStamp".equals(fieldName)) {
          return "ts";
        }
        if ("type".equals(fieldName)) {
          return "t";
        }
        if ("data".equals(fieldName)) {
          return "d";
        }
      }
      if (SessionInformation.class.equals(declaringClass)) {
        if ("osName".equals(fieldName)) {
          return "osn";
        }
        if ("osVersion".equals(fieldName)) {
          return "osv";
        }
        if ("javaVersion".equals(fieldName)) {
          return "j";
        }
        if ("productName".equals(fieldName)) {
          return "pn";
        }
        if ("productVersion".equals(fieldName)) {
          return "pv";
        }
      }

      // Fields of any other class, payload objects included, keep their Java names.
      return fieldName;
    }
  }

}
